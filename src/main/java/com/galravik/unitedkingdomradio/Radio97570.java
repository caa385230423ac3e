/*
 * Shows a radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback by sending intents to a bound AudioService while listening for its local
 * broadcasts. On a first start it either builds the playlist at once from resource arrays or, when
 * the playlist is expandable, asks Radio97570_PlaylistManager to load it from a JSON file and
 * waits for the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. onStart binds the service and
 * registers three receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * service and manager updates only reach the screen between those two calls. Row context-menu
 * items carry the track index as their item id and lead to sharing, a track-info dialog, cache
 * downloads, or setting a ringtone behind permission checks. Shuffle and repeat modes are stored
 * in shared preferences and applied to both this screen's playlist and the service's.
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
 * Implements the button click, row click and row context-menu callbacks itself, so the controls
 * and the PlaylistAdapter all report back to this one instance, which owns the playlist and the
 * service reference.
 */
public class Radio97570 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the key
     * "material" whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Group ids for row context-menu items. onCreateItemContextMenu adds items under these groups
     * with the track index as the item id, and onContextItemSelected switches on the group. The
     * values 1 to 3 are also the request codes that the ringtone, notification and alarm flows
     * pass through requestRingtonePermission and back into onRequestPermissionsResult.
     */
    protected static final int CONTEXT_GROUP_RINGTONE = 1;
    protected static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    protected static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    protected static final int CONTEXT_GROUP_SHARE = 4;
    protected static final int CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * Ids for showDialog. Showing the "getting track info" dialog makes onPrepareDialog start the
     * lookup, and the lookup's result then removes that dialog and shows the track-info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 means unset; onCreate replaces it with StationNames.getDefaultId, and it is then passed
     * to StationNames.getName to build the fallback share text when a track gives no text of its
     * own.
     */
    int accentColor = -1;

    private int toolbarColor;

    /**
     * True when Playlist.isExpandable reports the track arrays as expandable. Loading, saving and
     * refreshing then go through the playlist manager instead of building the playlist directly,
     * and onRestart and onStop act on it.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists, so
     * onCreateOptionsMenu shows the spinner once the menu is built; cleared when the spinner is
     * shown or hidden.
     */
    private boolean startProgressWhenReady;
    /**
     * True only on a fresh launch that did not come from the notification. It is consumed once, by
     * onServiceConnected or refreshPlaylistView, so later reconnects do not start playback again.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the "AutoPlayTrack" launch extra, read only when there is no saved state;
     * -1 means no track was requested.
     */
    private int autoPlayTrack = -1;
    private boolean cacheConnected;
    /**
     * Set true in onRetainCustomNonConfigurationInstance during a configuration change and reset
     * in onPause.
     */
    private boolean configChanging;
    /**
     * Toggled by blinkController on each tick to flash the elapsed-time text while playback is
     * paused.
     */
    private boolean progressVisible = false;
    private boolean showShareAction = true;
    /**
     * serviceBound is set once onServiceConnected runs. serviceBinding is set before bindService
     * so a second onStart does not bind again while the first bind is pending. onStop unbinds when
     * either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both adding the matching row context-menu items and acting on them in
     * onContextItemSelected; with these values only the share and track-info items are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Display rotation read once in onCreate; -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Remember which sound type (1 to 3) and which track a permission flow is for, across the
     * system permission dialog and the settings screen. -1 in both means nothing is pending;
     * refusal, cancel and a finished result reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Uri of the last live stream whose lookup gave no metadata; isNotLastBadHtml compares against
     * it so the same stream is not queried again. Saved across recreation under "LastBad7Html".
     * Declared volatile, so a write on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Item whose info is being looked up. It is saved as a parcelable, and a non-null value after
     * restore means a lookup was running when the activity was recreated.
     */
    AudioItem gettingTrackItem;
    /**
     * True while the track-info dialog is up; the dialog's OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description area, saved while the dialog is shown and reapplied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. showTrackInfo fills them, onPrepareDialog reads them,
     * and any null or empty one hides its heading, separator and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Reference to the bound playback service, set in onServiceConnected. Almost every control
     * checks it for null before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle cacheHandle;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;

    /**
     * Protected so subclasses can reach the list and its layout manager; saveListState and
     * restoreListScroll use the layout manager to persist the scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Whichever track-info lookup task is running (stream, asset or file). It is cancelled when
     * the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * A Handler built with no arguments uses the looper of the thread that constructs the
     * activity, which for an Activity is the main thread, so runnables posted here may touch views
     * and dialogs.
     */
    private final Handler uiHandler = new Handler();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97570_activity_title);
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
        // Class names of screens treated as this activity's parents, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns "radio_event": "Radio" lower-cased followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if ((viewId == R.id.play) && audioService != null) {
                // The service is given this playlist and player type 3 before the play intent, so
                // the index sent next refers to this list; without a playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // The intent names the service's own class as its component, so it goes to the
                // same service whatever action string the service supplies.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            } else if (viewId == R.id.pause && audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            } else  if (viewId == R.id.stop && audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist the service changes track. Otherwise only
                // the local selection moves back, and the list is redrawn so the highlighted row
                // follows it.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // MANUAL advance mode is passed because the user asked for the next track, as
                    // opposed to a track finishing on its own.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap from any other mode
                // switches to SEQUENTIAL; the mode comes from preferences first, then from the
                // playlist or service.
                Playlist.ShuffleMode currentMode = getPlaylistMode();

                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
                // the mode counts as OFF, so the first tap still stores ONE_TRACK in preferences
                // and tells the service.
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
        Intent intent;
        int itemId = item.getItemId();

        if (itemId != -1) {
            boolean handled;
            int groupId = item.getGroupId();

            switch (groupId) {
                case CONTEXT_GROUP_RINGTONE:
                    // If system settings can already be written, go on to the storage-permission
                    // step; otherwise first ask for write-settings access, whose result returns
                    // through onActivityResult with code 50 and resumes from the stored pending
                    // values.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }

                    break;
                case CONTEXT_GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }

                    break;
                case CONTEXT_GROUP_ALARM_SOUND:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }

                    break;
                case CONTEXT_GROUP_SHARE:
                    // Shares the chosen row as plain text through ACTION_SEND. buildTrackText
                    // returns "" when the item has neither title nor uri, and the station name is
                    // used then.
                    if (shareAllowed) {
                        intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                String trackText = buildTrackText(audioItem);

                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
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
                case CONTEXT_GROUP_TRACK_INFO:
                    // Stores the item and shows the progress dialog; onPrepareDialog for that
                    // dialog starts the actual lookup for gettingTrackItem.
                    if (!(playlist == null)) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            gettingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                default:
                    Intent cacheIntent;
                    AudioItem audioItem;

                    // Groups 11 to 19 act on the cache entry or the playback of the chosen track;
                    // any other group goes to the superclass.
                    switch (groupId) {
                        // Download-then-play: only downloadable items that are not live streams
                        // qualify. A PLAY intent for this track and playlist is wrapped in a
                        // PendingIntent and handed to the cache, which can fire it when the
                        // download completes.
                        case 11:
                            if (playlist != null) {
                                AudioItem audioItem1 = playlist.getItem(itemId);

                                if (audioItem1 != null && audioItem1.isDownloadable() && !audioItem1.type.isLiveStream()) {
                                    // A fresh request code from IdGenerator keeps each
                                    // PendingIntent distinct; PendingIntents with the same request
                                    // code and an equal intent would match and share one entry, so
                                    // an older download's action could be reused.
                                    int notificationActionId = IdGenerator.next();
                                    intent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", itemId);
                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                                    if (playlist != null) {
                                        intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", playlist.id);
                                    }

                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97570_PlaylistManager.getActionPrefix());
                                    String trackTitle = audioItem1.title;

                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        intent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", trackTitle);
                                    }

                                    // A second PendingIntent, able to make the playlist manager
                                    // load Radio97570_playlist.json, travels in the play intent as
                                    // PLAYLIST_LOAD_INTENT.
                                    Intent loadIntent = Radio97570_PlaylistManager.createLoadIntent(this, "Radio97570_playlist.json");
                                    // FLAG_IMMUTABLE stops whoever fires these PendingIntents from
                                    // changing their extras.
                                    PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                    PendingIntent notificationActionIntent = PendingIntent.getService(this, notificationActionId, intent, PendingIntent.FLAG_IMMUTABLE);

                                    if (notificationActionIntent != null) {
                                        // With the cache service bound the download is requested
                                        // directly; otherwise the service is started with a
                                        // DOWNLOAD intent that carries the same uri, autoplay flag
                                        // and PendingIntent.
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadItem(audioItem1.uri, false, true, notificationActionIntent);
                                        } else {
                                            cacheIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem1.uri);
                                            cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", notificationActionIntent);
                                            startService(cacheIntent);
                                        }

                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            break;
                        // Plain download with autoplay off, with the same eligibility test and the
                        // same bound-or-start fallback as group 11 but no play intent.
                        case 12:
                            if (playlist != null) {
                                audioItem = playlist.getItem(itemId);

                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.requestDownload(audioItem.uri);
                                    } else {
                                        cacheIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }

                            break;
                        case 13:
                            // Cancelling needs the bound cache service; there is no intent
                            // fallback, so when the service is not bound the request does nothing.
                            if (playlist != null && audioCacheService != null) {
                                audioItem = playlist.getItem(itemId);

                                if (audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }

                            break;
                        // Both groups play the chosen track through playTrackAt, the same path as
                        // a row click.
                        case 14:
                        case 15:
                            playTrackAt(itemId);
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        case 16:
                        case 17:
                            // Only acts when the chosen row is the current track of the playlist
                            // the service holds; group 16 sends pause and group 17 stop, after
                            // turning the service's autoplay off.
                            if (audioService != null && (playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)))) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(groupId == 16 ? audioService.getPauseAction() : audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }

                            break;
                        // Resets the saved progress of the track to 0. If the track is the one
                        // currently playing, playback is reset first; otherwise only the cache
                        // progress changes, and only when the cache service is bound. The list is
                        // redrawn only when something changed.
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean changed = false;

                                // Stop the track first if it is the one currently playing
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.resetPlayback();

                                    if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                    }

                                    changed = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                    changed = true;
                                }

                                if (changed) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            break;
                        // Deletes the cached copy of the track, directly through the bound cache
                        // service or through a DELETE intent that starts it.
                        case 19:
                            if (playlist != null) {
                                audioItem = playlist.getItem(itemId);

                                if (audioItem != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteItem(audioItem.uri);
                                    } else {
                                        cacheIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                                        startService(cacheIntent);
                                    }
                                }
                            }

                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }

                    break;
            }

            handled = true;

            return  handled;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97570_activity_title);

        // The music_controls stub is replaced by the radio_controls layout. Setting the inflated
        // id to NO_ID lets the inflated layout keep its own root id instead of taking the stub's
        // id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The lookups below are reused by later code, and updatePlayPauseButtons finds the buttons
        // again if these lookups returned null.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoStateChanged = false;

        // accentColor starts at -1, so a new instance always takes StationNames' default id here.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        // The keys read here must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored gettingTrackItem means a track-info lookup was in progress; this forces
            // the playlist load below to use a maximum age of 0.
            if (gettingTrackItem != null) {
                trackInfoStateChanged = true;
            }

            trackInfoTitle  = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the restored now-playing label back on screen before the service connects.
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
            // The launch extra is read only when there is no saved state, so a rotation or other
            // recreation does not start the requested track a second time.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay on start applies only to a fresh launch; a return from the notification leaves
        // playback as it is.
        if (savedInstanceState == null && !fromNotification) {
            autoPlayOnStart = true;
        }

        // If the manager is already loading, no second load is started and the pending result
        // broadcast delivers the playlist. The expandable flags are computed only on a fresh
        // creation, since otherwise they were restored, and the refresh spinner is shown if the
        // manager is expanding.
        if (Radio97570_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97570_track_types, R.array.Radio97570_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio97570_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97570_track_types, R.array.Radio97570_track_files);

            // Expandable playlists are loaded from the saved JSON file. The maximum age 1440 * 60
            // * 1000 is 86,400,000 ms, which is 24 hours; while track-info state exists, 0 is
            // passed instead.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = !showingTrackInfo && !trackInfoStateChanged ? 1440L * 60L * 1000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Playlists that are not expandable are built at once from the resource arrays,
                // with the stored shuffle mode and repeat off, and shown immediately with no
                // manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97570/radio_playlist_468639_504518_97570";
                expander = expander.addTracks(this, R.array.Radio97570_track_files, R.array.Radio97570_track_titles, R.array.Radio97570_track_descriptions, R.array.Radio97570_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // With STREAM_MUSIC the volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // getRotation returns one of the Surface ROTATION_ constants.
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so applyToolbarTheme takes the text color from the
        // toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill its fields and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling does something only while a lookup task runs: the task is
                    // cancelled, the item is cleared so a restore will not restart the lookup, and
                    // the dialog is removed so it is rebuilt next time.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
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

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;

        if (blinkController != null) {
            blinkController.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            // This item only reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;
            }

            // Prefers the service's now-playing text, skipped when it equals the no-track string,
            // and adds the current item's shareable uri after a space. Without a current track in
            // the service the local playlist's current item is used, and if all of this gives an
            // empty text the station name is shared.
            case R.id.share: {
                String trackText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }

                        trackText = trackText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = buildTrackText(playlist.getCurrentItem());
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                handled = true;

                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before expanding, so the refreshed list returns to
                // the same row through restoreListScroll.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;

                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat items act only with a playlist and pass no message, so no toast appears;
                // with no playlist they fall through to the superclass.
                if (!(playlist == null)) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (!(playlist == null)) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (!(playlist == null)) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            }

            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);

                break;
            }

            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);

                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // When no info is pending, for example after the flag was cleared, the dialog keeps
            // whatever it showed before.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (titleText != null) {
                // An empty title falls back to the track_has_no_title string instead of hiding the
                // title.
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                titleText.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View separator = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View heading = trackInfoView.findViewById(R.id.album_heading);
            separator = trackInfoView.findViewById(R.id.album_line);
            TextView valueText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }

                if (valueText != null) {
                    valueText.setText(trackInfoAlbum);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }

                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            separator = trackInfoView.findViewById(R.id.year_line);
            valueText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }

                if (valueText != null) {
                    valueText.setText(trackInfoYear);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }

                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            separator = trackInfoView.findViewById(R.id.shoutcast_line);
            valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }

                if (valueText != null) {
                    valueText.setText(trackInfoShoutcast);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }

                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            separator = trackInfoView.findViewById(R.id.description_line);
            valueText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }

                if (valueText != null) {
                    valueText.setText(trackInfoDescription);
                    valueText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout; before layout the
                        // ScrollView has no content height to scroll into.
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

                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }

                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }

                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the lookup by item type. Live streams use StreamInfoTask unless their uri
            // equals lastBadHtml, in which case empty info is shown at once. Asset items read a
            // file descriptor from the app's assets, and any other item is read by FileInfoTask.
            final AudioItem audioItem = gettingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNotLastBadHtml(audioItem.uri)) {
                        gettingTrackItem = audioItem;
                        StreamInfoTask.ResolveListener callback = new StreamInfoTask.ResolveListener() {
                            @Override
                            public void onResolved(TrackInfo2 trackInfo) {
                                onTrackInfo(trackInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A failed lookup is the null result.
                                onTrackInfo(null);
                            }

                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                // Remember streams without metadata so they are not queried again
                                if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                                    lastBadHtml = null;
                                } else {
                                    lastBadHtml = audioItem.uri;
                                }

                                showTrackInfo(audioItem, trackInfo);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackItem = audioItem;
                    // The tags are shown by the station's own tag callback.
                    TrackInfoCallback trackInfoCallback = new Radio97570TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(trackInfoCallback);
                        this.infoTask = infoTask;

                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed to the asset name; for example
                            // folder "Radio" and uri "a.mp3" open "Radio/a.mp3", while a null or
                            // empty folder leaves the uri unchanged.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            infoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            gettingTrackItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio97570.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
                        infoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Radio97570.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97570_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1440L * 60L * 1000L);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent asks for player type 3; BIND_AUTO_CREATE creates the service if it
            // is not running.
            Intent serviceIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();

            if (!(audioServiceReceiver == null)) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (!(setRingtoneReceiver == null)) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97570.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97570.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (!(playlistManagerReceiver == null)) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings title, time and buttons up to date from the held service reference, in case
        // playback changed while the receivers were unregistered.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio97570_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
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

        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(final int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (!(playlist == null || !playlist.isValidIndex(index))) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The item id carries the track index for onContextItemSelected.
                menu.add(CONTEXT_GROUP_TRACK_INFO, index, android.view.Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(CONTEXT_GROUP_RINGTONE, index, android.view.Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, index, android.view.Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(CONTEXT_GROUP_ALARM_SOUND, index, android.view.Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_GROUP_SHARE, index, android.view.Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receives the ringtone service's success and error actions while the activity is between
     * onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist while keeping the stored repeat and shuffle modes. NOT_LOADED falls back to
     * expanding from resources, and an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            boolean autoPlay;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.galravik.unitedkingdomradio.Radio97570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                autoPlay = false;

                // Decided before the playlist is replaced, because afterwards isSamePlaylist would
                // compare against the new list. It is true when the service has no playlist or
                // holds this one, and then the service is handed the new playlist below; playback
                // is not started here.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoPlay = true;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();
                // The new playlist is handed over to the service with its selection mapped, shown,
                // and saved; PLAYLIST_LOADED does this, while PLAYLIST_EXPANDED does not save
                // here, since the expand request already asks the manager to save afterwards.
                newPlaylist = Radio97570_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    // The paused-state blinking is restarted because the state broadcast for the
                    // pause may have come before this screen was listening.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.galravik.unitedkingdomradio.Radio97570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.galravik.unitedkingdomradio.Radio97570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                autoPlay = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoPlay = true;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();
                newPlaylist = Radio97570_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.galravik.unitedkingdomradio.Radio97570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.Radio97570.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service holds this screen's
     * playlist; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking, makes
                    // sure the time is visible and resets seek and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    case Stopped:
                        // Stopped resets seek and time, shows the play button, stops blinking, and
                        // blanks the title unless it already reads the no-track string.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        // Playing refreshes the controls, which also starts the once-a-second
                        // progress updater.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:
                        // Paused shows the play button and blinks the elapsed time.
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the playing highlight follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The position extra feeds both the seek bar and the formatted time; 0 is used when it
            // is absent.
            if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTrackText = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no-track string. If the service is stopped and the label
                // is not already the no-track string, the label is blanked instead of showing the
                // new text.
                if (newTrackText == null || newTrackText.length() == 0) {
                    newTrackText = getString(R.string.no_track);
                } else if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track))))) {
                    newTrackText = "";
                }

                setTrackTitle(newTrackText);
            } else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Takes the service from the binder, refreshes the controls and reconciles playlists. A
     * service with no or an empty playlist receives this screen's; one already on the same
     * playlist has its instance adopted here and by the adapter, so both share one index and
     * state; a different playlist is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist newPlaylist = audioService.getPlaylist();

                    if (newPlaylist == null || newPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }

                    // autoPlayTrack takes precedence over autoPlayOnStart. Both are consumed, so a
                    // later reconnect does not start playback again. Without a playlist yet,
                    // refreshPlaylistView consumes them once the playlist arrives. As there,
                    // playback starts only when the service is stopped, or paused on another
                    // playlist.
                    boolean canStart = audioService.isStopped()
                            || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());

                    if (autoPlayTrack >= 0) {
                        if (canStart) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (canStart) {
                            playTrackAt(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it sets "audio_cache.dat" as the active cache and then calls mergeAndDeleteCache
     * for this station's "Radio97570_cache.dat"; the active cache is set first.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheConnected = true;
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97570_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            cacheHandle = null;
        }
    };

    /**
     * Stores the pending type and track, then makes sure storage can be written. Without the
     * permission it shows a rationale dialog or requests it directly, with the type as request
     * code, and onRequestPermissionsResult finishes the job; with the permission the sound is set
     * now and the pending values are cleared.
     */
    private void requestRingtonePermission(int type, int track) {
        pendingRequestCode = type;
        pendingTrackIndex = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // A value other than these two drops the pending request the same way a
                            // refusal does.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code equals the type stored on entry, so the result
                                // comes back under the same code 1 to 3.
                                ActivityCompat.requestPermissions(Radio97570.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(title, positiveListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

            return;
        }

        // Maps the request code to the RingtoneManager type; codes other than 1 to 3 set nothing.
        switch (type) {
            case 1:
                setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, and that the item is not a live stream, then hands the item, the playlist folder
     * and the RingtoneManager type to SetRingtoneService. Without a phone radio only the ringtone
     * type is refused, so a device with no phone can still set notification and alarm sounds.
     */
    private void setRingtoneFromItem(int track, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(track) ? playlist.getItem(track) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setRingtoneFromItem are mapped; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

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
     * Seeds the manager with a playlist built from path, modes and owner but without addTracks;
     * the track arrays go to the manager as resource ids. The manager saves to the JSON file after
     * expanding, and its PLAYLIST_EXPANDED broadcast delivers the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97570.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97570_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97570/radio_playlist_468639_504518_97570";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        String className = getClass().getName();
        expander.ownerClassName = className;
        Radio97570_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97570_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97570_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97570_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97570_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97570_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time and afterwards swaps its playlist, restores the scroll
     * position, and then consumes any pending autoplay once the service is bound. Playback starts
     * if the service is stopped, or paused on another playlist; paused on this playlist or already
     * playing, nothing starts.
     */
    private void refreshPlaylistView() {
        if (!(recyclerView == null)) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97570));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListScroll();
            if (!(playlist == null || audioService == null)) {
                if (autoPlayTrack >= 0) {
                    boolean autoPlay = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        autoPlay = true;
                    }

                    if (audioService.isStopped() || audioService.isPaused() && !autoPlay) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else {
                    // With no track requested and no start autoplay pending there is nothing to
                    // consume.
                    if (!autoPlayOnStart) {
                        return;
                    }

                    boolean autoPlay = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        autoPlay = true;
                    }

                    if (audioService.isStopped() || audioService.isPaused() && !autoPlay) {
                        playTrackAt(0);
                    }

                }

                // Reached after either branch, so both autoplay requests are used up once service
                // and playlist are both present.
                autoPlayOnStart = false;
            }
        }
    }

    // Hands the reloaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // Both call sites assign newPlaylist to the playlist field first. So when the
                // service already holds this playlist, the selection needs no mapping and only
                // the state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Maps the service's current track into the new list. The service's index is
                    // reused as it is when it still names the service's current item; otherwise
                    // the item is searched by identity and then by uri, and -1 means it was not
                    // found, leaving the new list's index untouched.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                // The new list takes the service's playback state, so rows drawn from it match
                // what is actually playing.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The manager reads the static current playlist, so setCurrentPlaylist must come before
     * startService or another playlist would be saved.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97570.PlaylistManager.action.SAVE", null, this, Radio97570_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97570_playlist.json");
        Radio97570_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a NOT_LOADED
     * result makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97570.PlaylistManager.action.LOAD", null, this, Radio97570_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97570_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A named, private preferences file holding the PLAYLIST_MODE and REPEAT_MODE values; the list
     * scroll position is stored elsewhere, in getPreferences.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored preference wins; valueOf throws if the stored text is not a ShuffleMode name.
     * Without a stored value it falls back to the playlist's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String storedMode = getAppPreferences().getString("PLAYLIST_MODE", null);

        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }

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
     * Returns OFF when nothing has been stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String storedMode = getAppPreferences().getString("REPEAT_MODE", null);
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * With a title, any album, artist and year go in parentheses: title "Song", album empty,
     * artist "Band", year "1999" gives "Song (Band, 1999)". A shareable uri is appended after a
     * space, and the result is wrapped in the listening_to string, while an empty result returns
     * "" so callers can pick their own fallback.
     */
    private String buildTrackText(AudioItem audioItem) {
        String station = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    station = title + " (";
                    if (hasAlbum) {
                        station += album;

                        if (hasArtist) {
                            station += ", " + artist;
                        }

                        if (hasYear) {
                            station += ", " + year;
                        }
                    } else if (hasArtist) {
                        station += artist;

                        if (hasYear) {
                            station += ", " + year;
                        }
                    } else if (hasYear) {
                        station += year;
                    }

                    station += ")";
                } else {
                    station = title;
                }

                if (audioItem.hasShareableUri()) {
                    station = (station.length() > 0 ? station + " " : station) + audioItem.uri;
                }
            } else {
                // Without a title, the uri alone is used. An empty uri leaves the text empty.
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    station = audioItem.uri;
                }
            }
        }

        return station.length() > 0 ? getString(R.string.listening_to, station) : "";
    }

    /**
     * Scrolls to the first-visible row saved by saveListState, or to row 0 if none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * stored as 0. The playlist's playback state name and current index are stored alongside;
     * commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared against the
     * no-track string by the broadcast handling.
     */
    private String statusText;

    /**
     * The view is looked up again when the cached reference is null, since onStop and playTrackAt
     * clear it.
     */
    private void setTrackTitle(String trackText) {
        statusText = trackText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Called when a lookup ends. The task and item are cleared first, so a recreation will not
     * restart the lookup; the dialog work is posted to the main-thread handler because it touches
     * views. The artist, album and year sections are blanked and so hidden; stream details go to
     * `trackInfoShoutcast` and the item's description is shown.
     */
    void showTrackInfo(AudioItem audioItem, final TrackInfo2 trackInfo) {
        infoTask = null;
        gettingTrackItem = null;

        if (uiHandler != null) {
            final AudioItem item = audioItem;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String details = "";

                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineEnd = System.getProperty("line.separator");

                        // A non-empty song title is shown below the item title after a blank line;
                        // otherwise the item title alone is used.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // status 0 is shown as offline and any other value as online, followed by
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        details = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineEnd + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineEnd + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineEnd + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = details;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * When the refresh item does not exist yet, the request is remembered and onCreateOptionsMenu
     * shows the spinner once the menu is built.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    /**
     * A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE counts as
     * no phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission needs no runtime grant, so true is
     * returned without a check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Stores the pending request and asks the user to open the system screen that manages
     * write-settings access for this package; that screen returns through onActivityResult with
     * request code 50.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingRequestCode = type;
        pendingTrackIndex = track;
        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                        startActivityForResult(settingsIntent, 50);

                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(title, positiveListener, cancelListener);
    }

    /**
     * The same listener serves both buttons, so it tells positive from negative by its which
     * argument; dismissing by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A null uri returns false, so it is never treated as worth a lookup.
     */
    private boolean isNotLastBadHtml(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound and the file at the cache service's path for this
     * name exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Defaults kept until applyToolbarTheme sets them from the theme or the swatch.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * -1 takes the text color from the toolbar theme, if one is set; any other value is used as
     * given. The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape
     * and replaces its color, and the title and time text take the same color.
     */
    private void applyToolbarTheme(int secondaryColor) {
        if (secondaryColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            textColor = secondaryColor;
        }

        tintColor = textColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);

        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);

        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);

        if (text != null) {
            text.setTextColor(textColor);
        }

        text = (TextView) findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(textColor);
        }

        button = (ImageView) findViewById(R.id.stop);

        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts; null or empty text shows nothing.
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

    private Toast toast = null;
    /**
     * Selects the track in the local playlist first, then takes the item from the adapter. With
     * both item and service present it hands the playlist to the service, turns autoplay off and
     * sends play with the index. The cached title view is dropped so syncPlaybackUi sets the new
     * title; if the service is not bound yet it is bound with the same intent.
     */
    private void playTrackAt(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            audioItem = adapter.getItem(track);
        }

        if (!(audioItem == null || audioService == null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", track);
            startService(playIntent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist when present, always stores it under
     * REPEAT_MODE, and toasts only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist, which may be different
     * objects, always stores it under PLAYLIST_MODE, and toasts only when a message is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True when the service holds this screen's playlist, whatever its playback state; callers
     * check playing or paused separately.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Refreshes title, elapsed time and buttons only while the service holds this playlist. The
     * title is set only when no title view is cached, which is why playTrackAt clears that
     * reference. A position of -1 shows "0:00"; while playing, the progress updater is removed and
     * posted again so only one one-second chain runs.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                String timeText;

                if (progress != -1) {
                    timeText = TimeFormatter.format(progress);
                } else {
                    timeText = "0:00";
                }

                setCurrentTimeText(timeText);

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause is visible only while playing and while the service holds this playlist; otherwise
     * play is visible. The two buttons are never shown at the same time.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each timer tick flips the elapsed-time text between visible and invisible, making it blink
     * while paused; the Preparing, Stopped and Playing broadcasts stop it and set the text
     * visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Shows the position each time it runs and posts itself again after 1000 ms while the service
     * is playing, through the seek bar if there is one, else through the time view; the chain ends
     * once playback stops. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Brings cache records into line with the files on disk and with playback, in the background,
     * and returns true when anything changed so onPostExecute redraws the list. The loop checks
     * isCancelled on each track, so cancelling in onStop stops it partway through.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio97570 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean synced = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheReadable = NetworkState.isCachingAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    synced = false;

                    for (int item = 0; item < numTracks && !this.isCancelled(); ++item) {
                        AudioItem playlistItem = activity.playlist.getItem(item);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentTrack = playlistItem.isSameTrack(currentTrack);
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A completed record whose file is missing, or whose cache may not
                                // be read, loses its completed mark. A DOWNLOADED record becomes
                                // completed when its file is readable and falls back to NONE
                                // otherwise.
                                if (cacheItem.completed) {
                                    if (!(cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCompleted(uri, false);
                                        synced = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    synced = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are requested when downloading is allowed. A
                                // PLAYING or STREAMING record that is not the service's current
                                // track of this playlist becomes STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    synced = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    synced = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    synced = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; records that already match their
                    // file are skipped with continue, so synced is set only for records that
                    // changed.
                    int numTracks = activity.playlist.size();
                    synced = false;

                    for (int item = 0; item < numTracks && !this.isCancelled(); ++item) {
                        AudioItem playlistItem = activity.playlist.getItem(item);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    if (cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemCompleted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                synced = true;
                            }
                        }
                    }
                }
            }

            return synced;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only if the task was not cancelled and something changed.
            Boolean synced = (Boolean)result;
            if (!this.isCancelled() && synced && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
