/*
 * Shows a playlist of radio streams in a RecyclerView and drives playback through a bound
 * AudioService, keeping the service's playlist in step with its own. onCreate either builds the
 * playlist at once from resource arrays or asks Radio97574_PlaylistManager to load or expand it.
 * The manager answers with local broadcasts, which PlaylistManagerReceiver handles by installing
 * the playlist, syncing it with the service and refreshing the adapter. onStart binds the service
 * and registers the receivers; onStop unbinds and unregisters them, and saves the playlist when it
 * is expandable. Service broadcasts update the title, elapsed time, play/pause buttons and blink
 * timer, while the context menu offers track info, sharing, downloads and a permission chain for
 * setting ringtone, notification or alarm sounds.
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

public class Radio97574
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * as "StatusText", restored in onCreate, and compared with the no_track string when playback
     * stops.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog fills
     * its rows and onSaveInstanceState reads its scroll position, so it is only meaningful after
     * dialog 2 has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, in pixels. It is saved across recreation and
     * reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new
     * item.
     */
    int trackInfoScrollY;
    /**
     * The trackTitle to trackDescription fields are the text of the track info dialog.
     * showTrackInfo sets album, artist and year to "", so those rows stay hidden unless the values
     * come back from a saved bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to pick a fetch task, cleared by showTrackInfo or a cancel, and saved as
     * "GettingTrackInfo" so a recreated activity resumes the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled with interruption when the progress dialog is
     * cancelled and in onDestroy, and set to null by showTrackInfo once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with an item's uri by hasNewHtml; a live stream whose uri equals this value gets
     * empty info without a network fetch. Declared volatile and carried across recreation as
     * "LastBad7Html".
     */
    volatile String lastBad7Html;
    /**
     * True when the track arrays need expanding through the playlist manager. It decides whether
     * onCreate loads asynchronously, whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 once both a playlist and the service exist. It is set only on a
     * fresh launch that did not come from a notification, and is cleared by refreshAdapter or
     * onServiceConnected after being acted on.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner when it builds the menu.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists
     * and is saved as "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be open. Its OK button and cancel clear it, and
     * it is saved so that a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHandle cacheStatus;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate picks the default station through StationNames; the share actions
     * use it for their fallback text.
     */
    int stationId = -1;
    /**
     * The two permission fields hold a pending request across the rationale dialog, the system
     * settings screen and the permission callback. -1 means nothing is pending. The code is 1, 2
     * or 3 (ringtone, notification, alarm) and the item is a playlist index.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestItem = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the control icons and text, replaced by applyToolbarColor. The alternate colour is
     * derived from it through the toolbar theme's accent.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarThemeColorAlt = -536870913;
    /**
     * serviceBound is set once the connection callback runs. serviceBinding marks a bindService
     * call still in flight, so that onStart and playTrack do not bind a second time. onStop
     * unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context menu entries and their handlers. Ringtone, notification and
     * alarm start false and share starts true; nothing in this class changes them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created with no arguments, so it posts to the looper of the thread that builds the activity.
     * showTrackInfo and the asset failure path use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. It takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Bound in onStart and playTrack. On connect it adopts or supplies the playlist and performs
     * any pending auto-play, which waits here when the playlist was ready before the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; all later code still guards each
            // use of audioService against null.
            Radio97574.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Refreshes the title, time and buttons at once, because broadcasts sent before
            // binding were dropped by the receiver's isPlayingThisPlaylist check.
            Radio97574.this.updatePlaybackUi();
            // When the service is already paused on this playlist the blinker is stopped, so the
            // time label no longer toggles its visibility.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                blinker.stop();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already holds the same playlist, so its instance is adopted and
                    // the current index and state are shared. The adapter is pointed at that
                    // instance too, so list highlights follow the service.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it takes this activity's
                    // playlist. When it holds a different, non-empty playlist, neither branch runs
                    // and that playlist is left alone.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launching intent wins over the plain auto-play flag. Both
                // are cleared so a later reconnect does not play again. As in refreshAdapter, a
                // service that is playing, or paused on this playlist, is left alone.
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Examples: a stopped service gives true; a service paused on another station
                // gives true; one paused on this playlist or playing anything gives false, so a
                // running session is never interrupted.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !matches;
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio97574.this.playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        Radio97574.this.playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it records the service and sets the cache files;
     * on disconnect it drops the cache status along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is made active first; mergeAndDeleteCache is then called with
            // this activity's own cache file name.
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97574_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatus = null;
        }
    };
    // Toggles the elapsed-time label on each tick so that it blinks.
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Each tick flips the flag, so the label alternates between visible and invisible
                // on successive ticks.
                blinkVisible = blinkVisible ? false : true;
            }
        }
    });
    /**
     * Polls the service position once a second while playing. It reposts itself only when
     * isPlaying() is true, so the loop ends on its own after a pause or stop. A position of -1
     * means none and shows as "0:00".
     */
    private Runnable progressRunnable = new Runnable(){

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Radio97574.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        // With no position the seek bar is also given -1 and the label shows
                        // "0:00".
                        seekBar.setProgress(position);
                        Radio97574.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through the seek bar here and through the time label in
                        // the branch below. updatePlaybackUi removes callbacks from the label
                        // before posting, so a second loop is not started that way.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the label is updated, with the same -1 handling as
                // above.
                int position = audioService.getPosition();
                if (position != -1) {
                    Radio97574.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio97574.this.setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", album "LP", artist "Band" and
     * empty detail give "Song (LP, Band)". With a uri this becomes "Song (LP, Band) " followed by
     * the uri. With no title the uri alone is used, and with neither an empty string. A non-empty
     * result goes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                // The year field fills the third slot. It is called detail here and is joined
                // after album and artist with ", ".
                String detail = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDetail = detail != null && detail.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty; otherwise the title stands alone, for example "Song".
                if (hasAlbum || hasArtist || hasDetail) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasDetail) {
                            details = details + ", " + detail;
                        }
                    } else if (!hasArtist) {
                        if (hasDetail) {
                            details = details + detail;
                        }
                    } else {
                        details = details + artist;
                        if (hasDetail) {
                            details = details + ", " + detail;
                        }
                    }
                    title = details + ")";
                }
                // Inside this branch the title is non-empty, so a shareable uri is always preceded
                // by one space; an item without a shareable uri yields the title only.
                text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Any non-empty text is wrapped by the listening_to format string. An empty result is
        // returned as "" so that callers can fall back to the station name.
        return text.length() > 0 ? this.getString(com.galravik.unitedkingdomradio.R.string.listening_to, text) : "";
    }

    /**
     * Second step of the ringtone chain, after write-settings access. It stores the pending
     * request, then takes one of three paths: a rationale dialog, the system permission prompt
     * (answered in onRequestPermissionsResult), or acting at once when storage write is already
     * granted.
     */
    private void requestRingtonePermission(final int requestCode, final int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestItem = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks again only if the user presses OK; Cancel, other buttons
            // and back-dismissal all clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            default: {
                                permissionRequestCode = -1;
                                permissionRequestItem = -1;
                                return;
                            }
                            // The negative and any other button fall through to dropping the
                            // pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The code is read from the field, not the captured parameter, so
                                // the value stored when this method was entered is the one passed
                                // on.
                                ActivityCompat.requestPermissions(Radio97574.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                        }
                        permissionRequestCode = -1;
                        permissionRequestItem = -1;
                    }

                };
                this.showPermissionDialog(this.getString(com.galravik.unitedkingdomradio.R.string.file_save_permission_request), onClickListener, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRequestItem = -1;
                    }

                });
                return;
            }
            // No rationale needed: the system prompt appears and its answer arrives in
            // onRequestPermissionsResult with this same request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission is already held. Request codes map to sound types as 1 to 1, 2 to 2 and 3 to
        // 4, which is the numbering getSoundTypeName and SetRingtoneService expect.
        switch (requestCode) {
            default: {
                break;
            }
            case 1: {
                this.setRingtoneFromItem(itemIndex, 1);
                break;
            }
            case 2: {
                this.setRingtoneFromItem(itemIndex, 2);
                break;
            }
            case 3: {
                this.setRingtoneFromItem(itemIndex, 4);
                break;
            }
        }
        // The request is consumed here; the rationale and prompt paths clear it in their own
        // callbacks instead.
        this.permissionRequestCode = -1;
        this.permissionRequestItem = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist and passes the age limit
     * as MAX_AGE_MILLISECS. The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97574.PlaylistManager.action.LOAD", null, (Context)this, Radio97574_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97574_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Final step of a track info fetch, called from the fetch listeners and from onPrepareDialog.
     * Task state is cleared at once, and the dialog swap is posted to the handler so it runs on
     * the handler's thread even when a background callback calls this.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackResult) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds a fresh dialog and onPrepareDialog starts a new fetch.
                    Radio97574.this.removeDialog(3);
                    String shoutcast;
                    // TrackInfo2.empty() is compared by identity, so only that shared instance
                    // counts as "no data".
                    if (trackResult != null && trackResult != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio X" and song title "Song A" give "Radio X", a
                        // blank line, then "Song A". An empty song title leaves just "Radio X".
                        Radio97574.this.trackTitle = trackResult.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle() : audioItem.title;
                        // Five lines of stream data: online or offline (status non-zero means
                        // online), current and unique listeners, peak, maximum and bitrate, each
                        // filled into its format string.
                        shoutcast = new StringBuilder()
                                .append(Radio97574.this.getString(trackResult.status != 0 ? com.galravik.unitedkingdomradio.R.string.metadata_status_online : com.galravik.unitedkingdomradio.R.string.metadata_status_offline)).append(lineSeparator)
                                .append(Radio97574.this.getString(com.galravik.unitedkingdomradio.R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners)).append(lineSeparator)
                                .append(Radio97574.this.getString(com.galravik.unitedkingdomradio.R.string.metadata_peak_listeners, trackResult.peakListeners)).append(lineSeparator)
                                .append(Radio97574.this.getString(com.galravik.unitedkingdomradio.R.string.metadata_max_listeners, trackResult.maxListeners)).append(lineSeparator)
                                .append(Radio97574.this.getString(com.galravik.unitedkingdomradio.R.string.metadata_bitrate, trackResult.bitrate)).toString();
                    } else {
                        Radio97574.this.trackTitle = audioItem.title;
                        shoutcast = "";
                    }
                    Radio97574.this.trackShoutcast = shoutcast;
                    Radio97574.this.trackArtist = "";
                    Radio97574.this.trackAlbum = "";
                    Radio97574.this.trackYear = "";
                    Radio97574.this.trackDescription = audioItem.description;
                    Radio97574.this.trackInfoScrollY = 0;
                    Radio97574.this.showingTrackInfo = true;
                    // All dialog fields are set before showDialog(2), because onPrepareDialog
                    // reads them to decide which rows to show.
                    Radio97574.this.showDialog(2);
                    Radio97574.this.hasNewHtml(audioItem.uri);
                }

            });
        }
    }

    /**
     * Shuffle mode lives in three places that must agree: this playlist, the service's playlist
     * (possibly the same object) and the PLAYLIST_MODE preference that getPlaylistMode reads
     * first. commit writes synchronously.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode rather than the field, then to this
     * playlist and the REPEAT_MODE preference that getRepeatMode reads on every load.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; back or
     * an outside touch reaches the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder((Context)this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The playing flag counts only while the service holds this playlist, so another station's
     * playback shows the play button here. Exactly one of play and pause is visible, and both
     * views are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.galravik.unitedkingdomradio.R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.galravik.unitedkingdomradio.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null uri and for the uri stored in lastBad7Html. In onPrepareDialog a
     * false result skips the stream fetch.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBad7Html);
    }

    /**
     * First step of the ringtone chain on devices that gate system settings. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the chain from there.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestItem = itemIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        permissionRequestCode = -1;
                        permissionRequestItem = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                }
                permissionRequestCode = -1;
                permissionRequestItem = -1;
            }

        };
        this.showPermissionDialog(this.getString(com.galravik.unitedkingdomradio.R.string.write_settings_permission_request), onClickListener, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionRequestItem = -1;
            }

        });
    }

    /**
     * A single Toast is created lazily and reused, so quick successive messages replace its text
     * instead of queueing separate toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText((Context)this, (CharSequence)"", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A colour of -1 means take the text colour from the toolbar theme. If that theme is missing,
     * the previous toolbarThemeColor is kept. The colour then tints the play, pause and stop icons
     * and colours the title and time text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, com.galravik.unitedkingdomradio.R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.toolbarThemeColor = color;
            }
        } else {
            this.toolbarThemeColor = color;
        }
        this.toolbarThemeColorAlt = this.toolbarThemeColor;
        int themeId = ThemeUtils.getThemeResId(this, com.galravik.unitedkingdomradio.R.attr.toolbar_theme);
        if (themeId != 0) {
            // The alternate colour comes from the theme's accent, with the main colour handed in
            // as the second argument.
            this.toolbarThemeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.toolbarThemeColor);
        }
        ImageView imageView = (ImageView)this.findViewById(com.galravik.unitedkingdomradio.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(com.galravik.unitedkingdomradio.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(com.galravik.unitedkingdomradio.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarThemeColor);
        }
        textView = (TextView)this.findViewById(com.galravik.unitedkingdomradio.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarThemeColor);
        }
        imageView = (ImageView)this.findViewById(com.galravik.unitedkingdomradio.R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * a phone for the ringtone type. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setRingtoneFromItem(int itemIndex, int soundType) {
        if (Radio97574.isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText((Context)this, (CharSequence)this.getString(com.galravik.unitedkingdomradio.R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1 (ringtone) needs telephony; notification and alarm sounds are
                    // allowed on devices without a phone.
                    if (!this.hasPhoneService() && soundType == 1) {
                        Toast.makeText((Context)this, com.galravik.unitedkingdomradio.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent((Context)this, SetRingtoneService.class);
                    intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText((Context)this, com.galravik.unitedkingdomradio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText((Context)this, com.galravik.unitedkingdomradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // getSoundTypeName throws for anything but 1, 2 or 4, which are the only values this class
        // passes.
        String message = this.getString(com.galravik.unitedkingdomradio.R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType));
        Toast.makeText((Context)this, (CharSequence)message, Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(com.galravik.unitedkingdomradio.R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText((CharSequence)text);
        }
    }

    /**
     * Moves the local current index, then hands the playlist to the service and starts it with the
     * play action and TRACK_INDEX. The item is looked up through the adapter, so with no adapter
     * or no service only the index changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, (Context)this, this.audioService.getClass());
            intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi fetch the service's
            // now-playing text, because it sets the title only while this field is null.
            this.trackTitleView = null;
            // If the service is not yet bound, the same play intent is used to bind it; the UI
            // then refreshes from onServiceConnected instead of here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * Records the text in statusText before touching the view, so the value survives recreation
     * even when the layout has no title view yet.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(com.galravik.unitedkingdomradio.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText((CharSequence)text);
        }
    }

    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            default: {
                break;
            }
            case 4: {
                return this.getString(com.galravik.unitedkingdomradio.R.string.alarm_sound);
            }
            case 2: {
                return this.getString(com.galravik.unitedkingdomradio.R.string.notification_sound);
            }
            case 1: {
                return this.getString(com.galravik.unitedkingdomradio.R.string.ringtone);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Always returns "radio_event", built by lower-casing the category "Radio".
     */
    private static String getEventName() {
        final String category = "Radio";
        return category.toLowerCase() + "_event";
    }

    /**
     * Expanding rebuilds the playlist from the resource arrays through the playlist manager. The
     * expander placed in the manager carries path, shuffle mode and owner; the intent passes the
     * array ids and asks for a save after expanding. The spinner runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97574.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio97574_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander((Context)this);
        playlistExpander.path = "Radio97574/radio_playlist_468639_504518_97574";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        // The OFF repeat set here does not last: PlaylistManagerReceiver overwrites it with the
        // stored repeat mode when the expanded playlist arrives.
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio97574_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", com.galravik.unitedkingdomradio.R.array.Radio97574_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", com.galravik.unitedkingdomradio.R.array.Radio97574_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.galravik.unitedkingdomradio.R.array.Radio97574_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.galravik.unitedkingdomradio.R.array.Radio97574_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97574_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, then
     * restores the scroll. It performs any pending auto-play when the service is already
     * connected; otherwise the flags survive for onServiceConnected to act on.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter((RecyclerView.Adapter)new PlaylistAdapter((Context)this, (PlaylistAdapter.ItemClickListener)this, (PlaylistAdapter.ContextMenuListener)this, this.playlist, com.galravik.unitedkingdomradio.R.layout.audio_list_row_radio97574));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScroll();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Same rule as onServiceConnected: play only when the service is stopped or paused
                // on another playlist. autoPlayTrack is cleared either way, and execution falls
                // through to clear autoPlayPending too.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(0);
                }
            } else {
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * One preference file named for AudioActivity holds the shuffle and repeat modes. The list
     * position uses getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE name wins. Without one, the mode comes from this playlist, then the
     * service, then SEQUENTIAL. Enum valueOf throws IllegalArgumentException for a stored name
     * that is not a constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        String modeName = sharedPreferences != null ? sharedPreferences.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            shuffleMode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Unlike the shuffle mode, this reads only the preference: no stored value means OFF, whatever
     * the playlist holds.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        String modeName = sharedPreferences != null ? sharedPreferences.getString("REPEAT_MODE", null) : null;
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the row saved by saveListIndex, or to row 0 if none was saved.
     */
    private void restoreScroll() {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, and NO_POSITION (no
     * fully visible row) is stored as 0. Playback state and current index are stored as well when
     * a playlist exists.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist accepts as this
     * one. Most UI updates and every service broadcast handler are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 (M) writing system settings needs a separate user grant; older versions
            // always allow it.
            return Settings.System.canWrite((Context)this);
        }
        return true;
    }

    /**
     * Without a TelephonyManager the device is assumed to have a phone.
     */
    private boolean hasPhoneService() {
        // "phone" is the system service name for TelephonyManager, and PHONE_TYPE_NONE marks a
        // device without telephony.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private static boolean isStorageMounted() {
        // "mounted" is the value Environment returns when external storage is readable and
        // writable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the options menu is not built yet, the request is kept in progressWhenReady and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(com.galravik.unitedkingdomradio.R.layout.refresh_progress);
            pending = false;
        }
        this.progressWhenReady = pending;
    }

    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is set only while
     * trackTitleView is null, which holds after onStop or playTrack. The progress loop is removed
     * before being posted, so repeated calls do not stack loops.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
                this.setTimeText(timeText);
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist travels to the manager through its static setCurrentPlaylist, not the intent,
     * so it must be set before startService. Only the file name goes in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97574.PlaylistManager.action.SAVE", null, (Context)this, Radio97574_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97574_playlist.json");
        Radio97574_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Brings the given playlist in line with the one the audio service currently holds.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Index reconciliation runs only when the service holds an unequal playlist that
                // still counts as the same; a different playlist returns at once, and the service
                // keeps it.
                if (!servicePlaylist.equals((Object)this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted when it points at the item actually
                    // playing. Otherwise the playing item is found in the new list by identity,
                    // then by uri. Example: the service plays an item now at row 5 of the new
                    // list, so index 5 is used even if the service said 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // Playback state is copied whenever the service had any playlist, so row
                // highlighting matches the service.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Without a service playlist, or after reconciling, the new playlist is handed to the
            // service.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Negative positions (no row) are ignored; any other tap starts that track.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        Radio97574.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id tells onContextItemSelected which action was chosen, and the item id carries
     * the row index. Track info is offered only for a non-null item; the ringtone entry also needs
     * a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, com.galravik.unitedkingdomradio.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(com.galravik.unitedkingdomradio.R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasPhoneService()) {
                contextMenu.add(1, index, 0, com.galravik.unitedkingdomradio.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, index, 0, com.galravik.unitedkingdomradio.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, index, 0, com.galravik.unitedkingdomradio.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, com.galravik.unitedkingdomradio.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.galravik.unitedkingdomradio.R.string.Radio97574_activity_title);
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
        return this.getResources().getStringArray(com.galravik.unitedkingdomradio.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent is reachable from this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes from requestWriteSettings. If writing is now allowed and a request is pending,
     * the chain moves on to the storage permission step; if not, the request is dropped. super is
     * always called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            default: {
                break;
            }
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.permissionRequestCode != -1 && this.permissionRequestItem != -1) {
                        this.requestRingtonePermission(this.permissionRequestCode, this.permissionRequestItem);
                        break;
                    }
                } else {
                    this.permissionRequestCode = -1;
                    this.permissionRequestItem = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current index (0 with no playlist) to the bound service. Prev and next
     * control the service while it holds this playlist, and otherwise only move this playlist's
     * index and redraw the list. Without a bound service, play, pause and stop do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == com.galravik.unitedkingdomradio.R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, (Context)this, this.audioService.getClass());
                intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                Radio97574.getEventName();
                this.getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == com.galravik.unitedkingdomradio.R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, (Context)this, this.audioService.getClass()));
            }
            return;
        }
        if (id == com.galravik.unitedkingdomradio.R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass()));
            }
            return;
        }
        if (id == com.galravik.unitedkingdomradio.R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, (Context)this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText((Context)this, com.galravik.unitedkingdomradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == com.galravik.unitedkingdomradio.R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, (Context)this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText((Context)this, com.galravik.unitedkingdomradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == com.galravik.unitedkingdomradio.R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE from the effective mode that getPlaylistMode
            // reports, and toasts the new state.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.galravik.unitedkingdomradio.R.string.audio_shuffle_is_on));
                return;
            }
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.galravik.unitedkingdomradio.R.string.audio_shuffle_is_off));
            return;
        }
        if (id == com.galravik.unitedkingdomradio.R.id.indicator_repeat) {
            // The repeat mode cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
            // playlist the cycle starts from OFF, so the first press selects ONE_TRACK.
            switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.galravik.unitedkingdomradio.R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.galravik.unitedkingdomradio.R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.galravik.unitedkingdomradio.R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * An item id of -1 carries no row and goes to super. For the other groups the item id is the
     * playlist index set in onCreateItemContextMenu, and unknown groups fall to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem audioItem;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    // Only the item is recorded here; onPrepareDialog for dialog 3 picks and
                    // starts the matching fetch task.
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 each need their allow flag. Without write-settings access the chain
            // starts at the settings screen; with it, the chain goes straight to the storage
            // permission step.
            case 1: {
                if (!this.ringtoneAllowed) break;
                if (this.canWriteSettings()) {
                    this.requestRingtonePermission(1, itemId);
                    break;
                }
                this.requestWriteSettings(1, itemId);
                break;
            }
            case 2: {
                if (!this.notificationAllowed) break;
                if (this.canWriteSettings()) {
                    this.requestRingtonePermission(2, itemId);
                    break;
                }
                this.requestWriteSettings(2, itemId);
                break;
            }
            case 3: {
                if (!this.alarmAllowed) break;
                if (this.canWriteSettings()) {
                    this.requestRingtonePermission(3, itemId);
                    break;
                }
                this.requestWriteSettings(3, itemId);
                break;
            }
            case 4: {
                if (!this.shareAllowed) break;
                Intent intent = null;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        String text = this.buildNowPlayingText(audioItem);
                        // An item that yields no share text falls back to "listening to" plus the
                        // station name.
                        String shareText = text.length() == 0 ? this.getString(com.galravik.unitedkingdomradio.R.string.listening_to, StationNames.getName((Context)this, this.stationId)) : text;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText((Context)this, com.galravik.unitedkingdomradio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText((Context)this, com.galravik.unitedkingdomradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                break;
            }
            case 11: {
                if (this.playlist == null) break;
                audioItem = this.playlist.getItem(itemId);
                // Download-and-play is skipped for live streams and items that are not
                // downloadable.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                // Each PendingIntent gets its own request code from IdGenerator.next(). Otherwise
                // getService with flags 0 could return an earlier matching PendingIntent that
                // still carries its old extras.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                // The play request is wrapped so the cache service can start playback once the
                // download ends. It names the track, player type, playlist id and manager prefix,
                // plus a load intent so the playlist can be rebuilt if needed.
                Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, (Context)this, AudioService.class);
                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97574_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                }
                Intent loadIntent = Radio97574_PlaylistManager.createLoadIntent((Context)this, "Radio97574_playlist.json");
                // The nested load PendingIntent draws its own code from IdGenerator.next(), for
                // the same reason as the outer one.
                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService((Context)this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                PendingIntent pendingIntent = PendingIntent.getService((Context)this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                if (pendingIntent == null) {
                    Toast.makeText((Context)this, com.galravik.unitedkingdomradio.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // With a bound cache service the download is requested directly; otherwise a
                // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(downloadIntent);
                }
                Radio97574.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 12: {
                if (this.playlist == null) break;
                audioItem = this.playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                // Plain download without autoplay: a started intent when the cache service is not
                // bound, a direct request when it is.
                if (this.audioCacheService == null) {
                    Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                    this.startService(intent);
                    break;
                }
                this.audioCacheService.requestDownload(audioItem.uri);
                break;
            }
            case 13: {
                // Cancelling goes only through a bound cache service; without one nothing happens.
                if (this.playlist != null && this.audioCacheService != null && (audioItem = this.playlist.getItem(itemId)) != null) {
                    this.audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                Radio97574.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause acts only on the row that is the service's current item on this playlist.
                // Rows of another playlist, or other rows, are ignored.
                if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) break;
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, (Context)this, this.audioService.getClass()));
                break;
            }
            case 17: {
                if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) break;
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass()));
                break;
            }
            case 18: {
                if (this.audioService == null || this.playlist == null) break;
                boolean changed = false;
                // On the service's current item the playback is reset and the saved cache progress
                // zeroed. For other rows only the progress is zeroed, and only while the cache
                // service is bound. The list is redrawn when something changed.
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.audioService.resetPlayback();
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist == null || (audioItem = this.playlist.getItem(itemId)) == null) break;
                // Deletion uses a started DELETE intent when the cache service is not bound, and a
                // direct call when it is.
                if (this.audioCacheService == null) {
                    Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                    this.startService(intent);
                    break;
                }
                this.audioCacheService.deleteItem(audioItem.uri);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Wires the controls and list, restores saved state, then gets a playlist in one of three
     * ways: started loading through the manager, built at once from resource arrays, or waited for
     * because the manager is already busy. applyToolbarColor(-1) runs last so the inflated
     * controls exist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance((Context)this);
        this.setToolbarTitle(com.galravik.unitedkingdomradio.R.string.Radio97574_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(com.galravik.unitedkingdomradio.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.galravik.unitedkingdomradio.R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            // If the stub inflates nothing, it is hidden so no empty control bar takes space.
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.galravik.unitedkingdomradio.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.galravik.unitedkingdomradio.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(com.galravik.unitedkingdomradio.R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(com.galravik.unitedkingdomradio.R.id.recycler);
        // Fixed size lets RecyclerView skip full relayouts when only row contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager((Context)this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultId((Context)this);
        }
        boolean trackInfoPending = false;
        if (bundle != null) {
            // trackInfoPending tracks whether info was on screen or still being fetched; it then
            // selects the load age limit below.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBad7Html = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // The intent's track index is read only when bundle is null, so recreating the
            // activity does not start the track again.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the launcher gives true; a launch with fromNotification, or
        // any recreation, gives false.
        this.autoPlayPending = bundle == null && !fromNotification;
        // When the manager is idle, this activity starts the work. When it is busy, its result
        // broadcast will arrive anyway, so only the flags and spinner are restored.
        if (!Radio97574_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable((Context)this, com.galravik.unitedkingdomradio.R.array.Radio97574_track_types, com.galravik.unitedkingdomradio.R.array.Radio97574_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86,400,000 ms is 24 hours. When track info is showing or being fetched, 0 is
                // passed instead.
                long maxAge = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built here from the four resource arrays
                // and shown at once, with no round trip through the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander((Context)this);
                playlistExpander.path = "Radio97574/radio_playlist_468639_504518_97574";
                playlistExpander = playlistExpander.addTracks((Context)this, com.galravik.unitedkingdomradio.R.array.Radio97574_track_files, com.galravik.unitedkingdomradio.R.array.Radio97574_track_titles, com.galravik.unitedkingdomradio.R.array.Radio97574_track_descriptions, com.galravik.unitedkingdomradio.R.array.Radio97574_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshAdapter();
            }
        } else {
            if (bundle == null) {
                // On a fresh start the flags are computed here; after recreation the values
                // restored from the bundle are kept.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable((Context)this, com.galravik.unitedkingdomradio.R.array.Radio97574_track_types, com.galravik.unitedkingdomradio.R.array.Radio97574_track_files);
            }
            if (Radio97574_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // The volume keys control music playback.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(com.galravik.unitedkingdomradio.R.id.contentAdLayout));
        // "window" is the WindowManager service; the current display rotation is recorded.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info, and its OK button or cancel clears showingTrackInfo so it is not
     * restored later. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch
     * and removes the dialog, so the next fetch gets a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from((Context)this).inflate(com.galravik.unitedkingdomradio.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder((Context)this).setTitle(com.galravik.unitedkingdomradio.R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }

                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog((Context)this);
                dialog = progressDialog;
                progressDialog.setMessage((CharSequence)this.getString(com.galravik.unitedkingdomradio.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Radio97574.this.removeDialog(3);
                        }
                    }

                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Share is pinned to the toolbar with its icon, or removed. Refresh is kept only when
     * needRefresh, and a spinner requested earlier starts now that the item exists; otherwise the
     * item reference is dropped.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(com.galravik.unitedkingdomradio.R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(com.galravik.unitedkingdomradio.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.galravik.unitedkingdomradio.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.galravik.unitedkingdomradio.R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(com.galravik.unitedkingdomradio.R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.galravik.unitedkingdomradio.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(com.galravik.unitedkingdomradio.R.id.contentAdLayout));
    }

    /**
     * Cancels the fetch task, stops the blinker and removes the progress loop from the label
     * before dropping the service reference.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items apply the mode silently and leave handled false, so super also receives
     * them. Repeat items need a playlist. Refresh saves the scroll position before expanding,
     * because expansion replaces the adapter's playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case com.galravik.unitedkingdomradio.R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case com.galravik.unitedkingdomradio.R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case com.galravik.unitedkingdomradio.R.id.repeat_mode_all: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            case com.galravik.unitedkingdomradio.R.id.repeat_mode_single: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            case com.galravik.unitedkingdomradio.R.id.repeat_mode_off: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            case com.galravik.unitedkingdomradio.R.id.goto_current_track: {
                // This entry always shows the no_current_track toast.
                Toast.makeText((Context)this, com.galravik.unitedkingdomradio.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case com.galravik.unitedkingdomradio.R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case com.galravik.unitedkingdomradio.R.id.refresh: {
                this.saveListIndex();
                this.expandPlaylist();
                Radio97574.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case com.galravik.unitedkingdomradio.R.id.share: {
                String text = "";
                // With a current service track, the service's now-playing text is used unless it
                // equals the no_track string, and a shareable uri is appended after a space.
                // Otherwise this playlist's current item is formatted by buildNowPlayingText.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(com.galravik.unitedkingdomradio.R.string.no_track))) {
                        text = this.getString(com.galravik.unitedkingdomradio.R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(com.galravik.unitedkingdomradio.R.string.listening_to, StationNames.getName((Context)this, this.stationId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
        }
        if (handled) return true;
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved here so that restoreScroll can bring it back after a reload
        // or relaunch.
        this.saveListIndex();
        this.retainedInstance = false;
    }

    /**
     * For dialog 2, each of the artist, album, year, stream and description sections is shown only
     * when its text is non-empty, and an empty title shows track_has_no_title. For dialog 3, a
     * fetch is started according to the pending item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.title_text);
                if (titleText != null) {
                    titleText.setText((CharSequence)(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : this.getString(com.galravik.unitedkingdomradio.R.string.track_has_no_title)));
                }
                View artistHeading = this.trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText((CharSequence)this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText((CharSequence)this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText((CharSequence)this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText((CharSequence)this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText((CharSequence)this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll is applied in a posted runnable, so it runs after
                            // onPrepareDialog returns rather than inside it.
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio97574.this.trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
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
        } else if (id == 3) {
            final AudioItem description = this.pendingItem;
            if (description != null) {
                // Live streams use StreamInfoTask when hasNewHtml allows; otherwise they get empty
                // info straight away.
                if (description.type.isLiveStream()) {
                    if (this.hasNewHtml(description.uri)) {
                        this.pendingItem = description;
                        StreamInfoTask.ResolveListener debugging = new Radio97574StreamInfoListener(this, description);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(debugging);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{description.uri});
                        return;
                    }
                    this.showTrackInfo(description, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = description;
                TrackInfoCallback onCompleteListener = new Radio97574TrackInfoCallback(this, description);
                // Bundled assets are read through a file descriptor. Example: folder "music" and
                // uri "a.mp3" open "music/a.mp3".
                if (description.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(onCompleteListener);
                    this.infoTask = assetInfoTask;
                    try {
                        String uri = description.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        // An asset that cannot be opened still ends the flow: the task state is
                        // cleared and empty info is shown through the handler, so the progress
                        // dialog is replaced.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    showTrackInfo(description, TrackInfo2.empty());
                                }

                            });
                        }
                        return;
                    }
                }
                // Any other item is read by FileInfoTask from its uri.
                FileInfoTask metadataFetchTask = new FileInfoTask(onCompleteListener);
                this.infoTask = metadataFetchTask;
                metadataFetchTask.execute(new String[]{description.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed in
            // a posted runnable after this call returns.
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }

                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * grantResults is empty when the request was interrupted. The pending request is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // Request code 3 maps to sound type 4, as in requestRingtonePermission, and the
                // item comes from permissionRequestItem stored before the prompt.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setRingtoneFromItem(this.permissionRequestItem, 1);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setRingtoneFromItem(this.permissionRequestItem, 2);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setRingtoneFromItem(this.permissionRequestItem, 4);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.permissionRequestItem = -1;
    }

    /**
     * Only expandable playlists are reloaded on return. A stored EXPANDED status expands again,
     * SAVED reloads with the 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio97574_PlaylistManager.readStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror the reads in onCreate. The scroll position is read live from the dialog only
     * while it shows; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the audio service once (the binding flag guards repeats), and
     * registers the three receivers. onStop sets the receivers to null, so each start registers
     * them afresh. The final UI refresh does nothing until the service is connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType((Context)this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, (Context)this, AudioService.class);
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97574.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97574.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97574.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when no save or expand is already running in the manager.
        if (this.playlistExpandable && !Radio97574_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds even while a bind is still in flight, since bindService has already registered
        // the connection.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping these views makes the next start look them up again; a null title view also
        // lets updatePlaybackUi reset the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the control bar background alone. The text colour always goes through
     * applyToolbarColor, where -1 selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(com.galravik.unitedkingdomradio.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.galravik.unitedkingdomradio.R.layout.audio_main);
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace this one,
     * take the stored repeat and shuffle modes, are synced with the service and shown. A failed
     * load starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.galravik.unitedkingdomradio.Radio97574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the playlist about to be replaced. A null service gives false; a
                // service holding another station's playlist gives false; one holding no playlist
                // or this one gives true.
                if (Radio97574.this.audioService == null || Radio97574.this.audioService.getPlaylist() != null && !Radio97574.this.audioService.getPlaylist().isSamePlaylist(Radio97574.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Radio97574.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio97574.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio97574_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio97574.this.playlist = loadedPlaylist;
                    // A loaded playlist always gets the stored repeat mode and the current shuffle
                    // mode, whatever it was saved with.
                    Radio97574.this.playlist.repeatMode = repeatMode;
                    Radio97574.this.playlist.shuffleMode = shuffleMode;
                    // Sync, adapter refresh, then save. An expanded playlist is not saved here
                    // because its expand request already asked for SAVE_AFTER_EXPANDING.
                    Radio97574.this.syncPlaylistWithService(Radio97574.this.playlist);
                    Radio97574.this.refreshAdapter();
                    Radio97574.this.savePlaylist();
                    if (updateService) {
                        // updateService can only be true when audioService was non-null at the
                        // check above.
                        Radio97574.this.audioService.setPlaylist(Radio97574.this.playlist);
                        Radio97574.this.audioService.playerType = 3;
                    }
                    Radio97574.this.updatePlaybackUi();
                    if (Radio97574.this.audioService != null && Radio97574.this.isPlayingThisPlaylist() && Radio97574.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio97574.this.blinker != null) {
                        Radio97574.this.blinker.stop();
                    }
                }
                return;
            }
            if ("com.galravik.unitedkingdomradio.Radio97574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                Radio97574.this.expandPlaylist();
                return;
            }
            if ("com.galravik.unitedkingdomradio.Radio97574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio97574.this.audioService == null || Radio97574.this.audioService.getPlaylist() != null && !Radio97574.this.audioService.getPlaylist().isSamePlaylist(Radio97574.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Radio97574.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio97574.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio97574_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio97574.this.playlist = expandedPlaylist;
                    Radio97574.this.playlist.repeatMode = repeatMode;
                    Radio97574.this.playlist.shuffleMode = shuffleMode;
                    Radio97574.this.syncPlaylistWithService(Radio97574.this.playlist);
                    Radio97574.this.refreshAdapter();
                    if (updateService) {
                        Radio97574.this.audioService.setPlaylist(Radio97574.this.playlist);
                        Radio97574.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager supplied no playlist.
                Radio97574.this.stopRefreshSpinner();
                return;
            }
            if (!"com.galravik.unitedkingdomradio.Radio97574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galravik.unitedkingdomradio.Radio97574.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action. For ERROR only the ERROR_EXPANDING status
                // matters, and valueOf throws on a status name that is not a PlaylistStatus
                // constant.
                String status = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Radio97574.this.stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service holds this playlist,
     * so another station's events never change this screen.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio97574.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: the title comes from the service, pause is shown, the blinker
                    // starts and the time resets to "0:00".
                    case Preparing: {
                        if (Radio97574.this.audioService != null) {
                            Radio97574.this.setTrackTitle(Radio97574.this.audioService.getNowPlayingText());
                        }
                        Radio97574.this.updatePlayPauseButtons(true);
                        if (Radio97574.this.blinker != null && Radio97574.this.timeCurrentView != null) {
                            Radio97574.this.blinker.start();
                            Radio97574.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio97574.this.seekBar != null) {
                            Radio97574.this.seekBar.setProgress(0);
                        }
                        Radio97574.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped: the seek bar is looked up lazily and reset, play is shown and
                        // the blinker starts. The title is cleared unless it already reads
                        // no_track.
                        if (Radio97574.this.seekBar == null) {
                            Radio97574.this.seekBar = (SeekBar)Radio97574.this.findViewById(com.galravik.unitedkingdomradio.R.id.seekbar);
                        }
                        if (Radio97574.this.seekBar != null) {
                            Radio97574.this.seekBar.setProgress(0);
                        }
                        Radio97574.this.setTimeText("0:00");
                        Radio97574.this.updatePlayPauseButtons(false);
                        if (Radio97574.this.blinker != null && Radio97574.this.timeCurrentView != null) {
                            Radio97574.this.blinker.start();
                            Radio97574.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio97574.this.statusText != null && !Radio97574.this.statusText.equals(Radio97574.this.getString(com.galravik.unitedkingdomradio.R.string.no_track))) {
                            Radio97574.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing: updatePlaybackUi restarts the one-second progress loop, and the
                        // blinker starts.
                        Radio97574.this.updatePlaybackUi();
                        Radio97574.this.updatePlayPauseButtons(true);
                        if (Radio97574.this.blinker != null && Radio97574.this.timeCurrentView != null) {
                            Radio97574.this.blinker.start();
                            Radio97574.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        Radio97574.this.updatePlayPauseButtons(false);
                        // Paused: only the blinker stops; the progress loop ends by itself because
                        // it reposts only while playing.
                        if (Radio97574.this.blinker != null) {
                            Radio97574.this.blinker.stop();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so that row indicators follow the service.
                RecyclerView.Adapter adapter = Radio97574.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio97574.this.seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    Radio97574.this.seekBar.setProgress(position);
                    Radio97574.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                Radio97574.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // Example: empty text shows no_track. If the service is stopped and the title is
                // not no_track, the title is cleared to "". Otherwise the broadcast text is shown
                // as sent.
                String title = nowPlaying == null || nowPlaying.length() == 0 ? Radio97574.this.getString(com.galravik.unitedkingdomradio.R.string.no_track) : (Radio97574.this.audioService != null && Radio97574.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio97574.this.statusText != null && !Radio97574.this.statusText.equals(Radio97574.this.getString(com.galravik.unitedkingdomradio.R.string.no_track)) ? "" : nowPlaying);
                Radio97574.this.setTrackTitle(title);
                return;
            }
            if (!"com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED needs nothing here; an ERROR puts its message in the title when
                // one is sent.
                String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio97574.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and the playback state off the UI thread.
     * Completed entries without a usable file are unmarked, DOWNLOADED entries are completed or
     * reset, and QUEUED ones are re-requested when downloads are allowed. It returns whether
     * anything changed.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Radio97574 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // The network rules are read once per run, so a change in network state mid-run
                // does not affect the loop.
                boolean keepCached = NetworkState.isCachingAllowed();
                boolean queueDownloads = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // comparison item for isSameTrack below.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // isCancelled is checked between items, so cancel(true) in onStop stops the
                    // loop before the next item.
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                        if (this.activity.audioCacheService.isItemAvailable(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            if (cacheItem.completed) {
                                // A completed entry stays completed only if caching is allowed and
                                // its non-empty file name resolves through getItemPath to a file
                                // that exists; otherwise it is marked incomplete.
                                if (!(keepCached && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())) {
                                    this.activity.audioCacheService.setItemCompleted(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                    this.activity.audioCacheService.setItemCompleted(uri, true);
                                } else {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state comes from the cacheItem fetched before the updates above,
                            // not from the cache service afresh.
                            CacheItem.CacheState state = cacheItem.state;
                            if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    this.activity.audioCacheService.requestDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Only the current item of this playlist gets a live state: STREAMING or
                        // PLAYING while playing, PAUSED while paused. A stopped service leaves the
                        // item's state as it was.
                        if (!isCurrentPlaylist || !isCurrentItem) continue;
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                            continue;
                        }
                        if (!this.activity.audioService.isPaused()) continue;
                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                        changed = true;
                    }
                } else {
                    // Without a bound audio service, only the file reconciliation runs, and
                    // playback marks are left untouched.
                    int count = this.activity.playlist.size();
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (!this.activity.audioCacheService.isItemAvailable(uri)) continue;
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        if (cacheItem.completed) {
                            if (keepCached && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) continue;
                            this.activity.audioCacheService.setItemCompleted(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (keepCached && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                this.activity.audioCacheService.setItemCompleted(uri, true);
                            } else {
                                this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when the run was not cancelled and changed something.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
