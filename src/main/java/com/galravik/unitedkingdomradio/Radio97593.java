/*
 * Shows a list of radio tracks in a RecyclerView and drives playback through a bound AudioService,
 * sending it play, pause, stop, previous and next actions as service intents. onStart binds the
 * audio service and registers local broadcast receivers for playback state, ringtone results and
 * playlist-manager results, and onStop saves an expandable playlist, unbinds and unregisters them.
 * The playlist is either built directly from resource arrays or, when expandable, loaded or
 * expanded by the Radio97593_PlaylistManager service, which hands it back through its static
 * setLoadedPlaylist/getLoadedPlaylist pair when a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
 * arrives. Context menu entries set a track as ringtone, notification or alarm sound behind
 * write-settings and storage permission prompts, share it, or open a track info dialog filled by a
 * background lookup. Shuffle mode, repeat mode and the list scroll position are kept in
 * SharedPreferences.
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio97593 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_TRACK_INFO
     * shows the trackInfo* fields, and DIALOG_TRACK_DETAIL is an indeterminate progress dialog
     * whose preparation starts the detail lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_DETAIL = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it, checks the
     * setting again and, if a ringtone request is still pending, continues into
     * handleStoragePermission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * 24 hours in milliseconds, passed to loadPlaylist from onRestart as the maximum age of the
     * saved playlist file.
     */
    private static final int RECENT_NOT_OLD_MILLIS = 86400000;

    private static boolean flagEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentNavigation = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * first bind completes, which is why nearly every method checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. When it is null, the download and delete context actions fall back
     * to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a pending background sync does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Dialog state for the track info dialog. These fields are written by showTrackInfo, saved in
     * onSaveInstanceState and restored in onCreate, so the dialog shows the same text after the
     * activity is recreated. onPrepareDialog hides any section whose text is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up. It is saved under "GettingTrackInfo", and onCreate
     * treats a restored value as a lookup in progress; showTrackInfo, onError and the progress
     * dialog's cancel listener clear it.
     */
    AudioItem pendingItem;
    /**
     * The running detail lookup. The progress dialog's cancel listener and onDestroy cancel it
     * with interruption allowed.
     */
    TrackInfoTask detailTask;
    /**
     * Holds the html passed to the stream lookup's onError for a not-a-status-page or request
     * error. isNewBadHtml compares a stream URI with it, and when they are equal onPrepareDialog
     * shows empty info instead of starting a lookup.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe an expandable playlist. It selects the
     * load/expand path in onCreate and enables the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshPlaylistView first runs with both a playlist and a service
     * consumes it, starting track 0 when the service is free.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, held only while refreshNeeded keeps it in the menu.
     * startRefreshAnimation swaps its action view for a progress layout.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu starts the animation once it finds the item. It is also saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHandle cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1, which onCreate replaces with StationNames.getDefaultId(this). The value is
     * passed to StationNames.getName to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * Request type (1 to 3) and list index of a ringtone request waiting on a permission answer,
     * with -1 meaning none. Every answer path, whether grant, denial, cancel or direct success,
     * resets both to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemId = -1;
    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColors, which onCreate calls with -1 to take the colors from the
     * toolbar theme.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set in onServiceConnected. serviceBindPending marks a bindService call made
     * before that callback, so onStart does not bind twice and onStop still unbinds a bind that
     * has not completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Gates for the context menu entries. onCreateItemContextMenu adds an entry only when its flag
     * is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true, the item is shown as an
     * action with an icon.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blinker tick to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that constructs the activity, the main thread. showTrackInfo and the
     * lookup error paths post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create
     * so recreation does not restart playback. -1 means none, and it takes priority over
     * autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding. On connect it reconciles the service's playlist with the
     * activity's playlist and performs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service in serviceRef; get() may return null,
            // which the following checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Now that the service is known, the title, elapsed time and play/pause buttons can
            // reflect its state.
            updateNowPlaying();
            // A service already paused on this playlist resumes the blinking time display that
            // onStop stopped.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist from the same source keeps it, and the
                // activity adopts the service's instance so the current index and state match. A
                // non-empty playlist from another source is left untouched in the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist (&& binds tighter than ||). Example: autoPlayTrack 2 with the service
                // paused on this same playlist plays nothing, but both flags are still cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here skips the generic autoPlayPending check, which was cleared
                    // above because the explicit track wins.
                    return;
                }
                if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the audio service: the service instance comes from
            // serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Selects "audio_cache.dat" as the cache file, then passes the per-activity cache file
            // name to mergeAndDeleteCache.
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97593_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost cache connection also drops cacheHandle.
            cacheHandle = null;
        }
    };

    // Toggles the elapsed time view while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The visibility follows the current flag before it flips: false hides the view,
                // and the next tick shows it again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service once a second. It reposts itself
     * only while the service reports playing, so a pause or stop ends the loop after one more
     * update; updateNowPlaying restarts it.
     */
    private Runnable progressTicker = new Runnable() {
        public final void run() {
            if (audioService != null) {
                int cur;

                if (seekBar != null) {
                    cur = audioService.getPosition();
                    // getPosition returns -1 when there is no position, which is shown as 0:00.
                    if (cur != -1) {
                        seekBar.setProgress(cur);
                        setCurrentTimeText(TimeFormatter.format(cur));
                    } else {
                        seekBar.setProgress(cur);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The repost goes through whichever view exists, the seek bar when
                        // present, otherwise the time view.
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    cur = audioService.getPosition();
                    if (cur != -1) {
                        setCurrentTimeText(TimeFormatter.format(cur));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Details go in brackets in the order artist, album, year,
     * skipping empty parts: title Song, artist Band and year 1999 give "Song (Band, 1999)". Remote
     * items append a space and the URI, and an item without a title falls back to the bare URI. A
     * null item, or one with neither title nor URI, gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Example: title "Song (Band, 1999)" on an item whose URI is shareable becomes
                // that title, a space and the URI.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is wrapped in the listening_to format string. An empty result stays empty so
        // callers can substitute the station-name fallback, as the share actions do.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of a ringtone request, after the write-settings check. It stores the request so
     * the answer can find it, then either shows a rationale dialog, asks the system with
     * requestType as the request code, or sets the sound at once when the permission is already
     * granted. Request types map to ringtone types 1 to 1, 2 to 2 and 3 to 4.
     */
    private void handleStoragePermission(int requestType, int itemId) {
        pendingPermissionCode = requestType;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The negative button and any other answer drop the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio97593.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingPermissionCode);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemId = -1;
                    }
                });
                return;
            }
            // Because the request code is requestType itself, onRequestPermissionsResult can map
            // codes 1 to 3 back to the right ringtone type.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestType);
            return;
        }
        switch (requestType) {
            case 1:
                setRingtoneFromItem(itemId, 1);
                break;

            case 2:
                setRingtoneFromItem(itemId, 2);
                break;

            case 3:
                setRingtoneFromItem(itemId, 4);
                break;

            default:
                break;
        }
        // Only the direct path clears the pending request here; the dialog and system-request
        // paths clear it when their answer arrives.
        pendingPermissionCode = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as its
     * maximum age. The result comes back by local broadcast: PLAYLIST_LOADED hands the playlist to
     * the activity, and PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent svc = new Intent("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.action.LOAD", null, this, Radio97593_PlaylistManager.class);
        svc.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97593_playlist.json");
        svc.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(svc);
    }

    /**
     * Called when a detail lookup finishes. The dialog work is posted to the handler so it runs on
     * the handler's thread whatever thread reports the result. The progress dialog is removed
     * before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        detailTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_DETAIL);
                    String shoutcast;
                    // A real result puts the song title two lines below the item title; for
                    // example item "Radio One" with song "Tune" gives "Radio One", a blank line,
                    // then "Tune". An empty song title leaves the item title alone.
                    if (result != null && result != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
                        // Five lines: online or offline from a non-zero or zero status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = new StringBuilder()
                                .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog opens scrolled to the top; only a restored dialog reuses a
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the shuffle mode to the activity's playlist and to the service's playlist, which can
     * be different objects, then persists the enum name under PLAYLIST_MODE for getPlaylistMode to
     * read back with valueOf. commit writes synchronously. The options menu passes a null message,
     * so no toast is shown for it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String message)
    {
        if(playlist != null)
            playlist.shuffleMode = shufflemode;
        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
            servicePlaylist.shuffleMode = shufflemode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode, set on the service through its setter
     * and stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The same click listener serves both buttons, so it must switch on which button was pressed;
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Exactly one of play and pause is visible, and pause only when playing is true and the
     * service plays this activity's playlist. The buttons
     * are looked up lazily because the controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = false;
        if (playing && this.isPlayingThisPlaylist())
            isPlaying = true;

        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else
                this.pauseButton.setVisibility(View.GONE);
        }

    }

    /**
     * False when there is no cache service or the name is null or empty; otherwise it checks the
     * cache service's path for the name on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. With lastBadHtml still null,
     * any non-null URI returns true; a null URI returns false.
     */
    private boolean isNewBadHtml(String newBadHtml) {
        if (newBadHtml != null) {
            if (!newBadHtml.equals(this.lastBadHtml)) {
                return true;
            }
        }

        return false;
    }

    /**
     * First step of a ringtone request when the app may not change system settings. On OK it opens
     * the system write-settings screen for this package; the answer returns to onActivityResult
     * with REQUEST_WRITE_SETTINGS, which continues with the stored request. The pending fields
     * carry the request across that round trip.
     */
    private void requestWriteSettingsPermission(int requestType, int itemId)
    {
        pendingPermissionCode = requestType;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open for this app.
                        intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingItemId = -1;
                        return;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingPermissionCode = -1;
                pendingItemId = -1;
            }

         });
    }

    // Hands the reloaded playlist to the audio service, keeping its current track when the source matches
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                Playlist.checkState();
                // When the service's playlist equals the activity's playlist field, index matching
                // is skipped. Otherwise a service playlist from another source makes the method
                // return without touching the service.
                if (!curPlaylist.equals(playlist)) {
                    if (!curPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if its item still matches the service's
                    // current item. Otherwise the new playlist is searched for that item, then for
                    // its URI, and -1 results when the service has no current item.
                    int trackIndex = curPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(curPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            trackIndex = newPlaylist.indexOf(curItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not valid in the new playlist leaves its current index as
                    // it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state so the list shows the right
                // play status.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the last one.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * color -1 means no color given: the text color of the toolbar theme becomes primaryColor, and
     * without that theme the previous primaryColor stays. secondaryColor is the theme's accent for
     * primaryColor. Play, pause and stop icons are tinted and the title and time texts are colored
     * with primaryColor.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * type is a ringtone type as in getRingtoneTypeName (1, 2 or 4). Checks run in order: external
     * storage, playlist, valid item, not a live stream, and for type 1 a telephony radio. Each
     * failure shows a long toast and stops. The service receives the item
     * together with the playlist folder.
     */
    private void setRingtoneFromItem(int itemId, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(type)}),
                    Toast.LENGTH_LONG).show();
            return;
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        } else {
            boolean valid = this.playlist.isValidIndex(itemId);
            AudioItem selectedItem = null;
            if (valid) {
                selectedItem = this.playlist.getItem(itemId);
            }

            if (selectedItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            } else if (selectedItem.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(type)}),
                        Toast.LENGTH_LONG).show();
                return;
            } else if (!this.hasTelephony() && type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            } else {
                Intent svc = new Intent(this, SetRingtoneService.class);
                svc.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                svc.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                svc.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(svc);
                return;
            }
        }
    }

    /**
     * The time view is looked up once and cached; progressTicker, the blinker and the state
     * handlers reuse the cached field.
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the playlist index first, then reads the track from the adapter; with no adapter
     * nothing is played, though the index has already moved. The service gets this playlist and a
     * play intent carrying the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying, which sets the title only
            // when this field is null, take the title from the service again.
            trackTitleView = null;
            // When not yet bound, the same intent is bound and onServiceConnected refreshes the
            // display. serviceBindPending keeps onStart from binding a second time.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText keeps the last title shown. It is saved across recreation and compared with
        // the no_track text by the broadcast handlers.
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps a ringtone type to its display name; any value other than 1, 2 or 4 throws.
     * handleStoragePermission and onRequestPermissionsResult turn request type 3 into 4 before
     * calling here.
     */
    private String getRingtoneTypeName(int type)
    {
        int nameResId;
        switch(type)
        {
        case 1:
            nameResId = R.string.ringtone;
            break;

        case 2:
            nameResId = R.string.notification_sound;
            break;

        case 4:
            nameResId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(nameResId);
    }

    private static String getAnalyticsEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist shell from the fixed path with automatic expansion, the current shuffle
     * mode, repeat off and this class as owner, and places it in the manager's static slot before
     * starting the EXPAND action. The service receives the track resource array ids and the file
     * name, with saving after expansion enabled. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Context context = this.getApplicationContext();
        Intent svc = new Intent("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.action.EXPAND", null, context, Radio97593_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio97593/radio_playlist_468639_504518_97593";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio97593_PlaylistManager.setLoadedPlaylist(expander.build());
        svc.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97593_track_files);
        svc.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97593_track_titles);
        svc.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97593_track_descriptions);
        svc.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97593_track_types);
        svc.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97593_playlist.json");
        svc.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(svc);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
     * position. It then runs the same auto-play rule as onServiceConnected, so whichever of the
     * two first has both a playlist and a service consumes the request.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97593));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if(playlist == null || audioService == null)
            return;
        if(autoPlayTrack >= 0)
        {
            boolean sameSource = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || audioService.isPaused() && !sameSource)
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        } else
        {
            if(!autoPlayPending)
                return;
            boolean sameSource = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || audioService.isPaused() && !sameSource)
                playTrack(0);
        }
        // Reached from both branches, so the pending flag is consumed even when the service was
        // busy and nothing was played.
        autoPlayPending = false;
    }

    private SharedPreferences getPrefs()
    {
        // Preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // activity-private preferences used for the list position.
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored mode wins; valueOf throws IllegalArgumentException for a stored name that is not a
     * ShuffleMode. Without one, the fallback order is the activity's playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null && sharedpreferences.contains("PLAYLIST_MODE"))
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(shufflemode == null)
        {
            if(playlist != null)
                shufflemode = playlist.shuffleMode;
            else
                if(audioService != null)
                    shufflemode = audioService.getShuffleMode();
                else
                    shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * A stored REPEAT_MODE is parsed with valueOf; without one the mode is OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null && sharedpreferences.contains("REPEAT_MODE"))
            return Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Reads the position written by saveListPosition from getPreferences, defaulting to 0, the top
     * of the list.
     */
    private void restoreListPosition()
    {
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition()
    {
        if(layoutManager == null)
            return;
        // The first fully visible row is stored; NO_POSITION, as with an empty list, becomes 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", listIndex);
                // With a playlist, its playback state name and current index are stored next to
                // the scroll position.
                if(playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * "This playlist" means the same source by isSamePlaylist, not the same object, so a reloaded
     * copy still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime write-settings permission, so true is returned without
     * checking.
     */
    private boolean canWriteSettings()
    {
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            return true;
        return Settings.System.canWrite(this);
    }

    /**
     * A missing telephony manager counts as having telephony. Phone type 0 (PHONE_TYPE_NONE), as
     * on a device without a phone radio, returns false and hides the ringtone entry.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        if(telephonyManager == null)
            return true;
        return 0 != telephonyManager.getPhoneType();
    }

    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Without the menu item yet, progressWhenReady records the request so onCreateOptionsMenu can
     * start the animation later.
     */
    private void startRefreshAnimation() {
        boolean myProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            myProgressWhenReady = false;
        }

        this.progressWhenReady = myProgressWhenReady;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.progressWhenReady = false;
    }

    /**
     * Acts only when the service plays this playlist. The title is set only when the cached title
     * view is null. The ticker callback is removed before posting so two tickers never run at
     * once.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int cur = this.audioService.getPosition();
                String timeText;
                if (cur != -1) {
                    timeText = TimeFormatter.format(cur);
                } else {
                    timeText = "0:00";
                }

                this.setCurrentTimeText(timeText);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressTicker);
                    this.currentTimeView.postDelayed(this.progressTicker, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Puts the current playlist in the manager's static slot, then asks the manager service to
     * save it under the playlist file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.action.SAVE", null, this, Radio97593_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97593_playlist.json");
        Radio97593_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as the group id and the row position as the item id;
     * onContextItemSelected reads both back. Group 6 opens track info, 1 sets the ringtone
     * (offered only with telephony), 2 the notification sound, 3 the alarm sound and 4 shares.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97593_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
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
        // Passes this activity and "material" to the shared checker.
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Returning from the write-settings screen: if writing is still not allowed the pending
     * request is dropped, otherwise a complete pending request continues to the storage permission
     * step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if(!canWriteSettings())
                {
                    pendingPermissionCode = -1;
                    pendingItemId = -1;
                } else
                if(pendingPermissionCode != -1 && pendingItemId != -1)
                    this.handleStoragePermission(pendingPermissionCode, pendingItemId);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Player controls. Play hands the service this playlist and its current index; previous and
     * next ask the service to move only when it plays this playlist, and otherwise just move the
     * list's selection and redraw the rows. Shuffle toggles between two modes, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int id = v.getId();
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, play starts from index 0.
                    int index = playlist == null ? 0 : playlist.getCurrentIndex();
                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else
            if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else
            if(id == R.id.prev)
            {
                if(isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(id == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else
                if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL turns shuffle off.
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(shufflemode, message);
                } else
                {
                    Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(shufflemode, message);
                }
            } else
            if(id == R.id.indicator_repeat)
            {
                // Without a playlist the current mode counts as OFF, so a tap selects ONE_TRACK.
                Playlist.RepeatMode repeatmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatmode)
                {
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
                }
            }
        }
    }

    /**
     * Dispatches on the menu group set in onCreateItemContextMenu, with the item id as the
     * playlist index; item id -1 goes straight to the superclass. Groups 11 to 19 act on the cache
     * and on playback of the selected track, and unknown groups fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: storing the item and showing the progress dialog is enough, because
        // onPrepareDialog starts the lookup for pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(DIALOG_TRACK_DETAIL);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Each ringtone type first needs the write-settings permission, then the storage
                // permission; the request type is passed along so the answers can resume it.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildNowPlayingText(selected);
                            // An item that yields no text is shared as the listening_to text with
                            // the station name.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, accentColor)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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

            // Download then play. The play intent is wrapped in a PendingIntent with its own
            // request code from IdGenerator, as is the playlist load intent it carries;
            // PendingIntents whose intents differ only in extras are otherwise shared, so distinct
            // codes keep them apart. The cache service gets it directly, or through a DOWNLOAD
            // intent with autoplay extras when not bound.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97593_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio97593_PlaylistManager.createLoadIntent(this, "Radio97593_playlist.json");
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent download = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", selected.uri);
                                download.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                download.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(download);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, without autoplay; live streams and items that are not downloadable
            // are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent download = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", selected.uri);
                            download.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                            startService(download);
                        } else {
                            audioCacheService.requestDownload(selected.uri);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop (group 17) act only when the item is the current track of the
            // service's playlist from this same source.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Reset progress: for the current track the service's playback is reset and the cached
            // progress set to 0; for any other track only the cached progress is reset, and only
            // with a bound cache service. The rows are redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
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

            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent delete = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", selected.uri);
                            startService(delete);
                        } else {
                            audioCacheService.deleteItem(selected.uri);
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
     * Builds the controls and list, restores dialog and menu state from a saved bundle, reads
     * auto-play requests from the intent, then gets a playlist: loaded or expanded by the manager
     * service for an expandable playlist, or built directly from resource arrays otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio97593_activity_title);
        // The player controls are inflated from the stub before the buttons are looked up.
        // setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip relayout of the whole
        // view on adapter changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = StationNames.getDefaultId(this);
        }

        boolean keepGoing = false;
        if (savedInstanceState != null) {
            // A showing dialog or a restored pending lookup sets keepGoing, which makes the
            // playlist load below use a maximum age of 0 instead of one day.
            keepGoing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = keepGoing;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                keepGoing = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Auto-play extras are honoured only on a fresh create, so rotation does not restart
            // playback; opening from a notification suppresses the default start of track 0.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading, a new load is not started; only the flags are set on
        // a fresh create, and the refresh animation runs while it is expanding.
        if (!Radio97593_PlaylistManager.isLoading(this)) {

            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97593_track_types, R.array.Radio97593_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge = (!this.showingTrackInfo && !keepGoing) ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built at once from the four resource
                // arrays, with the stored shuffle mode and repeat off, and shown without waiting
                // for the service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio97593/radio_playlist_468639_504518_97593";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio97593_track_files, R.array.Radio97593_track_titles, R.array.Radio97593_track_descriptions, R.array.Radio97593_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97593_track_types, R.array.Radio97593_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Radio97593_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Rotation of the default display, read through the window service.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once and reused until removeDialog; onPrepareDialog runs on
     * every showDialog and fills them. The info dialog's OK and cancel both clear
     * showingTrackInfo. Cancelling the progress dialog cancels the lookup and removes the dialog,
     * so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case DIALOG_TRACK_INFO: {

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            }

            case DIALOG_TRACK_DETAIL: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (detailTask != null) {
                            detailTask.cancel(true);
                            detailTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_DETAIL);
                        }
                    }
                });
                return progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item is kept as an always-shown action with a share icon, or removed. The refresh
     * item is kept and remembered only while refreshNeeded, and an animation requested earlier
     * starts once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        int menuResId = R.menu.radio_list_options_menu;
        inflater.inflate(menuResId, menu);
        if(shareMenuVisible)
        {
            MenuItem mi = menu.findItem(R.id.share);
            if(mi != null)
            {
                int flag = MenuItem.SHOW_AS_ACTION_ALWAYS;
                mi.setShowAsAction(flag);
                if(mi != null)
                {
                    flag = MenuItem.SHOW_AS_ACTION_ALWAYS;
                    mi.setShowAsAction(flag);
                    int resId = R.drawable.ic_share_black_24dp;
                    mi.setIcon(resId);
                }
            }
        } else
        {
            int idToRemove = R.id.share;
            menu.removeItem(idToRemove);
        }
        if(refreshNeeded)
        {
            MenuItem mi = menu.findItem(R.id.refresh);
            refreshMenuItem = mi;
            if(progressWhenReady)
                startRefreshAnimation();
        } else
        {
            int idToRemove = R.id.refresh;
            refreshMenuItem = null;
            menu.removeItem(idToRemove);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the content ad layout after the superclass's delayed ad
        // load.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; the binding itself is released in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (detailTask != null) {
            detailTask.cancel(true);
            detailTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Repeat items need a playlist, otherwise they go to the superclass.
     * Anything not handled here goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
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

            case R.id.share: {
                String text = "";
                // The share text comes from the service's now-playing text, unless it is empty or
                // equals the no_track text, plus the current item's URI when shareable. Without a
                // current track it is built from the playlist's current item, and the station name
                // is the last fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, accentColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so a later create can scroll back to it.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Fills the track info dialog from the trackInfo* fields. Each section's heading, divider
        // and text are shown together for non-empty text and hidden together otherwise; a missing
        // title shows the track_has_no_title text.
        if(id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null)
        {
            TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(textview != null)
                textview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textview = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if(heading != null)
                    heading.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(textview != null)
                {
                    textview.setText(trackInfoArtist);
                    textview.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(heading != null)
                    heading.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(textview != null)
                    textview.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textview = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if(heading != null)
                    heading.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(textview != null)
                {
                    textview.setText(trackInfoAlbum);
                    textview.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(heading != null)
                    heading.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(textview != null)
                    textview.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textview = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if(heading != null)
                    heading.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(textview != null)
                {
                    textview.setText(trackInfoYear);
                    textview.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(heading != null)
                    heading.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(textview != null)
                    textview.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textview = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if(heading != null)
                    heading.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(textview != null)
                {
                    textview.setText(trackInfoShoutcast);
                    textview.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(heading != null)
                    heading.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(textview != null)
                    textview.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textview = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if(heading != null)
                    heading.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(textview != null)
                {
                    textview.setText(trackInfoDescription);
                    textview.setVisibility(View.VISIBLE);
                    // The scroll offset is applied in a posted runnable because the scroll view
                    // has no content height until after layout; this restores the position saved
                    // in onSaveInstanceState.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null)
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            } else
            {
                if(heading != null)
                    heading.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(textview != null)
                    textview.setVisibility(View.GONE);
            }
        } else
        if(id == DIALOG_TRACK_DETAIL)
        {
            // Starts the lookup for pendingItem. A live stream uses StreamInfoTask on its URI
            // unless isNewBadHtml rejects the URI, in which case empty info is shown directly. An
            // asset uses AssetInfoTask on a descriptor opened under the playlist folder, and
            // anything else uses FileInfoTask on the URI.
            final AudioItem pending = pendingItem;
            if(pending != null)
            {
                if(pending.type.isLiveStream())
                {
                    if(isNewBadHtml(pending.uri))
                    {
                        pendingItem = pending;
                        StreamInfoTask.ResolveListener streamListener = new StreamInfoTask.ResolveListener() {
                            @Override
                            public void onResolved(TrackInfo2 trackInfo)
                            {
                                showTrackInfo(pending, trackInfo);
                            }

                            @Override
                            public void onError(String html, int errorCode)
                            {
                                // Only not-a-status-page and request errors are remembered for
                                // isNewBadHtml; other error codes still end the lookup.
                                if (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamInfoTask.ERROR_REQUEST)
                                    lastBadHtml = html;
                                // The lookup ends here: the progress dialog gives way to the error
                                // toast.
                                detailTask = null;
                                pendingItem = null;
                                new Radio97593ToastTask(Radio97593.this).run();
                            }
                        };
                        StreamInfoTask streaminfotask = new StreamInfoTask(streamListener);
                        detailTask = streaminfotask;
                        streaminfotask.execute(new String[] {
                            pending.uri
                        });
                        return;
                    }
                    showTrackInfo(pending, TrackInfo2.empty());
                    return;
                }
                pendingItem = pending;
                TrackInfoCallback pendingtrackinfolistener = new Radio97593TrackInfoCallback(this, pending);
                if(pending.isAsset())
                {
                    AssetInfoTask assetinfotask = new AssetInfoTask(pendingtrackinfolistener);
                    detailTask = assetinfotask;
                    try
                    {
                        String uri = pending.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An empty or missing folder opens the URI as the asset path; otherwise
                        // folder "f" and URI "a.mp3" give "f/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetinfotask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        // A file that cannot be opened ends the lookup and removes the progress
                        // dialog.
                        ioexception.printStackTrace();
                        detailTask = null;
                        pendingItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_TRACK_DETAIL);
                                }
                            });
                        return;
                    }
                }
                FileInfoTask fileinfotask = new FileInfoTask(pendingtrackinfolistener);
                detailTask = fileinfotask;
                fileinfotask.execute(new String[] {
                    pending.uri
                });
                return;
            }
            // With no pending item, as after a restored dialog whose lookup already ended, the
            // progress dialog is removed.
            if(handler != null)
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_TRACK_DETAIL);
                    }
                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the request types from handleStoragePermission, with type 3 mapped
     * to ringtone type 4. A grant result of 0 is PERMISSION_GRANTED. The pending request is
     * cleared afterwards whether or not it was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] aPermissions, int[] aGrantResults) {
        switch (requestCode) {
            case 1:
                if (aGrantResults.length > 0 && aGrantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingItemId, 1);
                }
                break;

            case 2:
                if (aGrantResults.length > 0 && aGrantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingItemId, 2);
                }
                break;

            case 3:
                if (aGrantResults.length > 0 && aGrantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingItemId, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, aPermissions, aGrantResults);
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist, the manager's stored status decides: an expanded playlist is
        // expanded again, and a saved one is reloaded if the file is at most one day old.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97593_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(RECENT_NOT_OLD_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining an instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending lookup item is saved only when present; onCreate treats its presence as a
        // lookup in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key "LastBad7Html" must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored value is not written.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service if no bind is active or pending, registers
     * the three local receivers, and refreshes the now-playing display.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindPending keeps a second bind from starting before onServiceConnected.
        // Binding also creates the service.
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            android.content.Intent i = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            this.bindService(i, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field to null, so each start/stop pair registers it once.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateNowPlaying();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds, unregisters the receivers, stops the ticker and the blinking, and
     * forgets cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio97593_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A bind still pending is unbound too, because bindService was already called for it.
        if (this.serviceBound || this.serviceBindPending) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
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

        // The ticker stops here; updateNowPlaying in onStart posts it again while playing.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressTicker);
        }

        // onServiceConnected starts the blinking again for a paused service.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        // The cached title view and seek bar are dropped so they are looked up again; clearing the
        // title view also makes updateNowPlaying reset the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor)
    {
        // A vibrant swatch of -1 means none, which leaves the controls background unchanged; the
        // text color goes to applyToolbarColors, where -1 falls back to the toolbar theme.
        if(vibrant != -1)
        {
            toolbarColor = vibrant;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        // This layout must supply the music_controls stub, the recycler and the ad layout that
        // onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Handles the playlist manager's results. LOADED and EXPANDED take the playlist from the
     * manager's static slot, apply the stored repeat mode and current shuffle mode, sync it to the
     * service and redraw; NOT_LOADED starts an expansion; an ERROR with status ERROR_EXPANDING
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playing = true;
            if ("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing stays true when the service has no playlist or one from the same source.
                // With no service it becomes false, which keeps the setPlaylist call below from
                // running without one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playing = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio97593_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // A loaded playlist always starts with the stored repeat mode and the current
                    // shuffle mode.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // After a load, the playlist with its applied modes is saved back to the file.
                    savePlaylistFile();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // As in onServiceConnected, a service already paused on this playlist restarts
                    // the blinking time.
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

                return;
            }

            if ("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same handling as a load, but without saving, since expansion already saves, and
            // without the now-playing refresh; the refresh animation stops whether or not a
            // playlist arrived.
            if ("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playing = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio97593_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if (!"com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    switch (PlaylistStatus.valueOf(statusExtra)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Mirrors the audio service's broadcasts onto the controls, ignoring them unless the service
     * plays this playlist. State changes update the seek bar, time, buttons and blinking, then
     * redraw the rows; position changes move the time display; text changes and errors replace the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            } else if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName;

                stateName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Stopped resets the seek bar and time to zero, shows play, stops the blinking
                    // with the time visible, and blanks the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Preparing shows the service's now-playing title, the pause button and a zero
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows play and starts blinking the elapsed time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        // Playing refreshes the display through updateNowPlaying, which also
                        // restarts the once-a-second ticker.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter;

                // Every state change redraws the rows so per-track play indicators follow the
                // service.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition;

                    seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition;

                    seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying;

                nowPlaying = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. While the service is stopped, a
                // non-empty text is blanked when the current title is something other than
                // no_track, matching the Stopped handling.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                String errorMessage;

                // A broadcast error message replaces the title; a missing message leaves the title
                // unchanged.
                errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with storage and playback state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads everything through it.
         */
        Radio97593 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            // Runs only with a playlist and a bound cache service. For each item: a completed
            // entry is reset unless doNotStream (from NetworkState.isCachingAllowed) is set and
            // its file exists; a DOWNLOADED entry becomes completed under that same condition, or
            // NONE otherwise. result turns true on any change.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean doNotStream = NetworkState.isCachingAllowed();
                boolean copyToExtStorage = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // isActive means the service plays this playlist; otherwise the empty item is
                    // used as the current item, so no item counts as current.
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    if (!(doNotStream && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCompleted(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (doNotStream && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // The state comes from the entry read before the updates above, so
                                // changes made in this iteration are not seen here.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With downloads allowed, a QUEUED downloadable item that is not a
                                // live stream gets a download request. A PLAYING or STREAMING
                                // entry that is not the active current track is set to STOPPED.
                                if (copyToExtStorage && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The active current track's entry follows the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused, and unchanged when
                            // stopped.
                            if (isActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the completed and DOWNLOADED rules apply, and
                    // no playback states are changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    if (doNotStream && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCompleted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (doNotStream && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService ref = activity.audioCacheService;
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object anObject) {
            // The list is redrawn only when the task was not cancelled, at least one entry changed
            // and the list still exists.
            Boolean result = (Boolean) anObject;
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
