/*
 * Shows a list of radio stations with a play, pause and stop bar, and drives a separately running
 * audio service through start intents and a bound connection. onStart binds that service and
 * registers three local broadcast receivers, and onStop undoes all of this. When the service
 * connects, the activity either adopts the service's matching playlist or hands its own over, and
 * it may start playback once. Loading, expanding and saving the playlist go to a playlist manager
 * service; its broadcasts replace the playlist field, sync it into the audio service and refresh
 * the list adapter. The row context menu adds track info (a progress dialog, an async lookup, then
 * an info dialog), ringtone setting behind write-settings and storage permission steps, and
 * sharing; shuffle and repeat modes are kept in shared preferences.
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
import android.os.Message;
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
 * Serves as click listener for the control buttons and as item-click and context-menu listener for
 * the list rows, so every user action on the controls or rows ends up in a method of this class.
 */
public class Radio97551 extends AndromoActivity implements View.OnClickListener,
                                                         PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The playlist the list shows. It is replaced by the service's own object when both describe
     * the same playlist, and by the playlist manager's result on load or expand broadcasts, so
     * other references to the old object go stale.
     */
    private Playlist playlist;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop;
     * a null field means the receiver is not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; dialog
     * changes from task callbacks are posted here.
     */
    private final Handler handler = new Handler();
    private static boolean enabled = true;
    /**
     * Each tick flips the time label between visible and invisible, so while started the label
     * blinks; blinkVisible holds the phase for the next tick. Started when this playlist is
     * paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. Read only on a
     * fresh create and reset to -1 once used, so a restore never replays it.
     */
    private int autoPlayTrack = -1;
    /**
     * Polls the service position about once a second. It reposts itself only while the service
     * reports playing, so pausing or stopping ends the loop on its own; a position of -1 is shown
     * as "0:00".
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // With no service bound the runnable does nothing and is not reposted.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Posted on the seek bar when one exists, otherwise on the time label;
                    // syncPlaybackUi removes pending copies before posting, which keeps a single
                    // loop alive.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) setCurrentTimeText(TimeFormatter.format(pos));
                    else setCurrentTimeText("0:00");

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; together with
     * serviceStarting it keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;

    private int displayRotation = -1;
    /**
     * Station name resource id, -1 until onCreate asks StationNames for the default; used when
     * share text has nothing else to say.
     */
    int appNameResId = -1;
    /**
     * Last text written to the title label, kept even when the label is not found, so it survives
     * in the saved state and can be compared with the no_track placeholder.
     */
    private String statusText;
    /**
     * Ringtone kind awaiting a permission (1 ringtone, 2 notification, 3 alarm), paired with the
     * playlist position below; both are -1 when nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionExtra = -1;

    /**
     * Contents of the track info dialog (id 2). They are filled before showDialog(2) and written
     * to and read from the saved instance state, so the dialog can be rebuilt after a restart.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be visible; OK and cancel clear it, and onCreate uses
     * it to decide the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog(3)
     * reads it, and a non-null value is saved so the lookup restarts after a restart.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask currentTask;
    /**
     * Address of the last stream whose status lookup failed with a non-status-page or request
     * error; differsFromLastHtml compares against it so that address is not queried again. Marked
     * volatile because it is written from a task callback.
     */
    volatile String lastFailedHtml;
    /**
     * Root view of the info dialog, inflated in onCreateDialog(2) and searched in onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description, saved and reapplied after layout.
     */
    int trackInfoScrollY;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu shows the spinner then.
     */
    private boolean progressWhenReady = false;
    /**
     * Whether the refresh menu entry is kept; otherwise onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Background for the controls bar, taken from the toolbar swatch when one is given.
     */
    private int toolbarColor;

    /**
     * ARGB tint for control icons and texts: alpha 0xDF (223 of 255) over white, used until a
     * swatch or theme colour replaces it.
     */
    private int toolbarTint = 0xDFFFFFFF;

    /**
     * Accent variant of the tint, derived from the toolbar theme in applyToolbarColor.
     */
    private int toolbarTintAlt = 0xDFFFFFFF;

    /**
     * Feature switches for the row context menu; the ringtone entry also needs a phone radio
     * (hasTelephony).
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationSoundEnabled = false;

    private boolean alarmSoundEnabled = false;

    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareMenuVisible = true;

    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Views looked up lazily by id; seekBar and trackTitleView are cleared in onStop so the next
     * lookup finds the current view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Connection to the audio service; it is bound in onStart and, if not yet bound, in playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; get() may yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons first, while the playlist is still the one this
            // activity built.
            syncPlaybackUi();

            // A paused service on this playlist makes the time label blink, as the broadcast
            // receiver would.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like none, so the activity's playlist is
                // handed over in the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist: the activity switches to the service's object so index and
                    // playback state are shared; a different non-empty playlist in the service is
                    // left alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // adopt the service's copy so both share the same state
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Checked again after the hand-over above; it is false when the service keeps a
                // different station list.
                boolean sameStream = playlist.isSamePlaylist(audioService.getPlaylist());

                // A launch-intent track wins over autoPlayOnStart and ends the method early.
                // Playback starts only when the service is stopped, or paused on another playlist;
                // e.g. AutoPlayTrack=2 with a stopped service plays row 2, while a service playing
                // something else is not interrupted.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !sameStream)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }

                // Fresh launch without a requested track: starts row 0 under the same
                // stopped-or-paused-elsewhere rule, then clears the flag so reconnects do not
                // start it again.
                if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !sameStream)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Once connected, menu actions call it directly instead of
     * sending intents to AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file first, then passes this activity's own cache file name
            // to mergeAndDeleteCache.
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97551_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };

    private CacheHandle cacheServiceRef;

    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private boolean cacheBound;
    private boolean blinkVisible = false;
    /**
     * True while a bind has been requested but not yet reported connected; onStop unbinds in that
     * state as well.
     */
    private boolean serviceStarting = false;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MetadataLoadTask metadataTask;
    /**
     * Null until cacheConnection connects; download, delete and progress actions fall back to
     * intents or skip work while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * True only for a fresh create not launched from a notification; consumed by the first
     * autoplay check that finds a bound service and a playlist.
     */
    private boolean autoPlayOnStart;

    /**
     * Whether the playlist comes from the playlist manager (load, expand, save) rather than being
     * built directly from array resources in onCreate.
     */
    private boolean playlistExpandable;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97551_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the "listening to" text for sharing. For example, title "Song", artist "A" and year
     * "1999" give "Song (A, 1999)". Without a title, the url is used. With neither, the result is
     * empty.
     */
    private String describeItem(AudioItem item) {
        String title = "";

        if (item != null) {
            // The tag part is built only when there is a title; without one the method falls back
            // to the bare address.
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                title = item.title;

                // Tags missing in the middle are skipped without extra commas, e.g. album "B" and
                // year "2000" with no artist give "Song (B, 2000)", and year alone gives "Song
                // (2000)".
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
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // A shareable address is appended after one space, e.g. "Song (A)" becomes "Song
                // (A) " followed by the address.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // An empty result stays empty rather than being wrapped, so callers can substitute the
        // station name.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id; play, pause and stop need a bound service and do
     * nothing without one.
     */
    @Override
    public void onClick(View view) {
        final Intent serviceIntent;
        Playlist playlist;

        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service is given this activity's playlist before play, so play always
                    // targets this list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;

                    serviceIntent = new Intent(this.audioService.getPlayAction(), null,
                                               this, audioService.getClass());

                    // Starts from the playlist's selected row, or row 0 when there is no playlist.
                    int startTrackIndex = 0;
                    if (this.playlist != null) {
                        startTrackIndex = this.playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", startTrackIndex);
                    serviceIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);

                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getPauseAction(),
                                               null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getStopAction(),
                                               null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist, previous goes to the service; otherwise
                // only the local selection moves and the rows are redrawn, without starting audio.
                if (isPlayingThisPlaylist()) {
                    serviceIntent =
                        new Intent(this.audioService.getPrevAction(),
                                   null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if ((playlist = this.playlist) != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: service next when it owns this playlist, else a MANUAL
                // advance of the local selection.
                if (isPlayingThisPlaylist()) {
                    serviceIntent =
                        new Intent(this.audioService.getNextAction(),
                                   null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if ((playlist = this.playlist) != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each
                // with a toast naming the new state.
                if (getPlaylistMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                }
                else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Without a playlist the mode counts as
                // OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode m = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (m) {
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
    public void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position < 0) return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id is the row position;
     * onContextItemSelected reads both back. Rows outside the playlist get no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);

            // A null item still gets the ringtone, sound and share entries, but no track info
            // entry and a generic header.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs a phone radio; notification and alarm sounds only need their
            // switches.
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
     * The item id holds the row position and the group id chooses the action; -1 and unknown
     * groups go to the base class, every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();

        if (position != -1) {
            boolean invalidate = false;
            Intent serviceIntent;

            switch (menuItem.getGroupId()) {
            // Download then play: builds a PendingIntent that later starts playback of this row,
            // and gives it to the cache service to fire after the download. Non-downloadable items
            // and live streams are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Separate request codes keep this PendingIntent and the nested load one
                        // distinct, since PendingIntents whose Intents differ only in extras are
                        // otherwise treated as the same.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio97551_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                        }
                        // The nested PendingIntent lets the player reload the saved playlist file
                        // through the playlist manager before playing.
                        Intent loadIntent = Radio97551_PlaylistManager.createLoadIntent(this, "Radio97551_playlist.json");
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (pendingIntent != null) {
                            // A connected cache service gets the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent =
                                    new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                               null, getApplicationContext(),
                                               AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
                                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: same checks as above, AUTOPLAY false and no PendingIntent.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(item.uri);
                        }
                        else {
                            Intent downloadIntent =
                                new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                           null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancel needs a connected cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause is sent only when the row is the current track of the playlist the service
            // holds; other rows do nothing.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(this.audioService.getPauseAction(),
                                               null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // Stop follows the same current-row rule as pause.
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(this.audioService.getStopAction(),
                                               null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // Resets the stored progress of the row. For the row the service is on, playback is
            // also reset and the rows are always redrawn; for other rows, only when the cache
            // service is connected.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean wasPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                          playlist.isCurrentIndex(position));

                    if (wasPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        invalidate = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            invalidate = true;
                        }
                    }

                    if (invalidate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Delete goes to the connected cache service or, failing that, a DELETE intent to
            // AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                        }
                        else {
                            Intent downloadIntent =
                                new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                                           null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Groups 1, 2 and 3 share one flow: with write-settings access go straight to the
            // storage permission step, otherwise ask for that access first, remembering kind and
            // row.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Shares the row's description, or the station name when describeItem returns an empty
            // string; a missing playlist or item shows an error toast and nothing is sent.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;

                    AudioItem item = null;
                    if (this.playlist != null) {
                        item = this.playlist.getItem(position);
                        if (item != null) {
                            String text = describeItem(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                                 StationNames.getName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Remembers the row's item and shows the progress dialog; onPrepareDialog(3) starts
            // the lookup from pendingItem.
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        this.pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
            }
        }
        else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * A colour of -1 means no swatch, so the controls background is left as it is; the alternate
     * colour always goes on to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int alt_color) {
        // The controls bar is found under R.id.music_controls because the stub's inflated root
        // keeps that id from its layout.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControlsView =
                (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(alt_color);
    }

    /**
     * Applies a text tint to the control icons and labels. -1 asks for the toolbar theme's text
     * colour; with no toolbar theme the previous tint stays, initially 0xDFFFFFFF.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // fall back to the primary color of the toolbar theme
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.toolbarTint = color;
            }
        }
        else {
            this.toolbarTint = color;
        }

        // The accent variant starts equal to the tint and is replaced by the theme's accent when a
        // toolbar theme exists.
        this.toolbarTintAlt = this.toolbarTint;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.toolbarTintAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId),
                                                          this.toolbarTint);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with the tint.
            playButton.setColorFilter(this.toolbarTint,
                                      PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarTint,
                                        PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.toolbarTint);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.toolbarTint);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.toolbarTint,
                                      PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97551_activity_title);

        // The controls must be inflated before the button lookups below, or they would find
        // nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With an inflated id of View.NO_ID, the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View musicControls = viewStub.inflate();

            if (musicControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if still null and wired to onClick; prev, next and the mode
        // indicators are not wired here.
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

        // The list must exist before any adapter or autoplay work, since playTrack and
        // refreshPlaylistAdapter read it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = StationNames.getDefaultId(this);
        }

        boolean showingInfo = false;
        Intent intent;
        // Restores dialog, title and menu state. A saved pendingItem means a lookup was running,
        // so it counts as showing info for the load-age choice below.
        if (icicle != null) {
            showingInfo = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastFailedHtml = icicle.getString("LastBad7Html");
            pendingItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            // The saved status text goes back into the title label.
            if (statusText != null) setTrackTitle(statusText);

            progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        intent = getIntent();
        if (intent != null) {
            // Read only when there is no saved state, so recreating after rotation does not start
            // the track again.
            autoPlayTrack = (icicle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay on start is wanted for a fresh launch that did not come from a notification.
        this.autoPlayOnStart = (icicle == null && !fromNotification);

        // When the manager is idle: an expandable playlist is loaded from its JSON file with a
        // maximum age of 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 while track info is
        // involved; the result arrives by broadcast.
        if (!Radio97551_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97551_track_types,
                                                         R.array.Radio97551_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built here from the track array resources, with
                // shuffle from preferences and repeat OFF, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97551/radio_playlist_468639_504518_97551";

                Playlist.PlaylistExpander playlistExpander =
                    expander.addTracks(this,
                                           R.array.Radio97551_track_files,
                                           R.array.Radio97551_track_titles,
                                           R.array.Radio97551_track_descriptions,
                                           R.array.Radio97551_track_types);

                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();

                this.playlist = playlistExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is busy: on a fresh create the expandable flag is recomputed for the
            // refresh entry, and a running expansion shows the spinner.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97551_track_types,
                                                             R.array.Radio97551_track_files);
                this.needRefreshAction = playlistExpandable;
            }

            if (Radio97551_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adViewLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // First tint pass with -1, using the theme's text colour until a swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: id 2 shows track info, id 3 is the progress dialog while it is fetched.
     * Each is created once and reused until removeDialog drops it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // OK and cancel both clear showingTrackInfo, so the dialog is not brought back after a
            // restart.
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup, forgets the item and removes the
            // dialog so the next showDialog(3) builds it anew; without a running task cancel
            // changes nothing here.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(3);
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

    /**
     * Creates the adapter on first use and later swaps its playlist, then scrolls back to the
     * saved row. It repeats the autoplay check of the service connection, so whichever of service
     * connect and playlist load comes last starts playback.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // The activity is passed for the adapter's listener arguments, since it implements
            // both listener interfaces.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_radio97551));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameStream = playlist.isSamePlaylist(audioService.getPlaylist());

                // Plays only if the service is stopped, or paused on another playlist; a service
                // playing another station keeps playing.
                if (audioService.isStopped() || (audioService.isPaused() && !sameStream)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // Without an autoplay request nothing more happens and autoPlayOnStart keeps its
                // value.
                if (!autoPlayOnStart) return;

                boolean sameStream = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameStream)) {
                    playTrack(0);
                }
            }

            autoPlayOnStart = false;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adViewLayout);
    }

    /**
     * Preferences shared under one file name for shuffle and repeat modes, unlike getPreferences,
     * which this class uses for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * A saved mode wins, then the activity's playlist, then the service's, then SEQUENTIAL.
     * valueOf throws IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = this.playlist.shuffleMode;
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
     * Sets the mode on both the activity's and the service's playlist objects (which may be one
     * object), then stores it; commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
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
     * The service gets the mode through its own setter, the local playlist by field; the mode is
     * then stored like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
     * Scrolls to the saved first row, row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        int listIndex;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist with this one; it does not check
     * whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null && this.playlist != null &&
                     this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * The share action is forced into the toolbar or removed. The refresh item is kept only when
     * needed, and a spinner requested before this menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's three-argument variant, passing the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items handled here set result to true; anything else, including shuffle items and repeat
     * items without a playlist, also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
            result = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            break;

        case R.id.stop:
            result = true;

            if (audioService != null) {
                Intent serviceIntent =
                    new Intent(this.audioService.getStopAction(),
                               null, this, audioService.getClass());
                startService(serviceIntent);
            }

            break;

        // Prefers the service's now-playing text, skipping the no_track placeholder, and appends a
        // shareable address. Otherwise the playlist's current row is described, and an empty
        // result falls back to the station name.
        case R.id.share:
            result = true;
            String text = "";

            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }

                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.hasShareableUri()) {
                    if (text.length() > 0) text += " ";
                    text += item1.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeItem(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, StationNames.getName(this, appNameResId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            break;

        // Saves the list position first so the list can scroll back after the expanded playlist
        // arrives.
        case R.id.refresh:
            result = true;
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        }

        if (!result) result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * For id 2 fills the info dialog; each of artist, album, year, status and description hides
     * its heading, line and text (GONE) when empty. For id 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleTextView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                TextView trackInfoTextView;
                View headingView;
                View horizLine;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                horizLine = trackInfoView.findViewById(R.id.artist_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (horizLine != null) horizLine.setVisibility(View.VISIBLE);
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoArtist);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (horizLine != null)  horizLine.setVisibility(View.GONE);
                    if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                horizLine = trackInfoView.findViewById(R.id.album_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (horizLine != null) horizLine.setVisibility(View.VISIBLE);
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoAlbum);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (horizLine != null) horizLine.setVisibility(View.GONE);
                    if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                horizLine = trackInfoView.findViewById(R.id.year_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (horizLine != null) horizLine.setVisibility(View.VISIBLE);
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoYear);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (horizLine != null) horizLine.setVisibility(View.GONE);
                    if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                horizLine = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (horizLine != null) horizLine.setVisibility(View.VISIBLE);
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoShoutcast);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (horizLine != null) horizLine.setVisibility(View.GONE);
                    if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                horizLine = trackInfoView.findViewById(R.id.description_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (horizLine != null) horizLine.setVisibility(View.VISIBLE);
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoDescription);
                        trackInfoTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the layout is done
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
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (horizLine != null) horizLine.setVisibility(View.GONE);
                    if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = this.pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String url = item.uri;

                    // A stream whose last lookup failed is not queried again and gets the dialog
                    // with empty info at once.
                    if (differsFromLastHtml(url)) {
                        this.pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResolveListener() {
                            @Override
                            public void onResolved(TrackInfo2 info) {
                                showTrackInfoDialog(item, info);
                            }

                            @Override
                            public void onError(String failedUrl, int code) {
                                // The address is not asked again; the lookup ends with the error toast.
                                if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST) lastFailedHtml = failedUrl;
                                // Failure ends the lookup state and shows a toast through
                                // Radio97551ToastTask; the progress dialog is not removed here.
                                pendingItem = null;
                                currentTask = null;
                                new Radio97551ToastTask(Radio97551.this).run();
                            }
                        });
                        currentTask = streamTask;
                        streamTask.execute(new String[] {url});
                    }
                    else {
                        // Empty info makes populateTrackInfo show only the item's title and
                        // description.
                        showTrackInfoDialog(item, TrackInfo2.empty());
                    }
                }
                else {
                    this.pendingItem = item;

                    final TrackInfoCallback trackInfoHandler = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(3);
                            pendingItem = null;
                            currentTask = null;

                            // A file that cannot be read (null) shows the item's title with empty tags.
                            TrackInfo data = info != null ? info : new TrackInfo();
                            String title = data.title;
                            // Tag title if present, otherwise the playlist title; description
                            // always comes from the playlist item.
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoArtist = data.artist;
                            trackInfoAlbum = data.album;
                            trackInfoYear = data.year;
                            // Files have no stream status, so that section is emptied and hidden.
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoHandler);
                        currentTask = assetTask;
                        try {
                            String itemUrl = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset path: folder plus "/" plus the item address, e.g. folder
                            // "music" and "a.mp3" give "music/a.mp3"; a null or empty folder uses
                            // "a.mp3" alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + itemUrl : itemUrl;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            populateTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                            }
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(trackInfoHandler);
                        currentTask = fileTask;
                        fileTask.execute(new String[] {item.uri});
                    }
                }
            }
            else {
                // No item to look up: the progress dialog is removed by a runnable posted to run
                // after this method returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                }
            }
        }
    }

    /**
     * Clears the lookup state at once, then posts the dialog switch so it runs on the handler's
     * thread even when called from a task callback.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 shoutcastInfo) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    populateTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields for streams or unreadable assets. Status info is used only when it is
     * not the TrackInfo2.empty() instance, compared by identity; artist, album and year are always
     * emptied.
     */
    private void populateTrackInfo(AudioItem item, TrackInfo2 shoutcastInfo) {
        String headerTitle;

        if (shoutcastInfo != null && shoutcastInfo != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");

            // With a song title the dialog title has two lines, e.g. station "Radio X" and song
            // "Tune" give "Radio X", a blank line, then "Tune".
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ?
                item.title + newline + newline + shoutcastInfo.getSongTitle() : item.title;

            // Five lines joined by the system line separator: online when status is non-zero
            // (offline otherwise), current and unique listeners, peak, maximum and bitrate.
            headerTitle = getString(shoutcastInfo.status != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                newline +
                getString(R.string.metadata_current_listeners,
                          shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                newline +
                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                newline +
                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                newline +
                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            headerTitle = "";
        }

        trackInfoShoutcast = headerTitle;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancel goes
     * to the separate cancel listener.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A null address counts as not differing, so it takes the empty-info path.
     */
    private boolean differsFromLastHtml(String dataSourceUrl) {
        return dataSourceUrl != null && !dataSourceUrl.equals(this.lastFailedHtml);
    }

    /**
     * Asks the playlist manager to load the saved JSON if it is no older than maxAgeMillis; the
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.galravik.unitedkingdomradio.Radio97551.PlaylistManager.action.LOAD",
                                       null, Radio97551.this, Radio97551_PlaylistManager.class);

        loadIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                            "Radio97551_playlist.json");
        loadIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Remembers kind and row, then asks before opening the system write-settings screen for this
     * package with request code 50; declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        this.pendingPermissionRequest = type;
        this.pendingPermissionExtra = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialogInterface, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                 {
                                     Intent manageIntent =
                                         new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                     manageIntent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                                     startActivityForResult(manageIntent, 50);
                                     break;
                                 }

                                      case DialogInterface.BUTTON_NEGATIVE:
                                          pendingPermissionRequest = -1;
                                          pendingPermissionExtra = -1;
                                          break;
                                      default:
                                          pendingPermissionRequest = -1;
                                          pendingPermissionExtra = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialogInterface) {
                                  pendingPermissionRequest = -1;
                                  pendingPermissionExtra = -1;
                              }
                          });
    }

    /**
     * Hands the manager a playlist built with this path and the current modes through a static
     * setter, then asks it to expand from the track array resources and save afterwards; the
     * PLAYLIST_EXPANDED broadcast delivers the result.
     */
    private void expandPlaylist() {
        Intent manageIntent = new Intent("com.galravik.unitedkingdomradio.Radio97551.PlaylistManager.action.EXPAND",
                                         null, getApplicationContext(), Radio97551_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97551/radio_playlist_468639_504518_97551";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio97551_PlaylistManager.setLoadedPlaylist(expander.build());

        manageIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Radio97551_track_files);
        manageIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Radio97551_track_titles);
        manageIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Radio97551_track_descriptions);
        manageIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Radio97551_track_types);
        manageIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                              "Radio97551_playlist.json");
        manageIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(manageIntent);
        showRefreshSpinner();
    }

    /**
     * Records kind and row first, because the permission answer arrives later. With storage
     * permission granted the sound is set at once and the pending pair cleared; otherwise a
     * rationale dialog or a direct request follows.
     */
    private void setRingtoneWithPermission(int type, int position) {
        this.pendingPermissionRequest = type;
        this.pendingPermissionExtra = position;

        int status = ContextCompat.checkSelfPermission(Radio97551.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (status == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionExtra = -1;
        }
        else {
            if (android.support.v4.app.ActivityCompat.
                shouldShowRequestPermissionRationale(Radio97551.this,
                                                     Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialogInterface, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // The request code is the pending kind (1 to 3), so
                                                  // onRequestPermissionsResult can tell which sound to
                                                  // set.
                                                  ActivityCompat.requestPermissions(Radio97551.this,
                                                          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          pendingPermissionRequest);
                                                  break;

                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  pendingPermissionRequest = -1;
                                                  pendingPermissionExtra = -1;
                                                  break;
                                              default:
                                                  pendingPermissionRequest = -1;
                                                  pendingPermissionExtra = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialogInterface) {
                                          pendingPermissionRequest = -1;
                                          pendingPermissionExtra = -1;
                                      }
                                  });
            }
            else {
                ActivityCompat.requestPermissions(Radio97551.this,
                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        }
    }

    /**
     * Codes 1 to 3 match the kinds passed as request codes; on a grant the remembered row is used.
     * The pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionExtra = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent resultIntent) {
        // Code 50 returns from the write-settings screen; the result code says nothing about
        // access, so canWriteSettings is asked again before continuing to the storage step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 &&
                    this.pendingPermissionExtra != -1) {
                    setRingtoneWithPermission(this.pendingPermissionRequest,
                                              this.pendingPermissionExtra);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionExtra = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Empty or null messages show nothing; the first call creates the shared toast.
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only when the service is playing this playlist; every other case
     * shows play. E.g. isPlaying true for another station's playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean mustPause = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null)
           playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (mustPause) {
               playButton.setVisibility(View.GONE);
            } else {
               playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
           pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (mustPause) {
               pauseButton.setVisibility(View.VISIBLE);
            } else {
               pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is recorded before the view lookup, so statusText is current even without a title
     * label.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
     * phone radio for ringtones; each failure shows its own toast. SetRingtoneService receives
     * item, folder and kind.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {

                AudioItem current = null;
                if (playlist.isValidIndex(position)) {
                    current = playlist.getItem(position);
                }

                if (current != null) {
                    if (current.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent setRingtoneIntent =
                                new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM",
                                                       current);
                            setRingtoneIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER",
                                                       playlist.folder);
                            setRingtoneIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE",
                                                       type);
                            startService(setRingtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String typeName =
            type == RingtoneManager.TYPE_RINGTONE ?
            getString(R.string.ringtone) :
            type == RingtoneManager.TYPE_NOTIFICATION ?
            getString(R.string.notification_sound) :
            type == RingtoneManager.TYPE_ALARM ?
            getString(R.string.alarm_sound) : null;

        if (typeName == null) throw new IllegalArgumentException("Invalid type: " + type);

        return typeName;
    }

    /**
     * Write-settings access is a runtime check only from API 23 (M); older versions count as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Only a phone type of NONE counts as no telephony; a missing manager counts as having one.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only with a connected cache service, a non-empty name, and an existing file at the path
     * the service gives for it.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
               new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Replaces the refresh item with a progress view; if the menu is not built yet,
     * onCreateOptionsMenu shows it later.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any pending request for one.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    // makes the time display blink while playback is paused
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Puts the label back to visible, since the blinker may have left it hidden; without a time
     * label nothing is stopped.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, then shows the start position.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Updates title, time, buttons and ticker only when the service holds this playlist. The title
     * is written only when trackTitleView is null, which playTrack and onStop arrange.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                int streamPosition = audioService.getPosition();

                if (streamPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(streamPosition));
                }
                else setCurrentTimeText("0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps at most one ticker loop running.
                    currentTimeView.removeCallbacks(progressTicker);
                    currentTimeView.postDelayed(progressTicker, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // hands the freshly loaded playlist to the service, keeping its current track if it is the same stream
    private void syncServicePlaylist(Playlist loaded) {
        // If the service holds a different playlist object that is not the same playlist as the
        // loaded one, the method returns and the service keeps it.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();

                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }

                    // Keeps the service's index when it still points at the item being played;
                    // otherwise searches the loaded list by item, then by address, and leaves the
                    // index unchanged if neither is found.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                                               audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = loaded.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (loaded.isValidIndex(newIndex)) {
                        loaded.setCurrentIndex(newIndex);
                    }
                }

                // The loaded playlist takes over the service's playback state before it replaces
                // the service's playlist.
                loaded.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist goes to the manager through a static setter; the SAVE intent carries only the
     * file name.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.galravik.unitedkingdomradio.Radio97551.PlaylistManager.action.SAVE",
                           null, this, Radio97551_PlaylistManager.class);

        saveIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                            "Radio97551_playlist.json");

        Radio97551_PlaylistManager.setLoadedPlaylist(this.playlist);

        startService(saveIntent);
    }

    /**
     * Selects the row, then plays the adapter's item at that index through a play intent. If the
     * service is not bound it binds with the same intent; otherwise the UI is synced at once.
     */
    private void playTrack(int index) {
        PlaylistAdapter adapter;
        AudioItem item = null;

        if (playlist != null) {
            // The index is set before the adapter lookup, so the service receives a playlist
            // already pointing at this row.
            playlist.setCurrentIndex(index);
        }

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                              null, this, audioService.getClass());
            serviceIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Cleared so syncPlaybackUi looks the label up again and writes the new now-playing
            // text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Matches the two results of the ringtone service; neither branch changes any state in this
     * class.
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
     * Mirrors service broadcasts into the controls, but only while the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            AudioService.PlaybackState state;

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopping resets the time, shows play and clears the title unless it already
                    // shows the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                 }

                // Rows are redrawn after every state change so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While stopped, any other text is
                // blanked if the label currently shows something other than that placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        state = audioService.getState();

                        if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                // Errors replace the title text; a null message leaves it.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is; with a playlist also its playback state
     * name and current index. commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Cancels a running lookup and drops references before the base class tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves dialog, title and menu state for onCreate to read back.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        if (pendingItem != null) icicle.putParcelable("GettingTrackInfo", pendingItem);
        icicle.putString("LastBad7Html", lastFailedHtml);

        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);

        icicle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        icicle.putBoolean("NeedRefreshAction", needRefreshAction);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        icicle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels background work,
     * unbinds the service (also when a bind is still pending) and unregisters every receiver.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio97551_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        if (this.serviceBound || this.serviceStarting) {
            unbindService(playbackConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        // The connection callback starts it again while this playlist is paused.
        stopBlinking();

        // syncPlaybackUi in onStart starts it again while playing.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressTicker);
        }

        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropped so lookups after restart find the current views.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist, repeats the step the manager last finished: an expanded list
        // is expanded again, a saved one is loaded if no older than 86400000 ms (one day).
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio97551_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Position is saved on every pause, so a restart or refresh returns to the same rows.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the service unless bound or binding; BIND_AUTO_CREATE creates it if needed. Receivers
     * are registered once each, then the controls are synced.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;

            Intent startIntent = new Intent(
                "com.galravik.unitedkingdomradio.audio.action.START", null,
                this, AudioService.class);

            startIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97551.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97551.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97551.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        syncPlaybackUi();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one; a
     * missing saved playlist triggers expansion; an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.Radio97551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the playlist is replaced: true when the service exists and either
                // has no playlist or holds the same playlist as the old one. A service on another
                // station list stays untouched.
                boolean syncStreamingPlaylist =
                        !(audioService == null ||
                          audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                SharedPreferences prefs = getPrefs();
                String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio97551_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes are applied before the playlist reaches the service and the
                    // adapter.
                    playlist = loadedPlaylist;
                    // A freshly loaded playlist always starts with the stored repeat mode (off when
                    // none is stored) and the shuffle mode from getPlaylistMode().
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // A freshly loaded playlist is saved back at once.
                    savePlaylist();

                    if (syncStreamingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.galravik.unitedkingdomradio.Radio97551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a loaded playlist, but the result is not saved again here,
                // since expandPlaylist asks the manager to save after expanding.
                boolean syncStreamingPlaylist =
                        !(audioService == null ||
                          audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                SharedPreferences prefs = getPrefs();
                String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio97551_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (syncStreamingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshSpinner();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.galravik.unitedkingdomradio.Radio97551.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                    intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
     * In the background, reconciles each playlist item's cache record with the files on disk and
     * the service's playback; returns whether anything changed so onPostExecute can redraw the
     * rows. Each loop stops early once the task is cancelled.
     */
    final class MetadataLoadTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean playlistUpdated = false;

            if (playlist != null && audioCacheService != null) {
                int count;
                AudioItem item;
                boolean cachingAllowed = NetworkState.isCachingAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    // When the service is on another playlist, an empty item stands in as current,
                    // so no row matches it.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() :
                            AudioItem.empty();

                    count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean matchesItem = item.isSameTrack(currentItem);

                            if (audioCacheService.isItemAvailable(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);

                                // A completed record is reset when caching is not allowed or its
                                // file is gone.
                                if (cacheItem.completed) {
                                    if (!(cachingAllowed && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setItemCompleted(url, false);
                                        playlistUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemCompleted(url, true);
                                    }
                                    else {
                                        audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    playlistUpdated = true;
                                }

                                // Read from the record fetched at the top of this iteration.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are requested only while downloads are allowed
                                // and only for downloadable, non-stream items.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                         cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row marked playing or streaming that is not the service's
                                    // current item is set to STOPPED.
                                    if (!isPlaying || !matchesItem) {
                                        audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        playlistUpdated = true;
                                    }
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaying && matchesItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                        playlistUpdated = true;
                                    }
                                    else {
                                        audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                        playlistUpdated = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the completed and downloaded checks are done.
                    count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (audioCacheService.isItemAvailable(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);

                                if (cacheItem.completed) {
                                    if (!(cachingAllowed && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setItemCompleted(url, false);
                                        playlistUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemCompleted(url, true);
                                    }
                                    else {
                                        audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(playlistUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistUpdated = (Boolean) result;
            // A cancelled task or one with no changes leaves the rows as they are.
            if (!isCancelled() && playlistUpdated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
