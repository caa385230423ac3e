/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, reflecting the service's state in the play, pause and stop controls, the track
 * title and a time readout. The playlist is either built at once from resource arrays or loaded
 * and expanded by the Radio97580_PlaylistManager service, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds the audio service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so all service traffic
 * happens between those two calls. A per-track context menu leads to a track info dialog filled by
 * background metadata tasks, to sharing, and to a ringtone flow that passes pendingType and
 * pendingPosition through the write-settings screen and the storage permission request.
 * progressRunnable and a BlinkTimer keep the time display current while playing or paused.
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
 * Receives clicks on the control buttons, plus row clicks and row context menu requests from
 * PlaylistAdapter, which is built with this activity as all three listeners.
 */
public class Radio97580 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Groups 1 to 3 also serve as the request codes given to ActivityCompat.requestPermissions, so
     * onRequestPermissionsResult can tell from the code alone which kind of sound to set.
     */
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * onContextItemSelected handles these download, play and cache groups too. Every context menu
     * entry carries the track position as its item id, and that id is used directly as the
     * playlist index.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_CACHED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_CACHE_ITEM = 18;
    private static final int GROUP_REMOVE_FROM_CACHE = 19;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this dialog is what starts a metadata fetch: onPrepareDialog reads pendingTrackItem
     * and launches the matching background task.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Given as the path of every PlaylistExpander this activity builds, both in the synchronous
     * build and in expandPlaylist.
     */
    private static final String PLAYLIST_URL = "Radio97580/radio_playlist_468639_504518_97580";
    /**
     * File name passed to the playlist manager for loading, expanding and saving, so all three
     * work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio97580_playlist.json";
    /**
     * 86400000 ms is 24 hours, the maximum age passed to loadPlaylist in normal cases; onCreate
     * passes 0 instead while a track info dialog is showing or pending.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by all instances of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only from onToolbarSwatchReady when it gets a background colour other than -1, then
     * painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitleText, kept even when the title view is missing; it is saved
     * in the instance state and compared with R.string.no_track by the audio receiver.
     */
    String statusText;
    /**
     * Filled in onServiceConnected and set back to null in onDestroy; nearly every playback path
     * checks it for null first and does nothing without it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. While it is null, downloads and deletes are sent as
     * intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so its loop stops checking the cache once the activity is no
     * longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time onCreateDialog builds the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog, saved across recreation and set back to 0 whenever
     * a new track info dialog is opened.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what onPrepareDialog renders; a null or empty value hides that row
     * with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose metadata is being fetched. It is saved as "GettingTrackInfo", so after
     * recreation onCreate knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    // Stream URL for which no metadata could be fetched last time
    volatile String lastBadUrl;

    /**
     * True when the track resource arrays must be expanded by the playlist manager service; it
     * gates saving in onStop, reloading in onRestart and the refresh menu action.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; cleared after the first
     * chance to auto-play, which may be in onServiceConnected or refreshPlaylistAdapter.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the options menu is built; showRefreshAction falls back to startProgressWhenReady
     * while it is missing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * shows it then.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; cleared by its OK button or by cancelling it, and
     * saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * May be swapped for the service's own Playlist instance in onServiceConnected, after which
     * index and playback state changes made by the service are seen here too.
     */
    private Playlist playlist;
    private CacheHandle cacheHandle;

    /**
     * The view fields are looked up lazily with findViewById on first use; onStop clears
     * trackTitleView and seekBar so they are looked up again on the next use.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate fills in the default station id; used for the station name in share text
     * when no track text exists.
     */
    int stationIndex = -1;
    /**
     * pendingType and pendingPosition hold a ringtone request across dialogs, the settings screen
     * and permission callbacks; -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text of one still on screen instead
     * of queueing another.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyToolbarTheme overwrites controlColor and accentColor from the
     * theme or the toolbar swatch.
     */
    private int controlColor = -536870913;
    private int accentColor = -536870913;
    /**
     * audioBindRequested marks a bindService call whose connection has not arrived yet; together
     * with audioServiceBound it stops onStart from binding twice and tells onStop it must unbind.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;

    /**
     * These flags decide which context menu entries are added and whether their handlers act; as
     * set here, sound setting is off and sharing is on.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    /**
     * When true the share item stays in the options menu and is always shown as an action.
     */
    private boolean showShareAction = true;

    /**
     * Flipped by every blinkRunnable run; it starts false, so the first run hides the time text
     * and the next one shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posts run on that thread; background metadata callbacks use it
     * to switch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation taken in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none, and it is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    /*
     * Service connections
     */

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder holding a reference to the running service; the
            // service is read out of that reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Marking the binding done before updatePlaybackUi lets later playTrack calls skip
            // rebinding.
            audioServiceBound = true;

            // Refreshes title, time and buttons straight away, since state broadcasts sent before
            // the binding existed were missed.
            updatePlaybackUi();

            // A service paused on this playlist makes the time readout blink, the same as a Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists: a non-empty service playlist for the same list wins,
            // and an empty or missing one is replaced by the activity's.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist: use the service one
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Taking the service's instance means both sides share one object, so the
                        // current index it advances is what the adapter draws.
                        playlist = servicePlaylist;
                        // 3 is the player type value this activity sets every time it hands a
                        // playlist to the service.
                        audioService.playerType = 3;
                        // isCacheEnabled always returns false, so service auto-play is switched
                        // off here.
                        audioService.setAutoPlay(isCacheEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } // if (servicePlaylist != null && servicePlaylist.size() != 0)
                else {
                    // The service has no playlist or an empty one, so it gets this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }

                // An explicit AutoPlayTrack from the launching intent wins over autoPlayOnStart.
                // Both are cleared so playback starts once per launch, whichever of this callback
                // and refreshPlaylistAdapter first sees both the playlist and the service. As
                // there, it plays only when the service is stopped, or paused on another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this means stopped, or paused on a different
                // playlist; a service paused on this same playlist is left alone so the user's
                // pause is kept.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    // The flags are cleared even when playback is refused, so a later
                    // refreshPlaylistAdapter cannot start it.
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    // Returning here skips the autoPlayOnStart branch, so an explicit track never
                    // also triggers track 0.
                    return;
                } // if (autoPlayTrack >= 0)
                if (autoPlayOnStart) {
                    // Without an explicit track, the first entry is played once per fresh launch.
                    if (canAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            } // if (playlist != null && audioService != null)
        } // onServiceConnected()

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            audioServiceBound = false;
        }
    }; // audioConnection

    /**
     * On connection, selects "audio_cache.dat" as the active cache and merges this screen's own
     * cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Set so the disconnect callback can reverse it.
            cacheBound = true;

            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97580_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnection also drops cacheHandle, which belongs to the lost connection.
            cacheHandle = null;
        }
    };

    /**
     * Toggles the time readout between visible and invisible each time the blink timer fires; it
     * does nothing while the view has not been looked up.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            } // if (timeCurrentView != null)
        } // run()
    };

    /**
     * BlinkTimer runs blinkRunnable repeatedly between startBlinking and stopBlinking;
     * stopBlinking also forces the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);

    /**
     * One tick of the progress loop: reads the service position, updates seek bar and time text,
     * and reposts itself one second later for as long as the service is playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int posInMillis = audioService.getPosition();
                    // -1 from getPosition means no position is known, so the text shows 0:00.
                    if (posInMillis != -1) {
                        seekBar.setProgress(posInMillis);
                        setCurrentTimeText(formatTime(posInMillis));
                    }
                    else {
                        seekBar.setProgress(posInMillis);
                        setCurrentTimeText("0:00");
                    }

                    // Once playback stops the runnable simply stops reposting; updatePlaybackUi
                    // restarts it.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                    return;
                } // if (seekBar != null)

                // Without a seek bar only the time text is kept current, with the same -1 rule.
                int posInMillis = audioService.getPosition();
                if (posInMillis != -1) {
                    setCurrentTimeText(formatTime(posInMillis));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                // Reposts on the time view instead of the seek bar, so the loop continues in
                // layouts that lack a seek bar.
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
            } // if (audioService != null)
        } // run()
    }; // progressRunnable

    /**
     * For example, title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)".
     * A shareable URI is appended after a space. With no title, the URI alone is used. A non-empty
     * text is wrapped in R.string.listening_to; with neither title nor URI the result is empty.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";

        // A null item gives an empty string, which the last step turns into "".
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // An empty string counts the same as a missing field.
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Any available artist, album and year are appended as a comma-separated list
                // in parentheses after the title.

                if (haveArtist || haveAlbum || haveYear) {
                    // The list opens with " (" and is closed with ")" only after at least one part
                    // was added.
                    title += " (";

                    // Artist comes first, then album, then year, each later part after ", ". With
                    // no artist, title "Song", album "LP" and year "1999" give "Song (LP, 1999)".
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) title += ", " + album;
                        if (haveYear) title += ", " + year;
                    } // if (haveArtist)
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) title += ", " + year;
                    } // if (haveAlbum)
                    else if (haveYear) title += year;

                    title += ")";
                } // if (haveArtist || haveAlbum || haveYear)

                // The URI is added only when the item reports it as shareable.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                text = title;
            } // if (title != null && title.length() > 0)
            else {
                // No title: fall back to the item's URI
                String s = item.uri;
                // With no title the bare URI is used, and only when it is non-empty.
                if (s != null && s.length() > 0) text = item.uri;
            } // if (title != null && title.length() > 0) else...
        } // if (item != null)

        // Any non-empty text goes through the listening_to format string.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    } // nowPlayingText(AudioItem item)

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a sound from the track at position: sets it at
     * once when granted, otherwise asks for the permission, possibly after a rationale dialog.
     * type is one of the GROUP_SET_* values and doubles as the request code.
     */
    private void setRingtoneWithPermission(int type, int position) {
        // Kept in fields because the dialog and permission callbacks run later and have only the
        // request code to go on.
        pendingType = type;
        pendingPosition = position;

        // Check for permission to save files

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, the request waits until the user
            // confirms the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested after confirmation.

                final String message =
                        getString(R.string.file_save_permission_request);

                // OK requests the permission with pendingType as the request code; Cancel or
                // dismissing clears the pending request so a later result cannot act on it.
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio97580.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                } // switch (which)
                            } // onClick
                        }
                        ,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            } // onCancel (DialogInterface dialog)
                        } // new DialogInterface.OnCancelListener()
                );
                // Nothing more happens now; the request continues in the dialog listener.
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Permission already granted: the group id is mapped to its RingtoneManager type and the
        // sound is set straight away.
        switch (type) {
            case GROUP_SET_RINGTONE:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case GROUP_SET_NOTIFICATION_SOUND:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case GROUP_SET_ALARM_SOUND:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        } // switch (type)
        // The request is done, so the pending values go back to -1.
        pendingType = -1;
        pendingPosition = -1;
    } // setRingtoneWithPermission (int type, int position)

    /**
     * Asks the playlist manager service to load the saved playlist file, subject to maxAge. The
     * answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the
     * receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.galravik.unitedkingdomradio.Radio97580.PlaylistManager.action.LOAD",
                null, this, Radio97580_PlaylistManager.class);

        i.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    } // loadPlaylist (long maxAge)

    /**
     * Called from the live-stream fetch when it finishes or fails. Task and pending item are
     * cleared at once, so a recreation after this point does not restart the fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialog swap is posted to the handler: the progress dialog is removed, the text
            // fields filled, and the track info dialog shown from the top.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    } // showTrackInfo(AudioItem item, TrackInfo2 metadata)

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist (they may be
     * one object), then stores its enum name under PLAYLIST_MODE, which getPlaylistMode reads
     * first. A null or empty message skips the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    } // setPlaylistMode(Playlist.ShuffleMode mode, String message)

    /**
     * Same pattern as setPlaylistMode for repeat: the service is told through setRepeatMode, the
     * local playlist field is set, and the name is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPreferences();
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
    } // setRepeatMode(Playlist.RepeatMode mode, String message)

    /**
     * Fills the trackInfo fields for a live stream. Real metadata adds the stream's song title
     * under the station title and builds a block of server statistics; otherwise only the item's
     * own title and description are used.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 metadata) {
        String shoutcastText;

        // TrackInfo2.empty() is compared by identity (!=), not with equals. Only that result
        // counts as having no metadata.
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Station" with song title "News" gives "Station", two line
            // breaks, then "News"; an empty song title leaves just "Station".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        // Artist, album and year are blanked because stream metadata carries none, so the dialog
        // hides those rows.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    } // fillTrackInfo(AudioItem item, TrackInfo2 metadata)

    /**
     * The same click listener serves both buttons, so callers tell OK from Cancel by comparing
     * which with BUTTON_POSITIVE; back or touching outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows either the play or the pause button
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback of another playlist counts as not playing here, so this screen then shows the
        // play button.
        if (isPlaying) {
            isPlaying = isPlayingThisPlaylist();
        }

        // Play and pause are always shown in opposite states: one VISIBLE, the other GONE.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Always false; passed to setAutoPlay in onServiceConnected.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's item path exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for a null URL or for the last URL whose metadata fetch failed. For example, after a
     * failure on stream A, A is skipped while a stream B is still fetched.
     */
    private boolean shouldFetchMetadata(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Wraps TimeFormatter so all readouts share one format; the same formatter is called directly
     * in updatePlaybackUi.
     */
    private static String formatTime(int posInMillis) {
        return TimeFormatter.format(posInMillis);
    }

    /**
     * Asks, with a confirm dialog, to open the system screen that lets this package write
     * settings. OK opens it for a result; Cancel or dismissing clears the pending request.
     * onActivityResult resumes the ringtone flow on return.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        final String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        } // switch (which)
                    } // onClick
                }
                ,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    } // onCancel (DialogInterface dialog)
                } // new DialogInterface.OnCancelListener()
        );
    } // requestWriteSettingsPermission(int type, int position)

    /**
     * Hands the new playlist to the audio service, keeping the service's current track selected.
     */
    private void applyServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. When the service holds a different object for the same
        // playlist, the index of the track the service is on is carried over into newPlaylist,
        // along with the service's playback state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Call sites have already stored newPlaylist in playlist, so this asks whether the
                // service still holds an older object.
                if (!servicePlaylist.equals(playlist)) {
                    // The service is on another playlist, so it is left untouched and newPlaylist
                    // is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept only while it still points at the service's current
                    // item; otherwise the item is searched for in newPlaylist, first as an item
                    // and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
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
                    // An index of -1 or out of range leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets rows show playing or paused for the right track without
                // waiting for a broadcast.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    } // applyServicePlaylist(Playlist newPlaylist)

    /**
     * Null or empty messages are ignored; the first call creates the Toast with empty text and
     * every call sets its text and shows it.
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
    } // showToast(String message)

    /**
     * Colours the music controls. fgColor -1 means no swatch colour, and the text colour of the
     * toolbar theme is used instead; if the theme attribute is missing too, the earlier
     * controlColor stays. The accent colour comes from the toolbar theme, with controlColor as the
     * fallback argument.
     */
    private void applyToolbarTheme(int fgColor) {
        if (fgColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                fgColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.controlColor = fgColor;
            }
        } // if (fgColor == -1)
        else {
            this.controlColor = fgColor;
        }

        // Accent starts as the control colour and is replaced only when the toolbar theme
        // resolves.
        this.accentColor = this.controlColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.controlColor);
        }

        ImageView imageView;

        // SRC_IN tints the icon shapes with the colour while keeping their transparency.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        // Title and time text take the control colour as well, so they match the icons.
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.controlColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.controlColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(this.controlColor,
                PorterDuff.Mode.SRC_IN);
    } // applyToolbarTheme(int fgColor)

    /**
     * Checks, in this order, external storage, a playlist, a valid item, not a live stream, and
     * for ringtones a cellular phone, showing a toast and stopping at the first that fails. Then
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type; its
     * outcome arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            // ringtoneTypeName throws for unknown types, but every call shown here passes one of
            // the three RingtoneManager types it accepts.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        } // if (!isExternalStorageMounted())

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position))
                audioItem = playlist.getItem(position);

            if (audioItem != null) {
                // A live stream has no fixed file to set as a sound.
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                } // if (audioItem.type.isLiveStream())

                // Without a phone radio a ringtone is refused, while notification and alarm sounds
                // are still allowed.
                if (!hasCellularPhone() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } // if (!hasCellularPhone() && ...

                Intent i = new Intent(this, SetRingtoneService.class);
                i.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                i.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                i.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(i);
                return;
            } // if (audioItem != null)
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        } // if (playlist != null)
        Toast.makeText(this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } // setRingtoneFromItem (int position, int ringtoneType)

    /**
     * Looks the view up on first use and does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    } // setCurrentTimeText (String s)

    /**
     * Sets the current index, hands the playlist to the service and sends its play action with the
     * index; if the activity is not bound yet it binds with the same intent, and
     * onServiceConnected refreshes the UI. Without a service only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is fetched from the adapter only to check that the index points at a real row.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-play is turned off before an explicit start.
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", trackIndex);
            startService(i);

            // Clearing the cached title view makes updatePlaybackUi set the title from the
            // service's now-playing text again.
            trackTitleView = null;

            // Make sure the audio service is bound
            if (!audioServiceBound) {
                // Marking the request stops onStart from binding a second time before the
                // connection arrives.
                audioBindRequested = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            } // if (!audioServiceBound)
            updatePlaybackUi();
        } // if (item != null && audioService != null)
    } // playTrack(int trackIndex)

    /**
     * The text is always kept in statusText, so it survives recreation even if the view cannot be
     * found.
     */
    private void setTrackTitleText(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    } // setTrackTitleText (String s)

    /**
     * Reads the stored repeat mode, with OFF as the default; Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPreferences();
        String storedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        } // switch (type)
    } // ringtoneTypeName (int type)

    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    } // getAnalyticsEventName ()

    /**
     * Stores an expander configuration with the stored shuffle mode as the manager's current
     * playlist, then sends EXPAND with the resource array ids so the service builds and saves the
     * tracks. The spinner shown at the end is hidden by PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * error broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97580.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97580_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = PLAYLIST_URL;
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        // Repeat starts OFF here; the receiver replaces it with the stored repeat mode once the
        // expanded playlist arrives.
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        Radio97580_PlaylistManager.setCurrentPlaylist(pe.build());

        // The four arrays supply files, titles, descriptions and types for each track.
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97580_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97580_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97580_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97580_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving after expanding lets the next launch load the file instead of expanding again.
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    } // expandPlaylist ()

    /**
     * Shows the current playlist, creating the adapter on first use and otherwise swapping its
     * playlist, then restores the scroll position. Once both playlist and service exist, it tries
     * the one-time auto-play with the same rules as onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio97580));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Scroll is restored after every refresh, so a reload keeps the list where the user left
        // it.
        restoreListScroll();

        if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                // Play the requested track unless the service is busy with this playlist
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist; for
                // example, paused on this same playlist it does nothing, but autoPlayTrack is
                // still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } // if (autoPlayTrack >= 0)
            else {
                // No auto-play pending, so there is nothing left to clear.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } // else

            // Cleared whichever branch ran, so auto-play happens at most once per launch.
            autoPlayOnStart = false;
        } // if (playlist != null && audioService != null)
    } // refreshPlaylistAdapter()

    /**
     * Shared preferences file for repeat and shuffle modes. It is distinct from
     * Activity.getPreferences(int), which restoreListScroll and saveListState use for the list
     * position.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
    } // getPreferences()

    /**
     * Resolution order: stored name, then the activity's playlist, then the service, then
     * SEQUENTIAL; a stored name that matches no constant throws from valueOf.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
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
    } // getPlaylistMode()

    private void restoreListScroll() {
        // Activity.getPreferences(int) gives a file private to this activity class; "listIndex"
        // defaults to 0, the top of the list.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int index = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    } // restoreListScroll()

    /**
     * Saves the first fully visible row, with NO_POSITION (nothing fully visible) stored as 0,
     * plus the playlist's playback state name and current index when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit is synchronous, so the values are written before onPause returns.
                    editor.commit();
                }
            }
        }
    } // saveListState()

    /**
     * The time text is forced visible so it is not left hidden halfway through a blink; nothing
     * happens while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Identity is decided by Playlist.isSamePlaylist, so different objects for the same list count
     * as the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no separate write-settings grant, so it is treated as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    } // canWriteSettings()

    /**
     * Puts the seek bar at 0 and the time text at 0:00, looking up the seek bar first if needed.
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
     * Phone type NONE marks a device without a cellular radio.
     */
    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Without telephony info, assume the device has a cellular phone
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } // hasCellularPhone ()

    /**
     * Only the fully mounted state counts; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    } // isExternalStorageMounted ()

    /**
     * Swaps the refresh icon for a progress view; before the menu exists it sets
     * startProgressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    } // showRefreshAction ()

    /**
     * Also clears the deferred flag, so a menu built later does not show a stale spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        startProgressWhenReady = false;
    } // hideRefreshAction()

    /**
     * Null-checked like the other blink methods.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Refreshes the controls from the service, and only while it is on this playlist; screens
     * whose playlist is not the service's are left alone.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only while the view is not cached, which happens after
                // playTrack or onStop clear it.
                if (trackTitleView == null) setTrackTitleText(audioService.getNowPlayingText());

                // -1 again means no known position and shows 0:00.
                int posInMillis = audioService.getPosition();
                setCurrentTimeText(posInMillis != -1 ? TimeFormatter.format(posInMillis) : "0:00");
                // This starts the one-second progress loop, in place of any run already scheduled.
                // progressRunnable keeps posting itself for as long as playback continues.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } // if (audioService.hasCurrentTrack())
            else setCurrentTimeText("0:00");
            // The button state follows the service even when it has no current track.
            updatePlayPauseButtons(audioService.isPlaying());
        } // if (audioService != null && isPlayingThisPlaylist())
    } // updatePlaybackUi()

    /**
     * Publishes the current playlist to the manager through its static setter, then sends SAVE
     * with the same file name loadPlaylist reads. The PLAYLIST_SAVED answer causes no action in
     * the receiver.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.galravik.unitedkingdomradio.Radio97580.PlaylistManager.action.SAVE",
                null, this, Radio97580_PlaylistManager.class);

        i.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio97580_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    } // savePlaylist()

    @Override
    public final void onItemClick(int position) {
        // Negative positions come from rows no longer bound to an item and are ignored.
        if (position < 0) return;
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem trackItem;

        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            trackItem = this.playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a cellular phone, matching the check
            // setRingtoneFromItem makes later.
            if (this.canSetRingtone && hasCellularPhone())
                menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (this.canSetNotificationSound)
                menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (this.canSetAlarmSound)
                menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (this.canShare)
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        } // if (playlist != null && playlist.isValidIndex(position))
    } // onCreateItemContextMenu(ContextMenu menu, int position)

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string is the toolbar title set in onCreate.
        return getString(R.string.Radio97580_activity_title);
    } // getActivityTitleForAnalytics ()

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
        // Names of the classes that can act as this activity's parent screen, from a resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the grant now exists and a request is pending,
        // it continues into the storage permission step; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes clicks on the control buttons by view id. Play, pause and stop go to the service as
     * intents, prev and next act on the service or just move the local selection, and the shuffle
     * and repeat indicators change modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        RecyclerView.Adapter adapter;

        // Play hands the playlist to the service and starts its current index, or index 0 when
        // there is no playlist; without a service nothing happens.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(playlist);
                this.audioService.playerType = 3;

                Intent i = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());

                i.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                i.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                startService(i);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            } // if (this.audioService != null)
        } // if (id == R.id.play)
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass()));
            }
        } // else if (id == R.id.pause)
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass()));
            }
        } // else if (id == R.id.stop)
        else if (id == R.id.prev) {
            // While the service is on this playlist it skips back itself; otherwise only the local
            // selection moves and the list is redrawn to show it.
            if (this.isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getPrevAction(), null, this,
                        this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } // else if (id == R.id.prev)
        else if (id == R.id.next) {
            // Next mirrors prev, using a MANUAL advance when the selection moves locally.
            if (this.isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } // else if (id == R.id.next)
        else if (id == R.id.indicator_shuffle) {
            // The toggle reads the resolved mode from getPlaylistMode, so a stored mode decides
            // over the playlist field.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } // else if (id == R.id.indicator_shuffle)
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from the
            // playlist's own field, or from OFF when there is no playlist.
            Playlist.RepeatMode mode = playlist != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode) {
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
            } // switch (mode)
        } // else if (id == R.id.indicator_repeat)
    } // onClick(View v)

    /**
     * Handles one context menu choice: the item id is the track position and the group id is the
     * action. Unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Track info keeps the item in pendingTrackItem and shows the progress dialog;
        // onPrepareDialog then starts the fetch.
        if (groupId == GROUP_TRACK_INFO) {
            if (this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(id);
                if (trackItem != null) {
                    this.pendingTrackItem = trackItem;
                    showDialog(DIALOG_PROGRESS);
                } // if (trackItem != null)
            } // if (this.playlist != null)
            return true;
        }

        Intent i;

        switch (groupId) {
            case GROUP_SET_RINGTONE:
                // Each sound type checks the write-settings grant first; if missing, the user is
                // sent to settings and onActivityResult continues the flow.
                if (this.canSetRingtone) {
                    if (this.canWriteSettings())
                        setRingtoneWithPermission(GROUP_SET_RINGTONE, id);
                    else requestWriteSettingsPermission(GROUP_SET_RINGTONE, id);
                } // if (this.canSetRingtone)
                break;

            case GROUP_SET_NOTIFICATION_SOUND:
                if (this.canSetNotificationSound) {
                    if (this.canWriteSettings())
                        setRingtoneWithPermission(GROUP_SET_NOTIFICATION_SOUND, id);
                    else requestWriteSettingsPermission(GROUP_SET_NOTIFICATION_SOUND, id);
                } // if (this.canSetNotificationSound)
                break;

            case GROUP_SET_ALARM_SOUND:
                if (this.canSetAlarmSound) {
                    if (this.canWriteSettings())
                        setRingtoneWithPermission(GROUP_SET_ALARM_SOUND, id);
                    else requestWriteSettingsPermission(GROUP_SET_ALARM_SOUND, id);
                } // if (this.canSetAlarmSound)
                break;

            case GROUP_SHARE:
                if (this.canShare) {
                    Intent shareIntent = null;
                    AudioItem trackItem;

                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(id);

                        if (trackItem != null) {
                            // Share text comes from nowPlayingText; when that is empty, "listening
                            // to" plus the station name is sent instead.
                            String text = nowPlayingText(trackItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } // if (trackItem != null)
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } // if (trackItem != null) else...
                    } // if (playlist != null)
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } // if (playlist != null) else...

                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;

            case GROUP_DOWNLOAD_AND_PLAY:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(id);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // A fresh id from IdGenerator for each PendingIntent keeps them from
                        // matching and replacing one another.
                        int requestCode = IdGenerator.next();

                        Playlist p = this.playlist;
                        String title = trackItem.title;

                        // Intent that starts playback once the download is done
                        Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97580_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio97580_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // FLAG_IMMUTABLE stops the receiver of the PendingIntent from changing its
                        // extras.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the service is
                            // started with a DOWNLOAD intent carrying the same URI, autoplay flag
                            // and play intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(trackItem.uri, false, true, playPendingIntent);
                            } // if (audioCacheService != null)
                            else {
                                // No cache service bound yet: start it with the download request
                                i = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", trackItem.uri);
                                i.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                i.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(i);
                            } // if (audioCacheService != null) else...

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } // if (playPendingIntent != null)
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        } // if (playPendingIntent != null) else...
                    }
                } // if (this.playlist != null)
                break;

            case GROUP_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(id);
                    // Plain download: the same eligibility test as download-and-play, but without
                    // autoplay.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            // No cache service bound yet: start it with the download request
                            i = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", trackItem.uri);
                            i.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                            startService(i);
                        }
                        else {
                            audioCacheService.requestDownload(trackItem.uri);
                        }
                    }
                } // if (this.playlist != null)
                break;

            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; without one the choice is ignored.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem trackItem = this.playlist.getItem(id);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // Both play entries go through playTrack, the same as a row click.
            case GROUP_PLAY:
            case GROUP_PLAY_CACHED:
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case GROUP_PAUSE:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id))
                {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(i);
                }
                break;

            case GROUP_STOP:
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id))
                {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(i);
                }
                break;

            // Resetting the current track also resets the service's playback; for any other track
            // only its cached progress is zeroed, which needs a bound cache service. The list is
            // redrawn only when something changed.
            case GROUP_RESET_CACHE_ITEM:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(this.playlist.getUri(id), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } // if (changed)
                }
                break;

            case GROUP_REMOVE_FROM_CACHE:
                // Removal uses a bound cache service directly, or starts the service with a DELETE
                // intent.
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(id);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            i = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", trackItem.uri);
                            startService(i);
                        }
                        else {
                            audioCacheService.deleteItem(trackItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        } // switch (groupId)

        // Every handled group reports the choice as consumed.
        return true;
    } // onContextItemSelected(MenuItem item)

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up controls, list, restored state, then the playlist. The playlist either comes
        // from the manager service or is built synchronously, and that branch depends on whether
        // the manager is already loading.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97580_activity_title);

        // The stub is replaced by the radio controls layout; NO_ID as the inflated id lets the
        // inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        } // if (stub != null)

        // Play, pause and stop all report to onClick, which switches on the view id.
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

        // The layout must contain the recycler; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Runs on every creation because the field starts at -1.
        if (stationIndex == -1) stationIndex = StationNames.getDefaultId(this);

        // Restore the instance state
        boolean gettingTrackInfo;

        // Restores state saved by onSaveInstanceState; the keys must stay the same in both
        // methods.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a fetch was under way, which counts the same as a showing
            // dialog when choosing the playlist max age.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved text back at once avoids an empty title until the service reports.
            if (statusText != null) setTrackTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // if (savedInstanceState != null)
        else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null) {
            // The extra is read only on a fresh start, so recreation after rotation does not start
            // the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } // if (intent != null)
        else {
            fromNotification = false;
        }

        // A launch from the notification returns to playback that is already set up, so auto-play
        // stays off.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, this creation starts the playlist work itself.
        if (!Radio97580_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio97580_track_types,
                            R.array.Radio97580_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 24 hours normally and 0 while a track info dialog is showing or
                // being fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } // if (playlistExpandable)
            else {
                // Build the playlist synchronously from the resource arrays
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = PLAYLIST_URL;
                Playlist.PlaylistExpander filled =
                        pe.addTracks(this,
                                R.array.Radio97580_track_files,
                                R.array.Radio97580_track_titles,
                                R.array.Radio97580_track_descriptions,
                                R.array.Radio97580_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();

                refreshPlaylistAdapter();
            } // if (playlistExpandable) else...
        } // if (!Radio97580_PlaylistManager.isLoading(this))
        else {
            // The manager is already loading; a fresh creation computes the expandable flag, while
            // a recreation keeps the restored value.
            if (savedInstanceState == null) {
                this.needRefreshAction =
                        playlistExpandable = Playlist.isExpandable(this, R.array.Radio97580_track_types,
                                R.array.Radio97580_track_files);
            } // if (savedInstanceState == null)

            // An expansion already in progress needs the spinner shown again.
            if (Radio97580_PlaylistManager.isExpanding(this))
                showRefreshAction();
        } // if (!Radio97580_PlaylistManager.isLoading(this)) else...

        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 makes applyToolbarTheme use theme colours until onToolbarSwatchReady supplies a
        // swatch.
        applyToolbarTheme(-1);
    } // onCreate()

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // A fresh view is inflated on each creation and stored for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both OK and cancel clear showingTrackInfo, so the dialog is not brought back
                    // after recreation.
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog builds
                // a new one and prepares it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        } // switch (id)

        return dialog;
    } // onCreateDialog(int id)

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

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
            // A spinner asked for before the menu existed is shown now.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant takes the inflater and a false flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    } // onCreateOptionsMenu(Menu menu)

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    } // onDelayedAdLoad()

    /**
     * Cancels the metadata fetch, stops the blink timer and the progress loop, and drops the
     * service reference so no callback acts on a destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        audioService = null;
        super.onDestroy();
    } // onDestroy()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This always shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding so the refresh can restore it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String text = "";
                // While the service has a track, its now-playing text is used, leaving out the
                // placeholder no_track text, then the current item's URI when shareable.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = nowPlayingText(playlist.getCurrentItem());
                }

                // Empty text falls back to "listening to" plus the station name.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, stationIndex))
                        : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false after changing the mode, so the superclass also sees the
                // item.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        } // switch (item.getItemId())

        return handled || super.onOptionsItemSelected(item);
    } // onOptionsItemSelected(MenuItem item)

    @Override
    public void onPause() {
        // List position and playback state are saved whenever the screen leaves the foreground.
        super.onPause();
        saveListState();
        retainingInstance = false;
    } // onPause()

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a dialog is shown. For the info dialog it copies the trackInfo fields
        // into the views; for the progress dialog it starts the metadata fetch suited to the
        // pending item.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the "track has no title" text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each field shows heading, divider and text together, or hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == DIALOG_PROGRESS) {
            // Chooses the fetch: live streams use StreamInfoTask, asset tracks AssetInfoTask, all
            // others FileInfoTask. With no pending item the progress dialog is just removed.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A stream whose last fetch failed is not asked again; its dialog opens
                    // straight away with empty metadata.
                    if (shouldFetchMetadata(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResolveListener() {
                            @Override
                            public void onResolved(TrackInfo2 metadata) {
                                onStreamInfoReady(metadata);
                            }

                            // No result: the request failed (-1) or the answer is not a status
                            // page (-3).
                            @Override
                            public void onError(String url, int code) {
                                onStreamInfoReady(null);
                            }

                            private void onStreamInfoReady(TrackInfo2 metadata) {
                                // Recording the URL lets shouldFetchMetadata skip it next time.
                                if (metadata == null) lastBadUrl = trackItem.uri;
                                showTrackInfo(trackItem, metadata);
                            }
                        });
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    // TrackInfo2.empty() is what fillTrackInfo treats as no metadata.
                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }

                this.pendingTrackItem = trackItem;
                // Shared callback for file and asset tags. Null tags fall back to the item title
                // and empty fields, and an empty tag title also uses the item title. The dialog
                // swap is posted through the handler.
                TrackInfoCallback infoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        trackInfoTitle = tags != null && tags.title.length() > 0 ? tags.title : trackItem.title;
                        trackInfoAlbum = tags != null ? tags.album : "";
                        trackInfoArtist = tags != null ? tags.artist : "";
                        trackInfoYear = tags != null ? tags.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (trackItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String fileName = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when set: folder "sounds" and uri
                        // "a.mp3" give "sounds/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    fillTrackInfo(trackItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                FileInfoTask fileInfoTask = new FileInfoTask(infoListener);
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{trackItem.uri});
                return;
            }

            // No pending item, for example after a cancelled fetch, so the progress dialog is just
            // removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    } // onPrepareDialog(int id, Dialog dialog)

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu(Menu menu)

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // The request code is the GROUP_SET_* id passed when asking, and pendingPosition still
        // holds the track. Any grant result is followed by clearing the pending request.
        switch (requestCode) {
            case GROUP_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // switch (requestCode)
        pendingType = -1;
        pendingPosition = -1;
    } // onRequestPermissionsResult

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists need work on restart: a finished expansion is run again, and a
        // saved playlist is reloaded with the 24-hour max age. Other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio97580_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
        }
    } // onRestart()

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
        // Marks that the instance is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the dialog, since the field is only set when the
        // dialog opens.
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
    } // onSaveInstanceState(Bundle outState)

    @Override
    public void onStart() {
        // Binds the audio service once per start, registers the three local receivers if not yet
        // registered, and refreshes the controls. onStop undoes each step.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Make sure the audio service is bound
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            // The START action with player type 3 goes in the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } // if (!audioServiceBound && !audioBindRequested)

        // Register audio service receiver
        if (audioServiceReceiver == null) {
            // The audio receiver gets state, now-playing text, position, track change and error
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            } // if (audioServiceReceiver != null)
        } // if (audioServiceReceiver == null)

        // Register set ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            } // if (ringtoneReceiver != null)
        }

        // Register playlist receiver
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED);
            filter.addAction(PlaylistManagerReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            } // if (playlistReceiver != null)
        }

        // Brings the controls up to date with the current service state at once.
        updatePlaybackUi();
    } // onStart()

    @Override
    public void onStop() {
        // Saves an expandable playlist unless a save is already running, cancels the cache sync,
        // unbinds the service, unregisters the receivers and clears cached views.
        super.onStop();

        if (playlistExpandable && !Radio97580_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is unbound too, so the connection does not
        // arrive after stop.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared views are looked up again on next use, and clearing trackTitleView makes
        // updatePlaybackUi set the title on restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    } // onStop()

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 means the swatch has no background colour, leaving the bar as it is; the foreground
        // is applied in any case.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout topBar = (LinearLayout) findViewById(R.id.music_controls);
            if (topBar != null) topBar.setBackgroundColor(this.toolbarColor);
        } // if (bgColor != -1)

        applyToolbarTheme(fgColor);
    } // onToolbarSwatchReady(int bgColor, int fgColor)

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
     * Broadcast Receivers
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone broadcasts are received with no UI change.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update
            }
            else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update
            }
        } // onReceive
    } // class SetRingtoneReceiver extends BroadcastReceiver

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        private static final String ACTION_ERROR = "com.galravik.unitedkingdomradio.Radio97580.PlaylistManager.broadcast.ERROR";

        private static final String ACTION_PLAYLIST_EXPANDED = "com.galravik.unitedkingdomradio.Radio97580.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        private static final String ACTION_PLAYLIST_LOADED = "com.galravik.unitedkingdomradio.Radio97580.PlaylistManager.broadcast.PLAYLIST_LOADED";
        private static final String ACTION_PLAYLIST_NOT_LOADED = "com.galravik.unitedkingdomradio.Radio97580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        private static final String ACTION_PLAYLIST_SAVED = "com.galravik.unitedkingdomradio.Radio97580.PlaylistManager.broadcast.PLAYLIST_SAVED";

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean updateService = true;

            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Only hand the new playlist to the service if it has none or the same one
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    // This is decided before playlist is replaced, so it compares the service's
                    // playlist with the old one.
                    updateService = false;
                }

                // Each loaded playlist gets getRepeatMode(), the stored repeat mode, plus the
                // current shuffle mode. These replace the modes the playlist was loaded with.
                final Playlist.RepeatMode newRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode newShuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio97580_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    // applyServicePlaylist may hand over the playlist already; the updateService
                    // step below hands it over again when allowed.
                    applyServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // Saving the loaded playlist keeps the file current for the next launch.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A service paused on this playlist makes the time blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                } // if (newPlaylist != null)
                return;
            } // if (ACTION_PLAYLIST_LOADED.equals(action))

            if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist is usable, so it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            } // if (ACTION_PLAYLIST_NOT_LOADED.equals(action))

            if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same handling as a load, except that it does not save, since the expand request
                // asked the service to save, and it hides the spinner.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                final Playlist.RepeatMode newRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode newShuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio97580_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    applyServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                } // if (newPlaylist != null)

                hideRefreshAction();
                return;
            } // if (ACTION_PLAYLIST_EXPANDED.equals(action))

            // Only errors with status ERROR_EXPANDING hide the spinner; valueOf throws if the
            // status name matches no constant.
            if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_ERROR.equals(action)) {
                String extra = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");

                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    } // switch (status)
                } // if (extra != null)
            } // if (ACTION_ERROR.equals(action))
        } // onReceive(Context context, Intent intent)
    } // class PlaylistManagerReceiver extends BroadcastReceiver

    /**
     * Receives nothing: onReceive is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } // class AudioCacheServiceReceiver extends BroadcastReceiver

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");

                // Preparing shows the pause button and resets the time; Stopped resets progress
                // and clears the title; Playing restarts the progress loop through
                // updatePlaybackUi; Paused starts blinking.
                switch (AudioService.PlaybackState.valueOf(extra)) {
                    case Preparing:
                        if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already shows the no_track placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) setTrackTitleText("");
                        break;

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
                } // switch

                // Every state change redraws the list so each row shows its current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            } // if STATE_CHANGED

            if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int currentPosition = intent.getIntExtra(
                            "com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(formatTime(currentPosition));
                    return;
                } // if (seekBar != null)

                int currentPosition = intent.getIntExtra(
                        "com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                setCurrentTimeText(formatTime(currentPosition));
                return;
            } // if POSITION_CHANGED

            if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows the no_track placeholder, while new text arriving
                // with playback stopped blanks the title unless it already shows that placeholder.
                if (extra != null && extra.length() != 0) {
                    // Don't show the text while playback is stopped
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        extra = "";
                    }
                } // if (extra != null && extra.length() != 0)
                else {
                    extra = getString(R.string.no_track);
                }
                setTrackTitleText(extra);
                return;
            } // if NOW_PLAYING_TEXT_CHANGED

            // TRACK_CHANGED is received but causes no change; ERROR shows its message in the title
            // line.
            if (!"com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitleText(errorMessage);
            } // if ERROR
        } // onReceive
    } // class AudioServiceReceiver extends BroadcastReceiver

    /**
     * Brings the cache state of the playlist's items in line with the files on disk and
     * the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reaches the playlist, services and views through this reference, so it
         * must be set before execute.
         */
        Radio97580 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both flags are read once per run and used for every item.
                boolean storageAvailable = NetworkState.isCachingAllowed();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // While another playlist is playing, the placeholder AudioItem.empty() stands
                    // in for the current item.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A completed item whose file is gone, or whose storage is
                                // unavailable, is marked not completed.
                                if (cacheItem.completed) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are sent for download only when downloading is
                                // allowed, and never for live streams.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is
                            // skipped.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCompleted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Reports whether any cache item was changed, so onPostExecute can redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for an uncancelled run that changed something and while the
            // recycler exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    } // class CacheSyncTask extends AsyncTask
}
