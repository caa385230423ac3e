/*
 * Drives a radio station list screen: it obtains a playlist of stations, shows it in a
 * RecyclerView and controls playback through a bound AudioService. An expandable playlist comes
 * from Radio97565_PlaylistManager, which loads, expands or saves a JSON file and reports back by
 * local broadcast to PlaylistManagerReceiver; any other playlist is built straight from
 * string-array resources in onCreate. Playback commands go to the service as intents, and its
 * state changes come back as local broadcasts to AudioServiceReceiver, which updates the title,
 * elapsed time, blinking and play/pause buttons. Context-menu actions cover track info lookups
 * (progress dialog 3, then info dialog 2), sharing, cache downloads, and setting a track as a
 * ringtone, notification or alarm sound behind write-settings and storage permissions. Binding and
 * receiver registration happen in onStart and are undone in onStop, so broadcasts reach this
 * screen only while it is started.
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

public class Radio97565 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background of the music controls bar, set in onToolbarSwatchReady only when a real swatch
     * colour (not -1) arrives.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found. It is saved
     * as "StatusText" and re-applied in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED
     * handling compares it with the no_track string.
     */
    private String statusText;
    /**
     * Bound player service, taken from the binder in playerConnection. It stays null until the
     * connection arrives and is cleared in onDestroy, so each use checks it first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service. While it is null, the download and delete menu actions fall back to
     * starting AudioCacheService with an explicit intent, and the cancel action does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache-state reconciliation task; onStop cancels it and drops the reference.
     */
    private Radio97565.PlaylistLoadTask loadTask;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, saved only while the dialog is showing and
     * applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. They are filled by applyShoutcastInfo or by the tag lookup callback
     * and carried through recreation in the instance bundle, so the dialog can be rebuilt after a
     * rotation without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress; non-null means progress dialog 3 is pending. It is
     * saved under "GettingTrackInfo", and a restored value makes onCreate treat track info as
     * being restored.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task. Cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last stream whose status lookup failed with a request or not-a-status-page error.
     * isNewTrackUrl returns false for it, so dialog 3 shows empty stream info instead of querying
     * it again. Declared volatile so a write is visible to any thread that later reads it.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays make the playlist expandable. Such a playlist is loaded,
     * expanded and saved through Radio97565_PlaylistManager, saved again in onStop and reloaded in
     * onRestart; otherwise it is built straight from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Start track 0 once the playlist and the service are both ready. Set in onCreate only for a
     * fresh launch that did not come from a notification, and cleared after the first attempt.
     */
    private boolean autoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item; null before the options menu is created or when the refresh item has been
     * removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was requested before refreshItem existed.
     * onCreateOptionsMenu replays the request, and the flag is kept in the instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is open. The dialog's OK and cancel listeners clear it, and
     * onCreate restores it from the bundle.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It is built from resources, replaced by the playlist manager's
     * result, or swapped for the service's own instance when both describe the same playlist; it
     * can be null until one of these happens.
     */
    private Playlist playlist;
    private CacheHandle cacheHandle;
    /**
     * Player views looked up lazily by id. seekBar and trackTitleView are nulled in onStop, so the
     * next use looks them up again; a null trackTitleView also makes updatePlaybackUi write the
     * service's now-playing text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Station id used for the share text when no track text is available; -1 until onCreate takes
     * the default from StationNames.
     */
    int listenerId = -1;
    /**
     * Action and track waiting on a permission: request code 1, 2 or 3 for ringtone, notification
     * or alarm sound, and the track index. Both are -1 when nothing is pending and are cleared
     * once the request is handled or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Icon and text colour of the player controls and its accent variant; applyToolbarColor
     * replaces them with the toolbar theme's colours or the swatch text colour when those are
     * available.
     */
    private int textColor = -536870913;
    private int highlightColor = -536870913;
    /**
     * serviceBound is set once the player connection arrives; serviceBinding marks a bind call
     * made and not yet undone. onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the per-track context menu: each decides both whether its entry is
     * added and whether a selection of it is acted on. The ringtone entry additionally needs
     * telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the paused-time blink, flipped on every BlinkTimer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; used to
     * run dialog and toast work from lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, -1 when the default display is unavailable.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create
     * so recreation does not replay it; -1 means none. It takes priority over autoPlay and is
     * cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it refreshes the player UI, reconciles the activity's
     * playlist with the service's, and performs the one pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder exposes the service through serviceRef; the result can be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            updatePlaybackUi();
            // The blink timer does not survive recreation, so a service found paused on this
            // playlist restarts the blinking elapsed time.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist with the same content, the
                // activity adopts the service's instance so the list shows the service's current
                // index and state. If the service holds nothing, it receives this playlist. A
                // different non-empty playlist in the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();
                // A track named by the launching intent wins over the plain auto-play of track 0.
                // Both flags are cleared so playback starts at most once per creation. As in
                // refreshPlaylistView, playback starts only when the service is stopped, or paused
                // on a different playlist.
                final boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean canStart = audioService.isStopped() || audioService.isPaused() && !sameAs;
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    // Returning here keeps the plain auto-play of track 0 from running as well.
                    autoPlayTrack = -1;
                    autoPlay = false;
                    return;
                }
                if (autoPlay) {
                    if (canStart) {
                        playTrackAt(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the shared "audio_cache.dat" file and
     * calls mergeAndDeleteCache with this screen's own cache file name; on disconnect it drops the
     * cache handle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97565_cache.dat");
            isAudioCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            cacheHandle = null;
            isAudioCacheEnabled();
        }
    };

    // Toggles the elapsed time view to make it blink while playback is paused.
    private BlinkTimer progressToggler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                final TextView view = timeCurrentView;
                int visibility;
                if (blinkVisible) {
                    // INVISIBLE rather than GONE, so the time keeps its space while
                    // blinking.
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                // Flipping after each tick makes the next tick apply the opposite visibility.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once, then reposts itself one second later for as
     * long as the service reports playing, so the chain ends by itself on pause or stop.
     * updatePlaybackUi starts it and onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // -1 means the service has no position yet; the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio97565.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isTimeDisplayEnabled();
                // Without a seek bar only the time text is updated, and the chain is posted on the
                // time view instead.
                final int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio97565.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the text wrapped in the listening_to string. Title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; album "B" alone gives "Song (B)"; no details gives "Song". A
     * shareable URL follows after one space. Without a title only the URL is used, and with
     * neither, or a null item, the result is empty.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        final String withArtist = details + artist;
                        // With an artist the album follows after a comma: artist "A", album "B"
                        // and year "1999" give "Song (A, B, 1999)".
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // Neither artist nor album: only the year goes inside, as in "Song
                        // (1999)".
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Example: "Song (A)" with a shareable URI U becomes "Song (A) U"; without a
                // shareable URI the URL is left out.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result lets both share handlers fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Runs a ringtone, notification or alarm action once writing to storage is allowed. The
     * pending fields are recorded first because the permission answer arrives later in
     * onRequestPermissionsResult, which uses the same request code and reads the track from
     * pendingTrackIndex. Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the ringtone,
     * notification and alarm types named by getRingtoneTypeName.
     */
    private void requestRingtoneOrSound(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Any result but PERMISSION_GRANTED needs a request first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the explanation dialog comes first and its OK
            // button makes the request; otherwise the request is made straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Any button but BUTTON_POSITIVE, or a
                            // cancel, drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio97565.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio97565.this.pendingRequestCode);
                                return;
                            default:
                                Radio97565.this.pendingRequestCode = -1;
                                Radio97565.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio97565.this.pendingRequestCode = -1;
                        Radio97565.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Permission already granted: the action runs now.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        // Cleared so a later onActivityResult cannot replay this finished action.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks Radio97565_PlaylistManager to load the saved Radio97565_playlist.json, passing the
     * allowed age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter starts an expansion
     * from resources. Callers here pass 86400000 (24 hours) or 0.
     */
    private void startLoadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.action.LOAD",
                null, this, Radio97565_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97565_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Delivers a stream lookup result. The task fields are cleared at once, and the dialog work is
     * posted to handler so it runs on the main thread after the current callback returns: progress
     * dialog 3 is removed, the stream texts are built, the scroll is reset and dialog 2 is shown,
     * in that order so onPrepareDialog for dialog 2 sees the new texts.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio97565.this.removeDialog(3);
                    applyShoutcastInfo(item, info);
                    Radio97565.this.trackInfoScrollY = 0;
                    Radio97565.this.showingTrackInfo = true;
                    Radio97565.this.showDialog(2);
                    Radio97565.this.isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which can
     * be separate objects, then stores its name under PLAYLIST_MODE in the shared audio
     * preferences, where getPlaylistMode reads it back. commit writes synchronously. A null or
     * empty message, as from the options menu, shows no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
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
     * Same pattern for repeat: the service is told through setRepeatMode, the activity's playlist
     * gets the field, and the name is stored under REPEAT_MODE for getRepeatMode.
     * PlaylistManagerReceiver applies that stored value to every playlist it receives.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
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
     * Fills the dialog 2 texts for a live stream. Artist, album and year are always emptied, so
     * onPrepareDialog hides those sections and shows only the title, the stream section and the
     * description.
     */
    private void applyShoutcastInfo(final AudioItem item, final TrackInfo2 info) {
        String shoutcast;
        // Compared by reference with TrackInfo2.empty(); no info yields just the item title and
        // no stream section.
        if (info != null && info != TrackInfo2.empty()) {
            // The separator is read once and used both for the gap in the title and between the
            // five stream lines that follow: status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate.
            final String separator = System.getProperty("line.separator");
            // Example: item title "Station One" and song title "Track X" give "Station One", a
            // blank line, then "Track X"; an empty song title leaves just the item title.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // A non-zero status reads as online. Lines are joined with the platform line
            // separator, with none after the last one.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or an outside tap goes to cancelListener. Both callers use this to keep or clear the pending
     * action.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button replaces the play button only while playing and while the service holds
     * this playlist. Buttons are looked up lazily because they come from the
     * ViewStub inflated in onCreate.
     */
    private void updateControls(final boolean playing) {
        boolean showPause;
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isSeekEnabled() {
        return false;
    }

    /**
     * A cache file counts only when the cache service is bound and the name is non-empty; the path
     * comes from getItemPath. PlaylistLoadTask uses this to confirm that a completed download is
     * still on disk.
     */
    private boolean cachedFileExists(final String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * False for a null URL and for the last failed stream URL; dialog 3 then shows empty stream
     * info instead of starting a lookup.
     */
    private boolean isNewTrackUrl(final String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    private static String formatTime(final int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Asks the user, after an explanation dialog, to grant write-settings access on the system
     * screen for this package. That screen is started for result code 50, and onActivityResult
     * then checks canWriteSettings and, when access was granted, continues with
     * requestRingtoneOrSound for the stored action and track.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                        Radio97565.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Radio97565.this.pendingRequestCode = -1;
                        Radio97565.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio97565.this.pendingRequestCode = -1;
                Radio97565.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * place. If the service holds a different playlist, nothing changes at all. If it holds
     * another instance of the same playlist, the new copy receives the service's current index and
     * playback state.
     */
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item matches the service's
                    // current item; otherwise the current item is searched in the new playlist,
                    // first as an item and then by URI. Example: index 4 holding the playing item
                    // X stays 4; a stale index with X found at position 2 gives 2; X missing gives
                    // -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 keeps the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service has no playlist or the same one; in both cases the new
            // playlist becomes the service's.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing.
     */
    private void showToast(final String message) {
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

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    /**
     * Colours the player icons and texts. -1 means no explicit colour: the text colour of
     * toolbar_theme is used, or the previous textColor when that theme attribute is missing. The
     * highlight defaults to the text colour and becomes the theme's accent when the theme exists.
     * onCreate calls this with -1 and onToolbarSwatchReady with the swatch text colour.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        highlightColor = this.textColor;
        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape from its alpha and paints it entirely in the text
            // colour.
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at the index, not a live
     * stream, and telephony for the ringtone type 1; each failure ends with its own long toast. On
     * success SetRingtoneService is started with the item, the playlist folder and the type, and
     * SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR actions.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Plays the track at index through the service. The index is set on the activity's playlist
     * first; the rest runs only if the adapter has an item there and the service is connected. The
     * service gets this playlist, its own auto-play is turned off, and PLAY is started with
     * TRACK_INDEX.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
            startService(intent);
            // A null title view makes the next updatePlaybackUi look it up again and write the
            // service's now-playing text.
            trackTitleView = null;
            // If the connection was lost, the play intent doubles as the bind intent and
            // onServiceConnected refreshes the UI later; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the title survives into the
     * instance bundle.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    /**
     * Stored name from the shared audio preferences, or OFF when none is stored. valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final String storedMode = getAudioPreferences().getString("REPEAT_MODE", null);
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Only the types 1, 2 and 4 produced by requestRingtoneOrSound and onRequestPermissionsResult
     * are accepted; any other value throws. Example: 4 gives the alarm_sound string.
     */
    private String getRingtoneTypeName(final int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through Radio97565_PlaylistManager. A
     * template with the path, automatic expansion, the stored shuffle mode, repeat OFF and this
     * class as owner is published with setCurrentPlaylist before the EXPAND intent goes out, and
     * the intent names the four track arrays and the JSON file to save to afterwards. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void startExpandPlaylist() {
        final Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97565_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97565/radio_playlist_468639_504518_97565";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat starts OFF here; PlaylistManagerReceiver applies the stored repeat mode when the
        // expanded playlist arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio97565_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97565_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97565_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97565_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97565_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97565_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time and swapping its
     * playlist afterwards, then restores the saved scroll position.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio97565));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play runs here as in onServiceConnected. Without the service or a playlist both
        // flags stay set, so the later connection can still act on them.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlay) {
                    return;
                }
                final boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
                    playTrackAt(0);
                }
            }
            autoPlay = false;
        }
    }

    /**
     * Preferences file named "com.galravik.unitedkingdomradio.AudioActivity" that holds
     * PLAYLIST_MODE and REPEAT_MODE; any code opening the same name shares these values. The list
     * position uses getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back in order: the stored name, the playlist's mode, the service's mode, then
     * SEQUENTIAL. Example: nothing stored, no playlist and a service in SHUFFLE give SHUFFLE. An
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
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
     * Scrolls to the row saved by saveListPosition, or to row 0 when none is saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row under "listIndex", or 0 when
     * findFirstCompletelyVisibleItemPosition returns -1, as for an empty list. It also stores the
     * playlist's playback state name and current index. Called from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * The timer may have left the time invisible, so it is made visible again after stopping.
     */
    private void stopBlinking() {
        if (progressToggler != null && timeCurrentView != null) {
            progressToggler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service exists and holds the same playlist as this screen.
     * AudioServiceReceiver, the pause button and prev/next routing depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The runtime write-settings check exists only from Android M; earlier versions are treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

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
     * A missing TelephonyManager is treated as a phone-capable device.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // PHONE_TYPE_NONE marks a device without telephony; setAsSound then refuses the ringtone
        // type.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // The literal is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the spinner as the refresh item's action view, or records the request in
     * startProgressWhenReady when the menu does not exist yet, for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also drops any request that has not been replayed yet.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (progressToggler != null) {
            progressToggler.start();
        }
    }

    /**
     * Brings the player controls in line with the service, only while the service holds this
     * playlist. The title is written only when trackTitleView is null, so a title set by
     * broadcasts is not overwritten here.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps a single one-second progressUpdater chain
                    // running however often this is called.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist with setCurrentPlaylist and asks the manager to save it to
     * Radio97565_playlist.json; completion arrives as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.action.SAVE",
                null, this, Radio97565_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97565_playlist.json");
        Radio97565_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Each entry's group id names the action (6 info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share) and its item id carries the track index, which
     * onContextItemSelected decodes. An invalid index gives an empty menu, and a null item gets
     * the generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97565_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Result 50 comes from the write-settings screen. The result code is not used;
     * canWriteSettings is checked instead. When access is now granted and an action is pending, it
     * continues through requestRingtoneOrSound, which may still ask for storage permission;
     * otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtoneOrSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or 0 without a playlist. Without a connected service the tap does
                // nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // When the service holds this playlist, previous and next are sent to it;
                    // otherwise only the list's current index moves and the rows are redrawn,
                    // without starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                    // getPlaylistMode reports, and toasts the new state.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from the
                    // playlist's mode or OFF without a playlist. Example: OFF becomes ONE_TRACK
                    // with the repeating_current_song toast.
                    final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group id, with the item id as the track index. Groups
     * handled here return true even when a check stops the action; unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no track index and goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Track info: the item is remembered and progress dialog 3 shown; onPrepareDialog for
            // dialog 3 then starts the lookup.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            }
            // Sound actions need write-settings access first. With it, requestRingtoneOrSound
            // handles storage permission and the action; without it, the settings screen is
            // requested with the same code and track.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneOrSound(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneOrSound(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneOrSound(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            }
            // Shares the text from buildNowPlayingText, or the listening_to text with the station
            // name when that is empty.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String text = buildNowPlayingText(item);
                            final String shareText = text.length() == 0
                                    ? getString(R.string.listening_to,
                                    StationNames.getName(this, listenerId)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
            }
            // Download then play: a PendingIntent for PLAY of this track is built with the
            // playlist id, the manager's preferences prefix, the title and a second PendingIntent
            // that reloads the playlist, and it is handed to the cache download. Live streams and
            // items that cannot be downloaded are skipped.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // PendingIntents whose request code and intent, extras aside, match are
                        // one and the same, so separate IdGenerator codes keep these from
                        // replacing each other.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97565_PlaylistManager.getPreferencesPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio97565_PlaylistManager.createLoadIntent(this,
                                "Radio97565_playlist.json");
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (service != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent carries the URI, AUTOPLAY true and the play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri, false, true, service);
                            } else {
                                final Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                        item.uri);
                                downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
                                        service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Download only: AUTOPLAY is false when going through an intent.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            final Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                        audioCacheService.requestDownload(item.uri);
                    }
                }
                break;
            }
            // Cancelling works only through the bound cache service.
            case 13: {
                if (this.playlist != null && audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Both groups play the chosen track.
            case 14:
            case 15: {
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the chosen track is the current one of the playlist the
            // service holds.
            case 16: {
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Restart from the beginning: for the service's current track playback is reset and
            // the cached progress set to 0; for any other track only the cached progress is reset,
            // which needs the bound cache service. The rows are redrawn only when something
            // changed.
            case 18: {
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, through the bound service or a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                            break;
                        }
                        audioCacheService.deleteItem(item.uri);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the screen, restores saved state and starts obtaining the playlist.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97565_activity_title);
        // The player controls come from a ViewStub, so it is inflated before the buttons are
        // looked up below.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id it has in radio_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (listenerId == -1) {
            listenerId = StationNames.getDefaultId(this);
        }
        boolean restoringTrackInfo;
        // On recreation the dialog state, the failed stream URL, the track info texts, the title
        // and the refresh flags come back from the bundle. A pending lookup item also counts as
        // restoring track info, which sets the load age below.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        final Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Read only on a fresh create, so a rotation does not start the track again.
            autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a fresh launch from the launcher gives true; a launch from the notification, or
        // any recreation, gives false.
        autoPlay = bundle == null && !fromNotification;
        // With the manager idle the playlist is obtained now: an expandable one is loaded,
        // anything else is built directly from the four resource arrays and shown. With the
        // manager busy, the result arrives by broadcast, and the spinner shows while it is
        // expanding.
        if (!Radio97565_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97565_track_types,
                    R.array.Radio97565_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch passes 86400000 (24 hours); a recreation with the info
                // dialog open or a lookup pending passes 0.
                startLoadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97565/radio_playlist_468639_504518_97565";
                final Playlist.PlaylistExpander withResources = expander.addTracks(this,
                        R.array.Radio97565_track_files, R.array.Radio97565_track_titles,
                        R.array.Radio97565_track_descriptions, R.array.Radio97565_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                // Both flags get the same value; on recreation they already came from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97565_track_types,
                        R.array.Radio97565_track_files);
            }
            if (Radio97565_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // With STREAM_MUSIC the volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the name of the WindowManager system service.
        final Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 lets applyToolbarColor take the colours from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows track info, and 3 is the indeterminate progress
     * shown during a lookup. onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Clearing the flag keeps a closed dialog from being reopened after
                        // recreation.
                        Radio97565.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio97565.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling ends the lookup, forgets its item and removes the dialog, so
                        // the next showDialog(3) builds it afresh.
                        if (Radio97565.this.infoTask != null) {
                            Radio97565.this.infoTask.cancel(true);
                            Radio97565.this.infoTask = null;
                            Radio97565.this.trackInfoItem = null;
                            Radio97565.this.removeDialog(3);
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
     * Keeps or removes the share and refresh items. A spinner requested before the menu existed is
     * shown now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the running lookup and stops the blink timer before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (progressToggler != null) {
            progressToggler.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so the redrawn list returns to the same row.
                saveListPosition();
                startExpandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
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
            // Share text: the service's now-playing text wrapped in listening_to unless it is the
            // no_track placeholder, then the shareable URI after a space. Example: text "Song" and
            // URI U give listening_to("Song") followed by " U"; a URI alone gives just U. Without
            // a current service track the playlist's current item is used, and with no text at all
            // the station name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    final AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, listenerId)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
        }
        // Unhandled items, including the two shuffle items, also go to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Runs before each showing of a managed dialog: for 2 it writes the stored texts into the
     * view, for 3 it starts the lookup that later replaces dialog 3 with dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream info, description) is shown only when its
            // text is non-empty. Hidden sections are GONE, so they take no
            // space.
            if (this.showingTrackInfo && trackInfoView != null) {
                // The title falls back to track_has_no_title when empty.
                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio97565.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for trackInfoItem, chosen by kind: a live stream queries
            // its status page unless it is the last failed URL, an asset is read through an asset
            // file descriptor, and anything else by its URI. Results reach dialog 2, failures a
            // toast.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackUrl(item.uri)) {
                        this.trackInfoItem = item;
                        final StreamInfoTask.ResolveListener shoutcastListener = new StreamInfoTask.ResolveListener() {
                            @Override
                            public void onResolved(final TrackInfo2 info) {
                                Radio97565.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(final String url, final int code) {
                                // A stream that cannot be reached (-1) or answers no status page
                                // (-3) is remembered and not queried again.
                                if (code == StreamInfoTask.ERROR_REQUEST || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
                                    lastBadUrl = url;
                                }
                                // The lookup ends with the error toast.
                                Radio97565.this.infoTask = null;
                                Radio97565.this.trackInfoItem = null;
                                new TrackInfoFailedRunnable(Radio97565.this).run();
                            }
                        };
                        final StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A known failed stream skips the network and shows only the item's title and
                    // description.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = item;
                final TrackInfoCallback tagListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        Radio97565.this.infoTask = null;
                        Radio97565.this.trackInfoItem = null;
                        Radio97565.this.removeDialog(3);
                        // The tags read; when they could not be read, the item's title and blank
                        // tags.
                        Radio97565.this.trackInfoTitle = info != null ? info.title : item.title;
                        Radio97565.this.trackInfoArtist = info != null ? info.artist : "";
                        Radio97565.this.trackInfoAlbum = info != null ? info.album : "";
                        Radio97565.this.trackInfoYear = info != null ? info.year : "";
                        Radio97565.this.trackInfoShoutcast = "";
                        Radio97565.this.trackInfoDescription = item.description;
                        Radio97565.this.trackInfoScrollY = 0;
                        Radio97565.this.showingTrackInfo = true;
                        Radio97565.this.showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    infoTask = assetTask;
                    try {
                        final String url = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        // A missing asset ends the lookup: the progress dialog is removed and an
                        // error toast shown, both posted to the handler.
                        ex.printStackTrace();
                        infoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio97565.this.removeDialog(3);
                                    Radio97565.this.showToast(
                                            Radio97565.this.getString(R.string.error_could_not_get_selected_item));
                                }
                            });
                        }
                        return;
                    }
                }
                final FileInfoTask fileTask = new FileInfoTask(tagListener);
                infoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item the progress dialog is removed and an error toast shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio97565.this.removeDialog(3);
                        Radio97565.this.showToast(
                                Radio97565.this.getString(R.string.error_could_not_get_selected_item));
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage request made by requestRingtoneOrSound: codes 1, 2 and 3 run the
     * ringtone, notification or alarm action (types 1, 2 and 4) for pendingTrackIndex. An empty
     * result array, as for an interrupted request, or a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared for every code, including those passed to the superclass.
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist the manager's stored status decides what happens on return:
     * EXPANDED starts a new expansion, SAVED a load with the 24-hour age, and any other status
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Radio97565_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startExpandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                startLoadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called only when the activity is recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending lookup item is saved only when present; onCreate reads a missing key as
        // null.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is left out and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player service and registers the three local receivers, each at most once per
     * start because the guards read fields that onStop resets.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding keeps repeated onStart calls from binding twice before the connection
        // arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // With BIND_AUTO_CREATE the service is created if it is not running;
            // onServiceConnected then completes the setup.
            final Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Local broadcasts from the player service; AudioServiceReceiver acts on them only
            // while the service holds this playlist.
            final IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Refreshes at once when a service reference is still held from before; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on leaving, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio97565_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Unbinding also covers a bind that has not connected yet, so the next onStart binds
        // afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these views makes the next start look them up again, and the null title view
        // makes updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Also clears a spinner request that was never replayed.
        hideRefreshAction();
    }

    /**
     * swatchColor -1 means no swatch, and the controls bar keeps its background; applyToolbarColor
     * gets the text swatch, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textSwatchColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean attachToService = true;
            if (loaded) {
                // The service receives the new playlist only when it exists and holds no playlist
                // or the same one. Example: no service gives false; a service holding another
                // station's playlist gives false; a service with no playlist gives true.
                if (Radio97565.this.audioService == null
                        || Radio97565.this.audioService.getPlaylist() != null
                        && !Radio97565.this.audioService.getPlaylist().isSamePlaylist(Radio97565.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Radio97565.this.getPlaylistMode();
                // The stored repeat and shuffle modes override what the file held; then the
                // service's position is carried over, the list redrawn and the playlist saved
                // back.
                final Playlist currentPlaylist = Radio97565_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio97565.this.playlist = currentPlaylist;
                    Radio97565.this.playlist.repeatMode = repeatMode;
                    Radio97565.this.playlist.shuffleMode = shuffleMode;
                    Radio97565.this.syncWithServicePlaylist(Radio97565.this.playlist);
                    Radio97565.this.refreshPlaylistView();
                    Radio97565.this.savePlaylist();
                    if (attachToService) {
                        Radio97565.this.audioService.setPlaylist(Radio97565.this.playlist);
                        Radio97565.this.audioService.playerType = 3;
                    }
                    isSeekEnabled();
                    isTimeDisplayEnabled();
                    Radio97565.this.updatePlaybackUi();
                    if (Radio97565.this.audioService != null && Radio97565.this.isPlayingCurrentPlaylist()
                            && Radio97565.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Resumes the blink for a service already paused on this playlist.
                        Radio97565.this.startBlinking();
                    }
                    isAudioCacheEnabled();
                }
                return;
            }
            if ("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing saved to load: the playlist is built from the resource arrays instead.
                Radio97565.this.startExpandPlaylist();
                return;
            }
            // Same as a load but without saving, since startExpandPlaylist already asks the
            // manager to save after expanding; the spinner is hidden in any case.
            if ("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Radio97565.this.audioService == null
                        || Radio97565.this.audioService.getPlaylist() != null
                        && !Radio97565.this.audioService.getPlaylist().isSamePlaylist(Radio97565.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Radio97565.this.getPlaylistMode();
                final Playlist currentPlaylist = Radio97565_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio97565.this.playlist = currentPlaylist;
                    Radio97565.this.playlist.repeatMode = repeatMode;
                    Radio97565.this.playlist.shuffleMode = shuffleMode;
                    Radio97565.this.syncWithServicePlaylist(Radio97565.this.playlist);
                    Radio97565.this.refreshPlaylistView();
                    if (attachToService) {
                        Radio97565.this.audioService.setPlaylist(Radio97565.this.playlist);
                        Radio97565.this.audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }
                Radio97565.this.hideRefreshAction();
                return;
            }
            if (!"com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                final String status = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio97565.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isAudioCacheEnabled();
        }
    }

    /**
     * Turns the player service's local broadcasts into UI updates, ignoring all of them while the
     * service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio97565.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button at once and resets the time, so the bar
                    // reacts before playback begins.
                    case Preparing:
                        if (Radio97565.this.audioService != null) {
                            Radio97565.this.setTrackTitle(Radio97565.this.audioService.getNowPlayingText());
                        }
                        Radio97565.this.updateControls(true);
                        Radio97565.this.stopBlinking();
                        if (Radio97565.this.seekBar != null) {
                            Radio97565.this.seekBar.setProgress(0);
                        }
                        Radio97565.this.setTimeText("0:00");
                        break;
                    // The title is cleared on stop unless it already shows the no_track text.
                    case Stopped:
                        Radio97565.this.resetProgress();
                        Radio97565.this.updateControls(false);
                        Radio97565.this.stopBlinking();
                        if (Radio97565.this.statusText != null
                                && !Radio97565.this.statusText.equals(Radio97565.this.getString(R.string.no_track))) {
                            Radio97565.this.setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi restarts the one-second progress updates.
                    case Playing:
                        isSeekEnabled();
                        isTimeDisplayEnabled();
                        Radio97565.this.updatePlaybackUi();
                        Radio97565.this.updateControls(true);
                        Radio97565.this.stopBlinking();
                        break;
                    // Paused shows the play button and blinks the elapsed time.
                    case Paused:
                        Radio97565.this.updateControls(false);
                        Radio97565.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their play state matches.
                final RecyclerView.Adapter adapter = Radio97565.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio97565.this.seekBar != null) {
                    // SEEK_POSITION reads as 0 when missing.
                    final int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION",
                            0);
                    Radio97565.this.seekBar.setProgress(position);
                    Radio97565.this.setTimeText(formatTime(position));
                    return;
                }
                isTimeDisplayEnabled();
                final int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                Radio97565.this.setTimeText(formatTime(position));
                return;
            }
            if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text arriving while the service is
                // stopped is blanked, unless the title is unset or reads no_track, in which case
                // it is shown.
                if (text != null && text.length() != 0) {
                    if (Radio97565.this.audioService != null
                            && Radio97565.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio97565.this.statusText != null
                            && !Radio97565.this.statusText.equals(Radio97565.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio97565.this.getString(R.string.no_track);
                }
                Radio97565.this.setTrackTitle(text);
                return;
            }
            // An ERROR broadcast puts its message in the title; TRACK_CHANGED changes nothing.
            if (!"com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio97565.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the current playback.
    final class PlaylistLoadTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task reads and updates.
         */
        Radio97565 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both network checks are taken once per run and used for every item.
                final boolean wifiConnected = NetworkState.isCachingAllowed();
                final boolean autoDownloadEnabled = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean sameAs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, a placeholder from
                    // AudioItem.empty() stands in for the current item.
                    final AudioItem current = sameAs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked per item, so a cancel from onStop ends the scan
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.isSameTrack(current);
                            if (activity.audioCacheService.isItemAvailable(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A completed entry stays completed only when caching is allowed
                                // and its file exists. A DOWNLOADED entry not yet completed
                                // becomes completed under the same test, or falls back to NONE.
                                if (cacheItem.completed) {
                                    if (!(wifiConnected && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCompleted(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are requested for download when auto-download is
                                // allowed and the item can be downloaded; a PLAYING or STREAMING
                                // mark on anything but the service's current track becomes
                                // STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameAs || !isCurrent)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service's state; a stopped service leaves it unchanged.
                            if (sameAs && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the completion state is reconciled.
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.audioCacheService.isItemAvailable(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.completed) {
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCompleted(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // The list is redrawn only when some entry changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recycler != null) {
                final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
