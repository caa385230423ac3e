/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService with play, pause, stop, previous and next intents. The playlist is built at once
 * from resource arrays or, when those arrays call for expansion, obtained from a playlist manager
 * service that loads, expands and saves it and answers with local broadcasts. onStart binds the
 * audio service and registers the broadcast receivers, and onStop releases them. Between those
 * calls the connection callback and receivers share the playlist and audioService fields to keep
 * buttons, title, time text and rows in step. Track context menus add sharing, track info, caching
 * and system-sound actions.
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
 * Acts as the click listener for the control bar and as the row click and row context menu
 * listener for PlaylistAdapter, so taps on buttons, rows and long-press menus all come back to
 * methods of this activity. Playback itself runs in AudioService; this class builds intents for it
 * and mirrors its state on screen.
 */
public class Radio97571 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @SuppressWarnings("FieldCanBeLocal")
    private static boolean defaultFlag = true;
    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity and
     * the "material" argument to decide whether a parent can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper
            = new AndromoActivity.ParentChecker();

    /**
     * Starts at -1 as a "not set" marker that onCreate replaces with StationNames.getDefaultId;
     * the value is later handed to StationNames.getName to build the station-name text used when
     * sharing has nothing better.
     */
    int accentColor = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Non-null exactly while registered with the local broadcast manager: onStart creates and
     * registers it only when the field is null, and onStop unregisters it and clears the field, so
     * each start/stop pair registers it once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Hold the sound request (1 ringtone, 2 notification, 3 alarm, matching the context menu group
     * ids) and the track index while a permission prompt or the system settings screen is open; -1
     * in either means nothing is pending. onActivityResult and onRequestPermissionsResult pick
     * them up, and the cancel and denial paths reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It survives
     * recreation under the "StatusText" key, and the Stopped and now-playing handlers compare it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set by showRefreshAction when progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu then shows the progress view once it finds the item. It is saved and
     * restored with instance state, so a recreation during a refresh keeps the request.
     */
    private boolean startProgressWhenReady;
    /**
     * Background color from the toolbar swatch, applied to the music controls strip in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; while it is null, play,
     * pause, stop and the service-bound menu actions do nothing.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Refreshed from PodcastPreferences on every onStart; STREAM is only the value before the
     * first start.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Cached views, looked up lazily by the setters and set back to null in onStop so the next
     * start looks them up again. A null trackTitleView also tells updatePlaybackUi to take the
     * title from the service, which is why playTrackAt clears it. seekBar is only filled in by the
     * Stopped branch of AudioServiceReceiver.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView: read from the live view in
     * onSaveInstanceState, restored in onCreate with 0 as default, reset to 0 by showTrackInfo,
     * and applied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra on a fresh start, or -1. It is
     * consumed once, by whichever of refreshPlaylistView or onServiceConnected first has both a
     * playlist and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Play hands this playlist to the service and starts at the list's current index, or 0 with no
     * list; pause and stop only send their action. Prev and next go through the service when it
     * holds this list, otherwise they move the local selection and redraw rows, or toast when
     * there is no playlist. The two indicators cycle the shuffle and repeat modes with a toast.
     */
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the PLAY intent, so the
                    // TRACK_INDEX below refers to a position in the list just set rather than in
                    // whatever list the service held before.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int initialIndex = 0;
                    if (playlist != null) {
                        initialIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", initialIndex);
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // isPlaylistPlaying also guarantees audioService is non-null, which the intent
                // construction relies on. When the service holds some other list, prev only moves
                // this list's selection and redraws the rows so the highlighted row follows.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Mirrors prev: through the service when it holds this list, otherwise a MANUAL
                // advance of the local selection and a redraw of the rows.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Only SEQUENTIAL turns shuffle on; any other mode switches back to SEQUENTIAL.
                // getPlaylistMode reads the saved preference first, so the toggle follows what was
                // last persisted rather than the list's field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the cycle
                // starts from OFF, so the first tap selects ONE_TRACK; setRepeatMode still updates
                // the service and the preference in that case.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    repeatMode = playlist.repeatMode;
                }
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

    /**
     * onCreateItemContextMenu adds each entry with the track index as item id and an action code
     * as group id, so the id picks the row and the group picks the action. An id of -1 and unknown
     * groups go to the superclass; the known groups return true even when a guard skipped the
     * action.
     */
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        int groupId = item.getGroupId();

        // Groups 1 to 3 set a system sound, 4 shares, 6 shows track info, 11 downloads then plays,
        // 12 downloads, 13 cancels a download, 19 deletes the cached item, 14 and 15 play, 16
        // pauses, 17 stops and 18 resets progress. onCreateItemContextMenu in this class adds
        // groups 1, 2, 3, 4 and 6.
        switch (groupId) {
            case 1:
                // Sound groups first need WRITE_SETTINGS through canWriteSettings; if that is
                // missing, requestWriteSettingsPermission opens the system screen and
                // onActivityResult resumes with the saved group and index. With the flag false, as
                // initialised, the item is consumed without doing anything.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setTrackSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setTrackSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setTrackSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Starting from null means a failed lookup only shows its toast and starts no
                    // share activity.
                    intent = null;

                    if (playlist != null) {
                        AudioItem shareAudioItem = playlist.getItem(trackIndex);

                        if (shareAudioItem != null) {
                            String shareText = buildShareText(shareAudioItem);
                            if (shareText.length() == 0) {
                                // buildShareText gives "" for an item without title and URI, and
                                // then the station name is shared.
                                String stationName = StationNames.getName(this, accentColor);
                                shareText = getString(R.string.listening_to, stationName);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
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
                    AudioItem trackInfoItem = playlist.getItem(trackIndex);

                    if (trackInfoItem != null) {
                        // onPrepareDialog for DIALOG_WAIT_TRACK_INFO reads this item to start the
                        // lookup, so it has to be stored before showDialog is called.
                        pendingTrackItem = trackInfoItem;
                        showDialog(DIALOG_WAIT_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);

                    // Only downloadable items that are not live streams qualify; other rows ignore
                    // this action.
                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // PendingIntents that differ only in extras count as the same one, so a
                        // shared code with flags 0 would hand back an earlier intent with its old
                        // track index.
                        int requestCode = IdGenerator.next();
                        // The play intent is not sent now: it is wrapped in a PendingIntent and
                        // handed to the download, carrying the index, playlist id, manager prefix,
                        // an optional title and a second PendingIntent that loads
                        // Radio97571_playlist.json through the playlist manager.
                        Playlist currentPlaylist = playlist;
                        String title = playItem.title;
                        Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                                trackIndex);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE",
                                3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97571_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Radio97571_PlaylistManager.createLoadIntent(this,
                                "Radio97571_playlist.json");
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            // With the cache service connected the download is requested directly;
                            // otherwise the cache service is started with a DOWNLOAD intent
                            // carrying the URI, autoplay true and the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(playItem.uri, false, true,
                                        playPendingIntent);
                            } else {
                                intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                        playItem.uri);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(trackIndex);

                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // Same two paths as group 11 but with autoplay false and no play intent,
                        // so the file is only fetched.
                        if (audioCacheService == null) {
                            intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                    cacheItem.uri);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        } else {
                            audioCacheService.requestDownload(cacheItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a connected cache service; without one this choice does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(trackIndex);

                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(trackIndex);

                    if (cacheItem != null) {
                        // As with downloads, a DELETE intent starts the cache service when it is
                        // not connected, and a direct call is used when it is.
                        if (audioCacheService == null) {
                            intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                    cacheItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(cacheItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups play the row through playTrackAt, which also makes it the list's
                // current index.
                playTrackAt(trackIndex);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause applies only when the service holds this playlist and the row is its
                // current track; for any other row the choice is ignored. Autoplay is switched off
                // before pausing.
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(trackIndex))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Same guard as pause: only the service's current track of this playlist can be
                // stopped from its row.
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(trackIndex))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // For the service's current track the player is reset and, if the cache service is
                // connected, the saved progress goes to 0; for any other row only the saved
                // progress is cleared, which needs the cache service. Rows redraw only when one of
                // those happened.
                if ((audioService != null) && (playlist != null)) {
                    boolean needUpdate = false;
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(trackIndex))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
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

    /**
     * Builds the screen, restores saved state, reads launch extras, then picks the playlist
     * source: if the playlist manager is busy nothing is loaded here; if the track arrays are
     * expandable a load request goes to the manager and the list arrives later through
     * PlaylistManagerReceiver; otherwise the list is built at once from resource arrays.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97571_activity_title);

        // The stub becomes the radio_controls layout; if inflation returns null, the stub is
        // hidden so it takes no space.
        ViewStub radioControls = (ViewStub)findViewById(R.id.music_controls);
        if (radioControls != null) {
            radioControls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            radioControls.setInflatedId(View.NO_ID);
            View controlsView = radioControls.inflate();
            if (controlsView == null) {
                radioControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not cached, and any that exists routes taps to onClick;
        // a missing view is skipped rather than failing.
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
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the list's own
        // size, so it can skip re-measuring itself on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unset marker from the field declaration.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        boolean isGettingTrackInfo = false;

        // Keys match those written in onSaveInstanceState; "LastBad7Html" and the others must stay
        // identical on both sides or values silently come back as defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a track info lookup was running when the activity went away;
            // isGettingTrackInfo then makes the playlist load below use a max age of 0.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            statusText = savedInstanceState.getString("StatusText");
            // Writes the restored status back into the title view, which also stores it in
            // statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        boolean fromNotificationSelected = false;

        Intent launchIntent = getIntent();

        if (launchIntent != null) {
            // Only read on first creation; after recreation the bundle is non-null and the value
            // is -1, so a rotation does not replay the track.
            autoPlayTrack = (savedInstanceState == null) ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotificationSelected = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of the first track is armed only for a fresh launch not coming from the
        // notification; for example, reopening through the notification sets fromNotification and
        // leaves autoPlayPending false.
        autoPlayPending = ((savedInstanceState == null) && (!fromNotificationSelected));

        // When the manager is idle, the track type and file arrays decide between a manager load
        // and a direct build.
        if (!Radio97571_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97571_track_types,
                    R.array.Radio97571_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: with no track info dialog showing and no lookup restored, the load is
                // requested with 86400000 ms (24 hours) as MAX_AGE_MILLISECS; otherwise it is
                // requested with 0.
                long maxAgeMillsecs =
                        (!showingTrackInfo && !isGettingTrackInfo) ?
                                86400000L :
                                0L;
                startPlaylistLoad(maxAgeMillsecs);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the stored shuffle mode, repeat off and this class as owner, then shown through
                // refreshPlaylistView.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97571/radio_playlist_468639_504518_97571";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio97571_track_files,
                        R.array.Radio97571_track_titles,
                        R.array.Radio97571_track_descriptions,
                        R.array.Radio97571_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start; after
            // recreation the restored flags are kept. A running expansion gets the progress view,
            // or a deferred request through startProgressWhenReady.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97571_track_types,
                        R.array.Radio97571_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio97571_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The share item is pinned as an always-visible action with its icon when shareVisible is set,
     * otherwise removed. The refresh item is kept only when needRefreshAction is set; its
     * reference is stored so showRefreshAction can swap in a progress view, and a progress request
     * made before the menu existed is applied here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        if (itemId == R.id.share) {
            // Share text comes from the service's current track when it has one, else from the
            // list's selected item through buildShareText. Example: now playing "Morning Show"
            // with a shareable URI gives listening_to("Morning Show"), a space and the URI. If
            // everything stays empty, the station name is used.
            String shareText = "";

            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder text is not shared as a title.
                if ((title != null) && (title.length() > 0) &&
                        (!title.equals(getString(R.string.no_track)))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if ((item1 != null) && (item1.hasShareableUri())) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item1.uri;
                }
            } else if (playlist != null) {
                int trackIndex = playlist.getCurrentIndex();
                // -1 means no selection, which leaves the text empty and falls through to the
                // station name.
                if (trackIndex != -1) {
                    AudioItem shareItem = playlist.getCurrentItem();
                    shareText = buildShareText(shareItem);
                }
            }

            if (shareText.length() == 0) {
                String stationName = StationNames.getName(this, accentColor);
                shareText = getString(R.string.listening_to, stationName);
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            handled = true;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.goto_current_track) {
            // This item only reports that there is no current track; it does not scroll the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll and playback position are saved before a fresh expansion replaces the
            // list.
            savePlaylistState();
            expandPlaylist();

            getEventPrefix();
            getActivityTitleForAnalytics();
            handled = true;
        }

        // Items not marked handled here also go on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Request codes 1, 2 and 3 are the sound groups passed to requestPermissions; a grant applies
     * the sound to pendingTrackIndex. Both pending values are reset afterwards whatever the
     * outcome, including for codes handled by the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array means the request was interrupted and is treated
                // like a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode,  permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. The result code is
        // not consulted; canWriteSettings is checked again, and if it passes the saved group and
        // track continue to the storage permission step, else the pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setTrackSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onUserLeaveHint() {
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores everything onCreate reads back, under the same keys. The pending track item is
     * written only when a lookup is running, which is how onCreate knows one was interrupted.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise no
        // key is written and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and playback index on every pause so restoreScrollPosition can
     * return to them, and clears the configuration-change marker set by
     * onRetainCustomNonConfigurationInstance.
     */
    public void onPause() {
        super.onPause();

        savePlaylistState();
        configChanging = false;
    }

    public void onDestroy() {
        // A running track info lookup is cancelled and its item dropped before the activity goes,
        // and the blinker is stopped so it no longer toggles the time view.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Loads the banner again into the same container once the delayed ad load fires.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only expandable lists are re-checked on restart: a manager status of EXPANDED triggers a
     * fresh expansion, SAVED a load with the 24-hour max age, and any other status leaves the list
     * as is.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus =
                    Radio97571_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Binding happens once per start: serviceBinding is set before bindService and both flags are
     * cleared in onStop, so repeated calls without a stop do not bind twice. BIND_AUTO_CREATE
     * creates the service if it is not running.
     */
    public void onStart() {
        super.onStart();

        IntentFilter intentFilter;

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so they only get broadcasts sent
        // inside this app, and each is created only when its field is null.
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,  intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97571.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, intentFilter);
            }
        }

        // If the service is not connected yet this does nothing; onServiceConnected calls it again
        // once the binding arrives.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: an expandable list is saved through the manager unless it is already saving
     * or expanding, a pending cache task is cancelled, the service is unbound, the receivers are
     * unregistered, cached views are dropped and the refresh progress view is hidden.
     */
    public void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Radio97571_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping the cached views makes the setters look them up again after the next start, and
        // the pending one-second tick posted on the time view is removed.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the controls strip color unchanged; the title color is passed
     * through, so -1 there also means the theme's text color.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * DIALOG_TRACK_INFO shows the fields filled in by showTrackInfo; both OK and cancel clear
     * showingTrackInfo so a recreated activity does not reopen it. DIALOG_WAIT_TRACK_INFO is an
     * indeterminate progress dialog whose lookup is started in onPrepareDialog.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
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
            }

            case DIALOG_WAIT_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup, drops the pending item and removes the
                        // managed dialog, so the next showDialog builds it anew. With no task
                        // pending, cancel only closes the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog each of the five sections is shown with its
     * heading and divider when its text is non-empty, and hidden with them otherwise. For the wait
     * dialog it starts the lookup that matches the pending item's type.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String titleText = "";
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(titleText);
                }

                TextView textView;
                View headingView;
                View lineView;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // The scroll is posted so it runs after the ScrollView has laid out the
                        // new text; after a recreation this restores the offset saved in the
                        // bundle, and after showTrackInfo it returns to the top.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAIT_TRACK_INFO) {
            AudioItem trackInfoItem = pendingTrackItem;
            if (trackInfoItem != null) {
                // Live streams get a StreamInfoTask unless differsFromLastBad rejects their URI,
                // in which case the dialog shows with empty info straight away. Example: a URI
                // unlike lastBadHtml, or any URI while lastBadHtml is null, starts the task; a
                // null URI goes straight to empty info.
                if (trackInfoItem.type.isLiveStream()) {
                    if (differsFromLastBad(trackInfoItem.uri)) {
                        pendingTrackItem = trackInfoItem;
                        StreamInfoTask.ResolveListener callback =
                                new Radio97571StreamInfoListener(this, trackInfoItem);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(trackInfoItem.uri);
                    } else {
                        showTrackInfo(trackInfoItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = trackInfoItem;
                    TrackInfoCallback callback =
                            new Radio97571TrackInfoCallback(this, trackInfoItem);

                    // Asset tracks are opened through the AssetManager with the playlist folder
                    // prefixed when set; for example folder "tracks" and URI "a.mp3" open
                    // "tracks/a.mp3". Other files go to FileInfoTask with the bare URI.
                    if (trackInfoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String uri = trackInfoItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio97571ShowTrackInfoTask(this, trackInfoItem));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        pendingTask = task;
                        task.execute(trackInfoItem.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so a toast task is posted
                // instead.
                if (handler != null) {
                    handler.post(new Radio97571ToastTask(this));
                }
            }
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Entries are added only for a valid index, and the track-info entry also needs a non-null
     * item. Each entry uses the track index as item id and the group id that onContextItemSelected
     * dispatches on; the ringtone entry also needs a device whose phone type is not
     * PHONE_TYPE_NONE.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // A negative index is ignored instead of being passed to playTrackAt.
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97571_activity_title);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity.
        return activityHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    // Shows a message in a reused toast
    private void showToast(String message) {
        // Null or empty messages are skipped. One Toast is created lazily and reused with new
        // text, so a quick series of mode changes updates one message instead of queueing several
        // toasts.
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
     * With -1 the tint comes from the text color of the toolbar theme if the theme attribute
     * resolves; otherwise the previous tintColor stays. The accent is computed from the same theme
     * and the tint, and the tint is applied to the play, pause and stop icons and to the title and
     * time text.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            tintColor = textColor;
        }
        accentTintColor = tintColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(tintColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ids for the managed dialogs; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;
    /**
     * Replaced as a whole when the manager delivers a loaded or expanded list, and swapped for the
     * service's own instance in onServiceConnected when both describe the same playlist, so later
     * index changes are seen by both.
     */
    private Playlist playlist;
    private Toast statusToast = null;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    /**
     * Tint for the control icons and texts, replaced in applyToolbarColors.
     */
    private int tintColor = 0xdfffffff;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int accentTintColor = 0xdfffffff;
    /**
     * serviceBound becomes true on connection and serviceBinding once bindService is called;
     * onStart checks both and playTrackAt checks serviceBound before binding, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu: ringtone, notification and alarm entries and actions
     * are off, sharing is on, and shareVisible keeps the share action in the toolbar. blinkState
     * is the next visibility the blinker applies.
     */
    private boolean ringtoneAllowed = false,
            notificationAllowed = false,
            alarmAllowed = false,
            shareAllowed = true,
            shareVisible = true,
            blinkState = false;

    /**
     * Created with the activity, so it posts to the main thread; lookup callbacks use it to run
     * dialog and toast work there.
     */
    private final Handler handler = new Handler();
    /**
     * Receives the AudioService binding. On connect it refreshes the controls, reconciles the
     * service's playlist with this one and runs the pending autoplay; on disconnect only
     * serviceBound is cleared and audioService keeps its last value.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                // A paused player on this playlist stops the blinker so the time text stays
                // steady.
                if (isPlaylistPlaying()) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // An empty service receives this list without autoplay. If the service already
                // holds the same playlist, this activity adopts the service's instance and points
                // the adapter at it; if it holds a different one, nothing is changed.
                if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(activePlaylist)) {
                    playlist = activePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();
                    if (existingAdapter != null) {
                        ((PlaylistAdapter)existingAdapter).setPlaylist(activePlaylist);
                    }
                }

                // An explicit AutoPlayTrack from the launch intent wins over the default first
                // track. Both are cleared, so autoplay happens at most once per launch. As in
                // refreshPlaylistView, it starts only when the service is stopped, or paused on a
                // different list.
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service paused on this same list gives mayPlay false, so the paused
                // position is kept; the service paused on another list, or stopped, gives true.
                boolean mayPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!isThisPlaylist));
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheHandle cacheCallback;
    /**
     * Handles the cache service binding: on connect it selects "audio_cache.dat" as the active
     * cache and only then calls mergeAndDeleteCache with "Radio97571_cache.dat"; on disconnect it
     * clears the bound flag and cacheCallback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setActiveCache("audio_cache.dat");

            audioCacheService.mergeAndDeleteCache("Radio97571_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheCallback = null;
        }
    };
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * True on a fresh, non-notification launch until the first pairing of playlist and service
     * tries to play track 0.
     */
    private boolean autoPlayPending;

    /**
     * True when the track arrays call for expansion through the playlist manager; the list is then
     * loaded, expanded and saved through that service instead of built directly. Saved with
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved with instance state.
     */
    private boolean needRefreshAction;
    /**
     * Null when the menu has not been created or the refresh item was removed; showRefreshAction
     * and hideRefreshAction check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Repeats every 1000 ms while the service reports playing and stops rescheduling itself
     * otherwise. A position of -1 shows "0:00" and passes -1 to the seek bar. It posts on the seek
     * bar when one is cached, else on the time view, which is the one onStop clears.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String positionText = TimeFormatter.format(pos);
                        setTimeText(positionText);
                    } else {
                        seekBar.setProgress(pos);
                        String positionText = "0:00";
                        setTimeText(positionText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String positionText = TimeFormatter.format(pos);
                        setTimeText(positionText);
                    } else {
                        String positionText = "0:00";
                        setTimeText(positionText);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each run flips the time view between visible and invisible, so while the blinker runs the
     * time flashes; blinkState holds the next visibility to apply.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Track info dialog state: whether it is showing, and the texts it displays, all saved and
     * restored across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched and the task doing it; both are cleared by
     * showTrackInfo, the wait dialog's cancel, onDestroy and the asset failure path.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's URI by differsFromLastBad; a match makes the lookup show empty
     * info. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    // True when the cache service has a file for this name on disk
    private static boolean hasLocalFile(Radio97571 radio,
                                        String fileName) {
        // Example: a null or empty file name, or no connected cache service, gives false without
        // touching the file system.
        return radio.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(radio.audioCacheService.getItemPath(fileName)).exists();
    }

    private boolean differsFromLastBad(String currentHtml) {
        // A null URI does not count as different, while a null lastBadHtml lets any non-null URI
        // through.
        return (currentHtml != null) && (!currentHtml.equals(lastBadHtml));
    }

    private String buildShareText(AudioItem audioItem) {
        // For example, title "Song", album "A", artist "B" and no composer give "Song (A, B)",
        // followed by a space and the URI when it is shareable. Without a title, the URI alone is
        // used, or "" when it is missing. A non-empty result passes through listening_to.
        String shareText = "";

        if ((audioItem != null)) {
            shareText = audioItem.title;
            if ((shareText != null) && (shareText.length() > 0)) {
                String albumTitle = audioItem.album;
                // The year field is read into composerName and placed between album and artist;
                // for example album "A", year "1999" and artist "B" give "Song (A, 1999, B)".
                String composerName = audioItem.year;
                String artistName = audioItem.artist;
                boolean haveAlbum = false,
                        haveComposer = false,
                        haveArtist = false;

                if ((albumTitle != null) && (albumTitle.length() > 0)) {
                    haveAlbum = true;
                }
                if ((composerName != null) && (composerName.length() > 0)) {
                    haveComposer = true;
                }
                if ((artistName != null) && (artistName.length() > 0)) {
                    haveArtist = true;
                }

                if (haveAlbum || haveComposer || haveArtist) {
                    shareText += " (";
                    if (haveAlbum) {
                        shareText += albumTitle;
                        if (haveComposer) {
                            shareText += ", " + composerName;
                        }
                        if (haveArtist) {
                            shareText += ", " + artistName;
                        }
                    } else if (haveComposer) {
                        shareText += composerName;
                        if (haveArtist) {
                            shareText += ", " + artistName;
                        }
                    } else if (haveArtist) {
                        shareText += artistName;
                    }
                    shareText += ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else {
                shareText = audioItem.uri;
                if ((shareText == null) || (shareText.length() <= 0)) {
                    shareText = "";
                }
            }
        }

        if (shareText.length() > 0) {
            shareText = getString(R.string.listening_to, shareText);
        }

        return shareText;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Settings.System.canWrite exists from API 23; earlier versions grant WRITE_SETTINGS at
        // install, so true is returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean isPhoneCapable() {
        boolean deviceCanCall = true;

        // A missing TelephonyManager is treated as phone-capable; only PHONE_TYPE_NONE turns the
        // ringtone option off.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                deviceCanCall = false;
            }
        }

        return deviceCanCall;
    }

    private static boolean isExternalStorageMounted() {
        // Sounds are only set while external storage reports MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists its action view becomes the refresh_progress layout now;
     * otherwise startProgressWhenReady is set so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            startWhenReady = false;
            refreshMenuItem.setActionView(R.layout.refresh_progress);
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Clears the progress view and any deferred request, so a later menu creation does not bring
     * the progress view back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is taken from the service only
     * when no title view is cached, the time text shows the position or "0:00", a one-second tick
     * is restarted while playing, and the play and pause buttons follow the playing state.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String positionText = TimeFormatter.format(pos);
                        setTimeText(positionText);
                    } else {
                        String positionText = "0:00";
                        setTimeText(positionText);
                    }
                    if (audioService.isPlaying() && (timeCurrentView != null)) {
                        // Removing before posting keeps a single tick chain when this runs
                        // repeatedly, such as on each Playing broadcast.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    String positionText = "0:00";
                    setTimeText(positionText);
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Applies the mode to the service and the local list, stores its enum name under REPEAT_MODE
     * with a synchronous commit so storedRepeatMode reads it back at once, and toasts the message
     * when one is given; menu selections pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();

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
     * Shuffle is stored on the local list and on whatever list the service holds, persisted under
     * PLAYLIST_MODE, and announced like repeat changes.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                activePlaylist.shuffleMode = mode;
            }
        }

        SharedPreferences prefs = getPlayerPreferences();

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

    private boolean isPlaylistPlaying() {
        // True when the service holds the same playlist as this screen, whatever its play state;
        // the receivers and the control updates are gated on it.
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    // Carries the service's current track and state over to a freshly loaded playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkState();
                // When the service's list is not equal to the current one but is the same
                // playlist, its current index is carried over: kept if it still points at the
                // service's current item, otherwise found in the new list by item and then by URI.
                // Example: the service's track moved from index 4 to 2 in a reload, so indexOf
                // finds 2.
                if (!activePlaylist.equals(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service busy with another playlist is left untouched.
                        return;
                    }
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index),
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
                newPlaylist.playbackState = audioService.getState();
            }
            // Unless the early return fired, the service ends up with the new list; its playback
            // state is copied onto that list only when the service had a list before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private Playlist.RepeatMode storedRepeatMode() {
        String storedMode = getPlayerPreferences().getString("REPEAT_MODE", null);
        // Maps the stored enum name back with valueOf; no stored value means OFF.
        return (storedMode != null) ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Called by the lookup callbacks. It clears the pending lookup at once and posts the dialog
     * work to the handler, where the wait dialog is removed, the info fields are filled and
     * DIALOG_TRACK_INFO is shown.
     */
    void showTrackInfo(final AudioItem audioItem,
             final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_WAIT_TRACK_INFO);

                    String shoutcastInfoText = "";

                    // TrackInfo2.empty() is compared by identity, so only that shared instance
                    // counts as "no info".
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String eol = System.getProperty("line.separator");

                        // Example: title "Station" and song "Artist - Tune" give "Station", two
                        // line separators, then "Artist - Tune"; an empty song title leaves just
                        // the item title.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + eol + eol + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A nonzero status reads as online; the next lines add current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        shoutcastInfoText = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcastInfoText += eol + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcastInfoText += eol + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        shoutcastInfoText += eol + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        shoutcastInfoText += eol + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastInfoText = "";
                    }
                    trackInfoShoutcast = shoutcastInfoText;

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing by back or outside touch goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Selects the row, then, only when the adapter returns an item and the service is connected,
     * hands the list to the service and sends PLAY with the index. Clearing trackTitleView makes
     * updatePlaybackUi reload the title from the service; if the service is not bound, the PLAY
     * intent itself is used to bind.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter existingAdapter =  recyclerView.getAdapter();
        AudioItem currentAudioItem = null;
        if (existingAdapter != null) {
            currentAudioItem = ((PlaylistAdapter)existingAdapter).getItem(trackIndex);
        }

        if (currentAudioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void startPlaylistLoad(long maxAge) {
        // Sends a LOAD request to the manager with the playlist file name and maxAge as
        // MAX_AGE_MILLISECS; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97571.PlaylistManager.action.LOAD",
                null, this, Radio97571_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97571_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private SharedPreferences getPlayerPreferences() {
        // One named preference file holds the repeat and shuffle modes; the list position uses
        // getPreferences instead.
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Lookup order: stored preference, then the local list's mode, then the service's, then
        // SEQUENTIAL.
        String storedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;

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

    private void setTrackTitle(String text) {
        // Stored first so it can be saved even when the view is absent.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service holds this playlist; for
        // example, the service playing another list still leaves the play button here. The stop
        // button is not touched.
        if (isPlaying && isPlaylistPlaying()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        // Play button invisible while playing...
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

        // ...pause button visible while playing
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
     * The pending values are stored first because the rationale dialog and
     * onRequestPermissionsResult read them later. With storage permission already granted the
     * sound is set at once; otherwise a rationale dialog or a direct request follows, using the
     * sound group 1 to 3 as the permission request code.
     */
    private void setTrackSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1: {
                    setTrackSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setTrackSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setTrackSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode still holds the group stored above,
                                        // so the result maps back to the right sound type.
                                        ActivityCompat.requestPermissions
                                                (Radio97571.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions
                        (this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system page where WRITE_SETTINGS is granted to this
                                // package; onActivityResult with code 50 picks up from there.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse
                                        ("package:com.galravik.unitedkingdomradio"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Event name prefix
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int soundType) {
        int stringId = 0;

        // Only the three RingtoneManager types are mapped; anything else throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * for ringtones a phone-capable device; each failure shows its own toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type, and answers
     * with the broadcasts SetRingtoneReceiver is registered for.
     */
    private void setTrackSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams can't be used as sounds
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if ((isPhoneCapable() == false) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0. getPreferences
            // keeps these values in this activity's own preference file.
            int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentListIndex == RecyclerView.NO_POSITION) {
                currentListIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentListIndex);

                    // Playback state and current index are stored only when there is a playlist;
                    // listIndex is written either way.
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
        int listIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the first row when nothing was saved.
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97571.PlaylistManager.action.SAVE",
                null, this, Radio97571_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97571_playlist.json");

        // The playlist is handed over through a static setter before the SAVE intent starts, so
        // the manager has this list when it handles the request.
        Radio97571_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Builds a track-less template playlist with the same path, modes and owner as a direct build,
     * registers it with the manager, and sends the resource array ids, file name and
     * SAVE_AFTER_EXPANDING. The progress view stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97571.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97571_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97571/radio_playlist_468639_504518_97571";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist currentPlaylist = expander.build();
        Radio97571_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97571_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97571_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97571_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97571_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97571_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    @SuppressWarnings("unchecked")
    private void refreshPlaylistView() {
        // Creates the adapter on first use or points the existing one at the current list, then
        // restores the saved scroll. Autoplay follows the same rules as onServiceConnected and
        // needs both a list and a service; without the service the pending autoplay waits for the
        // connection.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter existingAdapter =  recyclerView.getAdapter();

        if (existingAdapter == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio97571);
            recyclerView.setAdapter(adapter);
        } else {
            ((PlaylistAdapter)existingAdapter).setPlaylist(playlist);
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!isThisPlaylist))) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!isThisPlaylist))) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before the activity is recreated for a configuration change; onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reconciles the cache service's entry for each row with files on disk and with the player
     * state in the background, returning whether anything changed so onPostExecute can redraw the
     * rows. owner has to be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Radio97571 owner;

        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // Network policy: whether local cached files count and whether queued downloads
                // may start.
                boolean localCacheEnabled = NetworkState.isCachingAllowed();
                boolean downloadCacheEnabled = NetworkState.isDownloadAllowed();
                boolean isThisPlaylist = false;
                int size;

                if (owner.audioService != null) {
                    isThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    // An empty item stands in when the service plays another list, so isSameTrack
                    // matches no row.
                    AudioItem currentItem = AudioItem.empty();
                    if (isThisPlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    }

                    size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;
                        boolean currentlyPlayingThis = item.isSameTrack(currentItem);

                        if (owner.audioCacheService.isItemAvailable(itemUri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
                            CacheItem.CacheState cacheState = null;

                            // Completed entries lose that flag when the file is gone or caching is
                            // off; DOWNLOADED entries become completed if the file exists, else go
                            // back to NONE.
                            if (cacheItem.completed) {
                                if (localCacheEnabled && Radio97571.hasLocalFile(owner,
                                        cacheItem.fileName)) {
                                    // Have file for completed item
                                } else {
                                    // No file or no local caching for completed item
                                    owner.audioCacheService.setItemCompleted(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (localCacheEnabled && Radio97571.hasLocalFile(owner,
                                        cacheItem.fileName)) {
                                    // Downloaded and file present
                                    owner.audioCacheService.setItemCompleted(itemUri, true);
                                } else {
                                    owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            cacheState = cacheItem.state;

                            // Download a queued item if it's not a stream
                            if (downloadCacheEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                    owner.audioCacheService.requestDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) {
                                if ((!isThisPlaylist) || (!currentlyPlayingThis)) {
                                    owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's entry mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED when paused.
                        if (isThisPlaylist && (currentlyPlayingThis)) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemState(itemUri,CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemState(itemUri,CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemState(itemUri,CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service connection only the file checks run.
                    size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;

                        if (owner.audioCacheService.isItemAvailable(itemUri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
                            if (cacheItem.completed) {
                                boolean localFileValidated = false;
                                if (localCacheEnabled && Radio97571.hasLocalFile(owner,
                                        cacheItem.fileName)) {
                                    // Have file to go with completed item
                                    localFileValidated = true;
                                }

                                if (!localFileValidated) {
                                    // No file or no local caching for completed item
                                    owner.audioCacheService.setItemCompleted(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (localCacheEnabled && Radio97571.hasLocalFile(owner,
                                        cacheItem.fileName)) {
                                    // Downloaded and file present
                                    owner.audioCacheService.setItemCompleted(itemUri, true);
                                } else {
                                    // No file or no local caching
                                    owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return changed;
        }

        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Rows redraw only if the task was not cancelled and something changed.
            if ((!isCancelled()) && (changed)) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the service's five broadcast actions but ignores all of them while the service holds
     * a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying() == false) {
                // Only react while this playlist is the one in the service
                return;
            }

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);

                switch (playerState) {
                    // Stopped: seek bar and time reset, play button shown, blinker started, and
                    // the title blanked unless it is already the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (progressBlinker != null) {
                            if (timeCurrentView != null) {
                                progressBlinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Preparing shows the pause button early, takes the title from the service and
                    // resets progress, with the blinker running.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null) {
                            if (timeCurrentView != null) {
                                progressBlinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    // Playing refreshes the title and time and restarts the tick through
                    // updatePlaybackUi.
                    case Playing: {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null) {
                            if (timeCurrentView != null) {
                                progressBlinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    // Paused shows the play button and stops the blinker.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Rows are redrawn after any state change so per-row state follows the player.
                RecyclerView.Adapter adapter =  recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position comes from SEEK_POSITION, 0 when missing.
                    int pos = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String positionText = TimeFormatter.format(pos);
                    setTimeText(positionText);
                } else {
                    int pos = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    String positionText = TimeFormatter.format(pos);
                    setTimeText(positionText);
                }
            } else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track; a non-empty text arriving while the
                // player is stopped and the title is not no_track blanks the title instead.
                if ((titleText == null) || (titleText.length() == 0)) {
                    titleText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    titleText = "";
                }
                setTrackTitle(titleText);
            } else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");

                // Errors replace the title text; a missing message changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to the manager's answers. LOADED and EXPANDED replace the list with the manager's
     * current one, apply the stored repeat and shuffle modes, sync it with the service and redraw;
     * LOADED also saves it back and EXPANDED hides the progress view. NOT_LOADED starts an
     * expansion, and an ERROR with status ERROR_EXPANDING hides the progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.Radio97571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is judged against the old list before it is replaced: false without a
                // service or when the service holds another playlist, true when it holds this one
                // or none.
                boolean isPlaying = true;
                if (audioService == null) {
                    isPlaying = false;
                } else {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if ((activePlaylist != null) && (!activePlaylist.isSamePlaylist(playlist))) {
                        isPlaying = false;
                    }
                }

                // A loaded list always takes the stored repeat mode (off if none), whatever the
                // file held, and takes its shuffle mode from getPlaylistMode.
                Playlist.RepeatMode repeatMode = storedRepeatMode();

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio97571_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    savePlaylistFile();

                    // If the service was on the old list, it receives the new instance.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.stop();
                                }
                            }
                        }
                    }
                }
            } else if
            ("com.galravik.unitedkingdomradio.Radio97571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the load reports no list, the list is rebuilt by expansion from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.galravik.unitedkingdomradio.Radio97571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = true;

                if (audioService == null) {
                    isPlaying = false;
                } else {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if ((activePlaylist != null) && (!activePlaylist.isSamePlaylist(playlist))) {
                        isPlaying = false;
                    }
                }

                Playlist.RepeatMode repeatMode = storedRepeatMode();

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio97571_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.galravik.unitedkingdomradio.Radio97571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.Radio97571.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The manager's status arrives by enum name and is mapped with valueOf; only
                // ERROR_EXPANDING has an effect here.
                String playlistStatus = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");

                if (playlistStatus != null) {
                    PlaylistStatus playlistStatusEnumValue = PlaylistStatus.valueOf(playlistStatus);

                    switch (playlistStatusEnumValue) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
