/*
 * Presents a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the play and pause buttons, track title and elapsed time in step with the service's
 * local broadcasts. The playlist is either built straight from resource arrays in onCreate or,
 * when expandable, loaded or expanded by Radio97555_PlaylistManager, which reports back through
 * PlaylistManagerReceiver. Each new playlist then goes to the service through syncServicePlaylist
 * and to the adapter through refreshPlaylistView. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters; the playlist field, the audioService
 * reference and the auto-play flags are shared across these callbacks. Row context menus lead to a
 * track info dialog, sharing, cache downloads and ringtone setting, the last gated by
 * write-settings and storage permissions.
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
 * Serves as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so taps on PlaylistAdapter rows come back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio97555 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Codes 1 to 3 are also used as runtime permission request codes in setRingtoneWithPermission
     * and are matched again in onRequestPermissionsResult; each one maps to a single
     * RingtoneManager type.
     */
    static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 1;
    static final int REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION = 2;
    static final int REQUEST_WRITE_SETTINGS_FOR_ALARM = 3;
    /**
     * Used only for the system write-settings screen; onActivityResult uses it to replay the saved
     * ringtone request code and track index once access has been granted.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids passed to showDialog and removeDialog, and dispatched on in
     * onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /*
    Context groups:
    1 - Ringtone
    2 - Notification Sound
    3 - Alarm Sound
    4 - Share
    6 - Show Track Info
    11 - Queue Item
    12 - Download Item
    13 - Stop Streaming Item
    14 - Play Item
    15 - Stream Item
    16 - Pause Item
    17 - Stop Playing Item
    18 - Remove Local File Item
    19 - Remove Download Item
     */

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy; nearly every
     * playback path checks it for null first, because the binding finishes asynchronously after
     * onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * Saved vertical scroll offset of the track info dialog; it is reset to 0 for each new dialog
     * and restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo or restored from the saved state, written
     * to the bundle in onSaveInstanceState and read by onPrepareDialog, which hides each section
     * whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the progress dialog; it is saved as
     * GettingTrackInfo so that a recreated activity can start the fetch again when the managed
     * dialog comes back.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; it is cleared whenever a result, an error or a cancel arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of a stream whose status request failed with ERROR_REQUEST or ERROR_NOT_STATUS_PAGE;
     * isUnseenUrl then returns false for it, so the dialog opens without fetching again. It
     * persists under the key LastBad7Html.
     */
    volatile String lastCheckedUrl;
    /**
     * True when the resource track list must be expanded by the playlist manager instead of being
     * built in place; this decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; cleared once the first
     * auto-play decision has been made, either on service connection or in refreshPlaylistView.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu shows it as soon as refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item in the options menu; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHandle cacheCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1 and is replaced in onCreate by StationNames.getDefaultId; it is later passed to
     * StationNames.getName to build the fallback share text.
     */
    int themeColor = -1;
    /**
     * A value of -1 means no ringtone request is pending; the pair survives the trip through the
     * permission dialog and the write-settings screen and is reset on every cancel or result.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarTextColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding covers the gap
     * between bindService and that callback; onStart checks both so it never binds twice, and
     * onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks change dialogs on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index taken from the AutoPlayTrack launch extra; -1 means none, and it takes
     * precedence over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;

    /**
     * Builds the service connections, the blink timer and the progress updater as fields, so each
     * one captures this instance and the same connection object can be passed to both bindService
     * and unbindService.
     */
    public Radio97555() {
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service object, so the activity calls
                // AudioService methods directly instead of only sending intents.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                isTimeDisplayEnabled();
                updatePlaybackUi();
                // A service already paused on this playlist makes the time display blink at once,
                // matching what the Paused broadcast would have done.
                if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                if (playlist != null && audioService != null) {
                    // A service that already holds the same playlist keeps its own instance, which
                    // the activity and adapter then adopt, so the current index and state come
                    // from the service; a null or empty service playlist receives ours instead. A
                    // different non-empty playlist in the service is left untouched here.
                    Playlist existingPlaylist = audioService.getPlaylist();
                    if (existingPlaylist != null && existingPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(existingPlaylist)) {
                            playlist = existingPlaylist;
                            // 3 is the same value sent as the PLAYER_TYPE extra in onStart and on
                            // play, so the field and the intents agree.
                            audioService.playerType = 3;
                            // isCacheEnabled always returns false, so the service's auto-play is
                            // switched off here.
                            audioService.setAutoPlay(isCacheEnabled());
                            isCacheEnabled();
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(existingPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                    }
                    isCacheEnabled();
                    // A requested track index wins over plain auto-play. Both flags are cleared
                    // here so a later reconnect does not start playback again. playTrackAt
                    // replaces the service playlist with ours even when the service held a
                    // different one. As in refreshPlaylistView, playback starts only if the service
                    // is stopped, or paused on a different list.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Since && binds tighter than ||, playback may start when the service is
                    // stopped, or when it is paused on a different list. Stopped gives true,
                    // paused on this same list gives false and playing gives false, so a track the
                    // user is already hearing is never restarted.
                    boolean canStart = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                    if (autoPlayTrack >= 0) {
                        if (canStart) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                        return;
                    }
                    if (autoPlayOnStart) {
                        if (canStart) {
                            playTrackAt(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until the next
                // connection or onDestroy.
                serviceBound = false;
            }
        };

        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Sets audio_cache.dat as the active cache and hands Radio97555_cache.dat to
                // mergeAndDeleteCache, so entries stored under this activity's file name end up in
                // the shared cache.
                Radio97555.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio97555.this.cacheBound = true;
                Radio97555.this.cacheService.setActiveCache("audio_cache.dat");
                Radio97555.this.cacheService.mergeAndDeleteCache("Radio97555_cache.dat");
                isCacheEnabled();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio97555.this.cacheBound = false;
                // Drops the cache callback together with the connection, so nothing keeps reaching
                // the service after the link is lost.
                cacheCallback = null;
                isCacheEnabled();
            }
        };

        // Each tick sets the time view to the visibility held in blinkOn and then flips it; the
        // first tick after the timer starts hides the view because blinkOn starts false.
        // stopBlinking makes the view visible again.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio97555.this.currentTimeView != null) {
                    if (blinkOn) {
                        Radio97555.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Radio97555.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });

        // Shows the service position once and reposts itself every 1000 ms only while the service
        // reports playing, so a pause or stop ends the loop without any explicit removal. A
        // position of -1 shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (Radio97555.this.seekBar != null) {
                        int currentPosition = audioService.getPosition();
                        if (currentPosition != -1) {
                            Radio97555.this.seekBar.setProgress(currentPosition);
                            setTimeText(TimeFormatter.format(currentPosition));
                        } else {
                            Radio97555.this.seekBar.setProgress(currentPosition);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            Radio97555.this.seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    }
                    // With no seek bar, only the time text is updated, and the repost goes through
                    // currentTimeView instead, so onStop's removeCallbacks on that view stops it.
                    isTimeDisplayEnabled();
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Radio97555.this.currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Fixed feature switches: time display and now-playing text always return true, while the
     * cache and seek switches always return false.
     */
    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static boolean isSeekEnabled() {
        return false;
    }

    /**
     * Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)". A shareable
     * URL is appended after a space. With no title the URL alone is used. A non-empty text is
     * wrapped in the listening_to string; an item with neither title nor URL gives an empty one.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean useArtist = item.artist != null && item.artist.length() > 0;
                boolean useAlbum = item.album != null && item.album.length() > 0;
                boolean useYear = item.year != null && item.year.length() > 0;
                boolean useTrackInfo = useArtist || useAlbum || useYear;
                trackInfo = item.title;
                if (useTrackInfo) {
                    trackInfo += " (";
                    if (useArtist) {
                        trackInfo += item.artist;
                        // Artist comes first, then album and year joined with commas; without an
                        // artist, title "T", album "B" and year "Y" give "T (B, Y)", and year
                        // alone gives "T (Y)".
                        if (useAlbum) { trackInfo += ", " + item.album; }
                        if (useYear) { trackInfo += ", " + item.year; }
                    } else if (useAlbum) {
                        trackInfo += item.album;
                        if (useYear) { trackInfo += ", " + item.year; }
                    } else if (useYear) { trackInfo += item.year; }
                    trackInfo += ")";
                }
                if (item.hasShareableUri()) {
                    if (trackInfo.length() > 0){ trackInfo += " "; }
                    trackInfo += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackInfo = item.uri;
            }
        }

        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Fills the dialog fields from a stream status result. A song title "Now" on an item titled
     * "Station" gives "Station", two line separators, then "Now". A non-zero status selects the
     * online string, followed by lines for current/unique listeners, peak, maximum and bitrate. A
     * null info or the TrackInfo2.empty() object (compared by identity) leaves only the item
     * title. Artist, album and year are always cleared, so those dialog sections stay hidden for
     * streams.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;

            String listenStatus;
            if (info.status != 0) {
                listenStatus = getString(R.string.metadata_status_online);
            } else {
                listenStatus = getString(R.string.metadata_status_offline);
            }

            trackInfoShoutcast = listenStatus + sep +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Needs a bound cache service to resolve the stored file name to a path; a null or empty name,
     * or an unbound service, counts as no file.
     */
    private boolean hasLocalFile(String localFile) {
        return cacheService != null && localFile != null && localFile.length() > 0
                && new File(cacheService.getItemPath(localFile)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service is not already holding the activity's current instance, the
                // current track has to be carried over into the new list; a service playing an
                // unrelated list returns early and keeps that list.
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only if the item at that index is still the
                    // service's current item; otherwise the item is looked up in the new list by
                    // identity, then by URI. Example: index 4 names a different item, and the
                    // current item sits at 2 in the new list, so 2 is chosen.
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
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live playback state onto the new list before handing it over, so rows
                // and saved state show the real state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The timer may stop in its hidden phase, so the time view is made visible explicitly.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks the seek bar up lazily because onStop clears the cached reference.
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

    /**
     * Translates service broadcasts into UI changes; every broadcast is ignored while the service
     * plays a list other than this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) { return; }

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown state name, so the service must
                // always send a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, unless it currently shows the no_track
                        // text, which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekEnabled();
                        isTimeDisplayEnabled();
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so the per-row playing and paused
                // indicators follow the service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) { a.notifyDataSetChanged(); }
            } else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    isTimeDisplayEnabled();
                    int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String message = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, a real
                // title is replaced by an empty one unless the current status is no_track,
                // matching the Stopped case above.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }
                setTrackTitle(message);
            } else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; an intent without the extra changes
                // nothing.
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
            isCacheEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's load, expand, save and error broadcasts, replacing the
     * activity's playlist and handing it to the service and the list view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.Radio97555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service's
                // list with the old playlist; it is true when the service has no list or is on the
                // same one.
                boolean playAfterRefresh = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat mode comes from REPEAT_MODE in preferences, OFF when none is stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The stored shuffle and repeat modes override the modes read from the file, so
                // user choices survive a reload.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio97555_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the freshly loaded playlist back through the manager;
                    // savePlaylistFile also makes it the manager's current playlist.
                    savePlaylistFile();
                    if (playAfterRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if ("com.galravik.unitedkingdomradio.Radio97555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays; the
                // expansion answers later with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.galravik.unitedkingdomradio.Radio97555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playAfterRefresh = (audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio97555_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playAfterRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // The refresh spinner stops after every expansion reply, including one that has no
                // playlist.
                hideRefreshAction();
            } else if ("com.galravik.unitedkingdomradio.Radio97555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.Radio97555.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws on an unknown status name; only ERROR_EXPANDING has an
                    // effect, which is to stop the spinner.
                    PlaylistStatus error = PlaylistStatus.valueOf(statusName);
                    switch (error) {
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
     * Reconciles the cache service's per-item flags with local files, network policy and the
     * service's current track on a background thread; it returns a Boolean telling onPostExecute
     * whether rows need redrawing. The owner field must be set before execute, and the task reads
     * owner.playlist, owner.cacheService and owner.audioService directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97555 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist list = owner.playlist;
            boolean updated = false;

            if (list != null && owner.cacheService != null) {
                // When caching is not allowed, every completed item loses its completed flag; when
                // downloading is allowed, queued items are sent to requestDownload.
                boolean unmetered = NetworkState.isCachingAllowed();
                boolean updateQueue = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // The service's current item is compared only when the service plays this
                    // list; otherwise AudioItem.empty() is used, and the currentItemActive check
                    // keeps it from marking any row.
                    boolean currentItemActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = currentItemActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem pi = owner.playlist.getItem(i);
                        if (pi != null) {
                            String key = pi.uri;
                            boolean matchesCurrentTrack = pi.isSameTrack(currentItem);
                            if (owner.cacheService.isItemAvailable(key)) {
                                CacheItem ci = owner.cacheService.getItem(key);
                                // A completed item stays completed only if caching is allowed and
                                // its file exists. A DOWNLOADED but not completed item becomes
                                // completed under the same condition, or else falls back to NONE.
                                if (ci.completed) {
                                    if (!(unmetered && owner.hasLocalFile(ci.fileName))) {
                                        owner.cacheService.setItemCompleted(key, false);
                                        updated = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (unmetered && owner.hasLocalFile(ci.fileName)) {
                                        owner.cacheService.setItemCompleted(key, true);
                                    } else {
                                        owner.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // Reads the state from the entry fetched before the updates above,
                                // so a state just changed to NONE in this pass is not seen here.
                                CacheItem.CacheState state = ci.state;
                                if (updateQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (pi.isDownloadable() && !pi.type.isLiveStream()) {
                                        owner.cacheService.requestDownload(pi.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentItemActive || !matchesCurrentTrack)) {
                                    owner.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's row mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when the service is stopped the
                            // row is skipped and keeps its mark.
                            if (currentItemActive && matchesCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setItemState(key, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the completion flags are reconciled, using the same
                    // rules as above.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem pi = owner.playlist.getItem(i);
                        if (pi != null) {
                            String key = pi.uri;
                            if (owner.cacheService.isItemAvailable(key)) {
                                CacheItem ci = owner.cacheService.getItem(key);
                                if (ci.completed) {
                                    if (unmetered && owner.hasLocalFile(ci.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemCompleted(key, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (unmetered && owner.hasLocalFile(ci.fileName)) {
                                        owner.cacheService.setItemCompleted(key, true);
                                    } else {
                                        owner.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object o) {
            Boolean updated = (Boolean) o;
            // A cancelled task or a pass with no changes leaves the list as it is.
            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter a = owner.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The time view is found lazily, and a layout without it silently skips the update.
     */
    private void setTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * statusText is stored even when the view is missing, because it is saved in the instance
     * state and compared against no_track by the receiver.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, since the two may be
     * separate objects, and stores it under PLAYLIST_MODE, which getPlaylistMode reads first. Menu
     * callers pass null to get no toast.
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
     * Unlike shuffle, the service side is changed through setRepeatMode, not by writing its
     * playlist field; the value is stored under REPEAT_MODE for getRepeatMode and the playlist
     * receiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) { audioService.setRepeatMode(mode); }
        if (playlist != null) { playlist.repeatMode = mode; }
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
     * The runtime write-settings check exists only from API 23; older releases report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony manager counts as having phone service, so only a device that reports
     * PHONE_TYPE_NONE blocks ringtone entries.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the request before showing the dialog, because the answer arrives later in
     * onActivityResult. Negative, other buttons and cancel all reset both pending values to -1.
     */
    private void requestWriteSettings(int code, int trackIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system screen open this app's
                                // write-settings switch directly.
                                Uri packUri = Uri.parse("package:com.galravik.unitedkingdomradio");
                                intent.setData(packUri);
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel the operation.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the operation.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The playlist manager receives the JSON file name and a maximum age; onCreate passes 0 while
     * track info is showing or pending and 86400000 ms otherwise, and onRestart always passes
     * 86400000 ms. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.galravik.unitedkingdomradio.Radio97555.PlaylistManager.action.LOAD",
                null,
                this,
                Radio97555_PlaylistManager.class);
        loadIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97555_playlist.json");
        loadIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Called from info task callbacks. The pending task and item are cleared at once, and the
     * dialog swap is posted to the UI thread: the progress dialog is removed, the fields are
     * filled, and the scroll offset restarts at 0.
     */
    void showTrackInfo(
                final AudioItem item,
                final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isUnseenUrl(item.uri);
                }
            });
        }
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: res = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: res = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: res = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(res);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, a non-live
     * track, and phone service for the ringtone type only. Each failure shows its own long toast.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type, and
     * reports back through the RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem newItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (newItem != null) {
                    if (newItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent startIntent = new Intent(this, SetRingtoneService.class);
                        startIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", newItem);
                        startIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        startIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(startIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Has three outcomes: show the rationale dialog and ask for storage permission from its OK
     * button, ask directly, or, when the permission is already held, set the sound at once and
     * clear the pending values. In the first two cases onRequestPermissionsResult finishes the job
     * with the stored track index.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio97555.this,
                                                new String[]{ permission },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel the operation
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel the operation
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ permission },
                        requestCode);
            }
        } else { // Permission has already been granted
            // Example: a notification request for row 5 arrives with code 2 and index 5, and calls
            // setAsRingtone(5, TYPE_NOTIFICATION).
            switch (requestCode) {
                case REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_SETTINGS_FOR_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * After the write-settings screen closes, access is checked again. If granted and a request is
     * pending, it re-enters setRingtoneWithPermission, which may still need to ask for storage
     * permission. Example: alarm on row 3 saved as code 3 and index 3 gives
     * setRingtoneWithPermission(3, 3).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // User may have rejected request permission.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one click callback, which tells them apart by the which argument; back or
     * an outside tap goes to the cancel callback.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    /**
     * Reuses a single toast, so quick toggles of shuffle or repeat replace the text instead of
     * queuing separate toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // If a toast is already showing, change the text of the existing toast.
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
     * Play and pause swap visibility; a service playing another list always shows play, because
     * isPlayingPlaylist is checked as well.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Show the pause button only while the service is playing this list
        boolean showPause = isPlaying && isPlayingPlaylist();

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
     * Null counts as seen, so no status request is made without a URL.
     */
    private boolean isUnseenUrl(String url) {
        return (url != null && !url.equals(lastCheckedUrl));
    }

    /**
     * A color of -1 asks for the toolbar theme's text color; otherwise the given color is used.
     * The tint becomes the theme's accent color with the text color as its fallback, and the text
     * color is applied to the icons with SRC_IN and to both text views.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            toolbarTextColor = color;
        }

        tintColor = toolbarTextColor;

        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarTextColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(
                    toolbarTextColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(
                    toolbarTextColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView theTitle = (TextView) findViewById(R.id.track_title);
        if (theTitle != null) {
            theTitle.setTextColor(toolbarTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(
                    toolbarTextColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The save intent carries only the file name, while the playlist itself is handed over through
     * setCurrentPlaylist just before the service is started.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.galravik.unitedkingdomradio.Radio97555.PlaylistManager.action.SAVE",
                null,
                this,
                Radio97555_PlaylistManager.class);
        saveIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97555_playlist.json");
        Radio97555_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays inside the manager service. The expander set
     * as current holds only the configuration (path, modes, owner), and the arrays travel as
     * resource ids. SAVE_AFTER_EXPANDING makes the result go back to the JSON file, and the
     * spinner runs until the PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.galravik.unitedkingdomradio.Radio97555.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio97555_PlaylistManager.class);

        // Set up the current playlist configuration
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97555/radio_playlist_468639_504518_97555";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio97555_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97555_track_files);
        expandIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97555_track_titles);
        expandIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97555_track_descriptions);
        expandIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97555_track_types);
        expandIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97555_playlist.json");
        expandIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * A stored PLAYLIST_MODE wins; otherwise the current playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Unlike shuffle, there is no fallback to the playlist or the service: no stored value means
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
     * position. With a bound service it applies the same start rule as onServiceConnected: a
     * requested track index first, otherwise track 0 if auto-play on start is set.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio97555);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
            if (a != null) { a.setPlaylist(playlist); }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending, autoPlayOnStart keeps its value for a later call.
                return;
            }
            // Reached after either branch, so a track index request also cancels the plain
            // auto-play.
            autoPlayOnStart = false;
        }
    }

    /**
     * Uses the activity's private preferences, not the shared file from getPrefs; with nothing
     * stored it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's state name and current index.
     */
    private void savePlaylistState() {
        // Save the last list index, if any
        if (layoutManager == null) { return; }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putInt("listIndex", listIndex);
                if (playlist != null) {
                    e.putString("playerState", playlist.playbackState.name());
                    e.putInt("currentTrack", playlist.getCurrentIndex());
                }
                e.commit();
            }
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist, as judged by isSamePlaylist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Syncs the controls from the service, but only while it plays this list. The title is
     * rewritten only when trackTitleView is null, which is why playTrackAt and onStop clear it.
     * The updater is removed before being posted, so at most one copy runs.
     */
    void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The menu item may not exist yet, so the request is remembered and onCreateOptionsMenu shows
     * it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Inflates the controls, restores the saved fields, reads the launch extras, then either
     * starts a playlist load or builds the playlist in place. Auto-play is decided later, once
     * both the playlist and the service are ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97555_activity_title);

        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep their own layout id.
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // improve performance if the contents of the list don't change its size
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) { themeColor = StationNames.getDefaultId(this); }

        boolean trackInfoRequested;
        // A pending fetch counts as a track info request even if the dialog flag was false, so the
        // playlist load uses a maximum age of 0.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastCheckedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            if (statusText != null) { setTrackTitle(statusText); }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        boolean fromNotification = false;
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // AutoPlayTrack is honoured only on a fresh launch, so recreating the activity after
            // rotation does not replay it.
            autoPlayTrack = savedInstanceState == null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }

        if (savedInstanceState == null && !fromNotification) {
            autoPlayOnStart = true;
        } else {
            autoPlayOnStart = false;
        }
        // While the manager is loading or expanding, no new request is made and its broadcast
        // delivers the playlist; otherwise an expandable list is loaded from its file, and a fixed
        // one is built synchronously from the resource arrays.
        if (!Radio97555_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97555_track_types,
                    R.array.Radio97555_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch sends 86400000 ms; a rotation with the track info dialog
                // open sends 0.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoRequested ? 86400000L
                        : 0L);
            } else {
                // Set up the current playlist configuration
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97555/radio_playlist_468639_504518_97555";
                Playlist.PlaylistExpander filled = expander.addTracks(this,
                        R.array.Radio97555_track_files,
                        R.array.Radio97555_track_titles,
                        R.array.Radio97555_track_descriptions,
                        R.array.Radio97555_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is recomputed so the
            // refresh item appears; the spinner is shown only during expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97555_track_types,
                        R.array.Radio97555_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio97555_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adHolder);

        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
        // Starts with the toolbar theme's default color; onToolbarSwatchReady repaints once the
        // swatch is known.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs are created once per id and then prepared before each show. trackInfoView is
     * kept so that onPrepareDialog and onSaveInstanceState can reach its views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog p = new ProgressDialog(this);
                dialog = p;
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog so it is rebuilt next time; with no task running, nothing
                        // changes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text only when its string is non-empty. Stream info leaves artist, album
            // and year empty, so those sections are hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView nameView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (nameView != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    nameView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistView != null) { artistView.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumView != null) { albumView.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearView != null) { yearView.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastView != null) { shoutcastView.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once the view has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling waits for a post because the scroll view has no height
                            // before layout; the offset is only restored when a description is
                            // shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionView != null) { descriptionView.setVisibility(View.GONE); }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch for pendingItem. Live streams get a
            // status request unless their URL already failed, in which case the dialog opens at
            // once with empty info. Assets and other files get a tag reader, and a missing item
            // just removes the dialog.
            final AudioItem anItem = pendingItem;
            if (anItem != null) {
                if (anItem.type.isLiveStream()) {
                    if (isUnseenUrl(anItem.uri)) {
                        pendingItem = anItem;
                        StreamInfoTask.ResolveListener callback = new StreamInfoTask.ResolveListener() {
                            @Override
                            public void onResolved(TrackInfo2 trackInfo) {
                                showTrackInfo(anItem, trackInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A failing URL (codes -1 and -3) is not fetched again; the
                                // error toast replaces the progress dialog.
                                if (code == StreamInfoTask.ERROR_REQUEST || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) lastCheckedUrl = url;
                                pendingTask = null;
                                pendingItem = null;
                                // Shows a toast through the helper task after a failed status
                                // request.
                                new Radio97555ToastTask(Radio97555.this).run();
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{anItem.uri});
                        return;
                    }
                    showTrackInfo(anItem, TrackInfo2.empty());
                    return;
                }
                pendingItem = anItem;
                // The tags (title, artist, album, year) fill the dialog.
                TrackInfoCallback callback = new Radio97555TrackInfoCallback(this, anItem);
                if (anItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;
                    try {
                        String fileName;
                        // Assets are opened relative to the playlist folder when one is set.
                        // Example: folder "a" and uri "b.mp3" give "a/b.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + anItem.uri;
                        } else {
                            fileName = anItem.uri;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask fileTask = new FileInfoTask(callback);
                pendingTask = fileTask;
                fileTask.execute(new String[]{anItem.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is closed
            // on the next loop pass.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the toolbar with its icon when shareVisible is set, and removed
        // otherwise.
        if (shareVisible) {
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

        // refreshMenuItem is cached only when a refresh action is wanted; when the menu is built
        // after an expansion has started, the pending spinner starts here.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // Repeat items count as handled only when a playlist exists; the shuffle items change the
        // mode but stay unhandled, so the base class also sees them.
        switch (item.getItemId()) {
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before expanding, so restoreListPosition returns to
                // the same row once the new list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(),
                            null,
                            Radio97555.this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
            {
                // Share text comes from the service's current track (now-playing text plus a
                // shareable URI), else from the playlist's selected item through
                // buildNowPlayingText, else from the station name. A now-playing text equal to
                // no_track is left out.
                String shareMessage = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String shareTitle = audioService.getNowPlayingText();
                    if (shareTitle != null && shareTitle.length() > 0
                            && !shareTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, shareTitle);
                    }
                    AudioItem pti = audioService.getCurrentItem();
                    if (pti != null && pti.hasShareableUri()) {
                        if (shareMessage.length() > 0) { shareMessage += " "; }
                        shareMessage += pti.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }

                Intent it = new Intent(Intent.ACTION_SEND);
                it.setType("text/plain");
                it.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(it);
            }
            handled = true;
            break;
            default:
                break;
        }
        return (handled) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the banner into the same container used in onCreate once the base class signals
        // a delayed load.
        LinearLayout adHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adHolder);
    }

    /**
     * Cancels any info fetch and the blink timer, and drops the service reference; the unbinding
     * itself already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinkTimer != null) { blinkTimer.stop(); }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) { return; }

        int viewId = view.getId();

        // Play always hands this playlist to the service first and sends the playlist's current
        // index, or 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        Radio97555.this,
                        audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service only while it plays this list; otherwise only
            // the local selection moves and the rows are redrawn.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) { a.notifyDataSetChanged(); }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) { a.notifyDataSetChanged(); }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The toggle reads the stored mode through getPlaylistMode, so it follows the saved
            // preference even when no playlist is loaded.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting from
            // OFF when there is no playlist.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    // Called whenever an item in the RecyclerView is selected
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) { return; }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Selects the index in the playlist, then starts the service with that track index when the
     * adapter has an item there and the service is known. Auto-play is switched off so only this
     * track starts. trackTitleView is cleared so that updatePlaybackUi rewrites the title. If not
     * bound yet, the play intent is also used to bind.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (a != null) ? a.getItem(trackIndex) : null;

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Radio97555.this,
                    audioService.getClass());
            intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Refresh track info when set
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    // Called when an item in the RecyclerView is selected and the context menu is requested
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row, so it goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // Ringtone
                if (!ringtoneAllowed) { break; }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(REQUEST_WRITE_SETTINGS_FOR_RINGTONE,
                            position);
                } else {
                    requestWriteSettings(REQUEST_WRITE_SETTINGS_FOR_RINGTONE,
                            position);
                }
                break;
            case 2: // Notification Sound
                if (!notificationAllowed) { break; }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION,
                            position);
                } else {
                    requestWriteSettings(REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION,
                            position);
                }
                break;
            case 3: // Alarm Sound
                if (!alarmAllowed) { break; }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(REQUEST_WRITE_SETTINGS_FOR_ALARM,
                            position);
                } else {
                    requestWriteSettings(REQUEST_WRITE_SETTINGS_FOR_ALARM,
                            position);
                }
                break;
            case 4: // Share
            {
                if (!shareAllowed) { break; }
                Intent it = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        String text = buildNowPlayingText(trackItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    StationNames.getName(this, themeColor));
                        }
                        it = new Intent(Intent.ACTION_SEND);
                        it.setType("text/plain");
                        it.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (it != null) {
                    startActivity(it);
                }
                break;
            }
            case 6: // Show track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        pendingItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11: // Download queue item
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // Two separate request codes from IdGenerator keep the load and play
                        // PendingIntents from matching an existing PendingIntent and replacing its
                        // extras.
                        int pendingIntentId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = cacheItem.title;
                        // Plays this item once its download has finished.
                        Intent autoPlayIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY",
                                null,
                                Radio97555.this,
                                AudioService.class);
                        autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97555_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio97555_PlaylistManager.createLoadIntent(Radio97555.this, "Radio97555_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(Radio97555.this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent pendingPlayIntent = PendingIntent.getService(Radio97555.this, pendingIntentId, autoPlayIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download request goes out as a DOWNLOAD intent with AUTOPLAY set and
                            // the PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.downloadItem(cacheItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent queueItem = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                queueItem.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", cacheItem.uri);
                                queueItem.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                queueItem.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(queueItem);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download item
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // A plain download without auto-play uses the same direct or intent path
                        // as the queued download above.
                        if (cacheService != null) {
                            cacheService.requestDownload(cacheItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", cacheItem.uri);
                            downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // Stop streaming item
                if (playlist == null || cacheService == null) { break; }
                AudioItem streamItem = playlist.getItem(position);
                if (streamItem != null) {
                    cacheService.cancelDownload(streamItem.uri);
                }
                break;
            case 14:
            case 15: // Play/Stream item
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause playing playlist item
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            Radio97555.this,
                            audioService.getClass()));
                }
                break;
            case 17: // Stop playing playlist item
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(),
                            null,
                            Radio97555.this,
                            audioService.getClass()));
                }
                break;
            case 18: // Remove this local file item
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    // For the current track, playback is reset before the cached progress is
                    // cleared to 0; for any other row only the progress is cleared, and that needs
                    // the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) { a.notifyDataSetChanged(); }
                    }
                }
                break;
            case 19: // Remove download item
                if (playlist == null) {
                    break;
                }
                AudioItem removeItem = playlist.getItem(position);
                if (removeItem != null) {
                    // A bound cache service deletes the entry directly; otherwise a DELETE intent
                    // asks the service to do it.
                    if (cacheService != null) {
                        cacheService.deleteItem(removeItem.uri);
                    } else {
                        Intent removeItemIntent = new Intent(
                                "com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        removeItemIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", removeItem.uri);
                        startService(removeItemIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The bind intent carries the START action and PLAYER_TYPE 3; serviceBinding is set first
        // so a second onStart before the connection arrives does not bind again.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // bindService() will launch the service if it doesn't already exist.
            serviceBinding = true;
            Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when their field is null; onStop unregisters them and
        // clears the fields, so each start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97555.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.galravik.unitedkingdomradio.Radio97555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.galravik.unitedkingdomradio.Radio97555.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.galravik.unitedkingdomradio.Radio97555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.galravik.unitedkingdomradio.Radio97555.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
        // Updates the controls straight away when audioService still refers to a service from an
        // earlier connection; otherwise the connection callback does it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved when the manager is neither saving nor expanding, so a
        // save never overlaps one already running.
        if (playlistExpandable
                && !Radio97555_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds when a bind was requested even if it has not connected yet, because the
        // connection stays registered until unbindService.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress updates stop here; onStart starts them again.
        if (seekBar != null) { seekBar.removeCallbacks(progressUpdater); }
        if (currentTimeView != null) { currentTimeView.removeCallbacks(progressUpdater); }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item and the last failed URL are saved so a recreated activity can repeat or
        // skip the fetch.
        if (pendingItem != null) { outState.putParcelable("GettingTrackInfo", pendingItem); }

        outState.putString("LastBad7Html", lastCheckedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise the last
        // stored value is written back.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause, so restoreListPosition has a current value
        // after a reload or expansion.
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets it
        // to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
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
    protected void onRestart() {
        super.onRestart();
        // On return to the activity, an expanded status triggers another expansion and a saved
        // status triggers a reload with a maximum age of 86400000 ms; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97555_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls panel unchanged, and a text color of -1 makes
        // applyThemeColor fall back to the theme color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (musicPanel != null) {
                musicPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor); // Handles text color
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result array, as from an interrupted request, counts as denied. The sound is
        // set only on a grant, using the stored track index, and both pending values are cleared
        // in every case.
        boolean permission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
                if (permission) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION:
                if (permission) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_SETTINGS_FOR_ALARM:
                if (permission) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Always returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97555_activity_title);
    }
}
