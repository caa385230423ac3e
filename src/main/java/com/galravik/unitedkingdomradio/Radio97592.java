/*
 * Runs one radio station screen: it lists the station's playlist in a RecyclerView and drives
 * playback through a bound AudioService by sending it action intents with startService. The
 * playlist is either built directly from the Radio97592 resource arrays or loaded and expanded by
 * the Radio97592_PlaylistManager service, which hands the finished Playlist back through its
 * static current-playlist holder and a local broadcast. onStart binds the player service and
 * registers three LocalBroadcastManager receivers, and onStop undoes all of it, so the service
 * reference and the receivers exist only between those two callbacks. UI state comes from service
 * broadcasts and from a one-second self-reposting updater. A per-row context menu offers track
 * info (a progress dialog followed by an info dialog), setting a ringtone through a two-step
 * permission flow, sharing, and audio cache actions.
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

/**
 * Acts as the click listener for the control buttons and as both the item-click and context-menu
 * listener of PlaylistAdapter, which is why refreshPlaylistAdapter passes this three times when it
 * builds the adapter.
 */
public class Radio97592 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabledFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it about the "material" parent using this
     * activity as context.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the last swatch color from onToolbarSwatchReady and paints the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle. It is saved as "StatusText" and restored in
     * onCreate, and the Stopped and NOW_PLAYING_TEXT handlers compare it with the no_track string
     * to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and nulled only in onDestroy, so nearly every use
     * guards it for null instead of relying on playerBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Any running sync is cancelled and dropped in onStop, so its result never reaches a stopped
     * activity.
     */
    private Radio97592.CacheSyncTask syncTask = null;
    /**
     * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads its scroll offset while the dialog is shown.
     */
    private View trackInfoView;

    /**
     * These seven fields are the contents of the track info dialog. They are written before
     * showDialog(2) and saved to and restored from the instance bundle, so the dialog can be
     * filled again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is in progress. It is saved as "GettingTrackInfo", and a
     * restored non-null value makes onCreate ask for a fresh playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * Holds the running lookup task so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Holds a stream URL whose last metadata lookup failed with one of the two marked error codes,
     * and is saved as "LastBad7Html". isNewBadHtml compares against it so the same failing address
     * is not queried again. It is volatile because the lookup callback writes it.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager. In
     * that case onStop saves the list, onRestart reloads or re-expands it, and onCreate loads it
     * instead of building it in place.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. It asks for track 0 to play
     * once both the playlist and the service are present, and is cleared by whichever of
     * onServiceConnected or refreshPlaylistAdapter consumes it first.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view is swapped for a spinner. It is null before the menu
     * exists or when the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so that onCreateOptionsMenu can
     * apply it. It is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides whether the refresh menu entry is kept. It is only set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be visible. onPrepareDialog fills the dialog only when this
     * is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHandle cacheHolder;
    /**
     * Looked up lazily by resetProgress and dropped in onStop. The layout may lack a seek bar, so
     * every use falls back to updating only the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Stays -1 until onCreate picks StationNames' default id. Both share paths use it to name the
     * station when no track text exists.
     */
    int stationId = -1;
    /**
     * pendingRequestType and pendingTrackIndex carry a ringtone request (1 ringtone, 2
     * notification, 3 alarm, plus the playlist position) across the permission dialogs and system
     * callbacks, and -1 in both means nothing is pending. Every exit path resets the two together.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart. The intents and service fields in this class
     * set the player type with the literal 3.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and for the title and time text, and the base for
     * accentColor. Both are overwritten by applyToolbarTheme, except that controlColor keeps this
     * initial value when the swatch is -1 and the toolbar theme resolves to 0.
     */
    private int controlColor = -536870913;
    private int accentColor = -536870913;
    /**
     * playerBound becomes true only after onServiceConnected. bindRequested is set as soon as
     * bindService is called, so a second bind is not issued while the first is pending, and onStop
     * unbinds when either flag is set.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu: ringtone, notification and alarm entries are added
     * only when their flag is true, and the share entry only while shareEnabled holds.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the options menu shows share as an always-visible action with a share icon; when
     * false the share entry is removed.
     */
    private boolean shareAction = true;
    /**
     * Current phase of the blink cycle: the next blink tick applies this visibility and then flips
     * it.
     */
    private boolean progressVisible = false;
    /**
     * Created when the activity object is constructed on the main thread, so runnables posted to
     * it from lookup callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Playlist index from the launch intent's "AutoPlayTrack" extra on a fresh start, -1
     * otherwise. It takes priority over autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * The order in the connect callback matters: it first records the service, then refreshes the
     * UI, then reconciles playlists, and only then starts any pending autoplay, so that playTrack
     * runs against the playlist the service now holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // serviceRef.get() can yield null, which is why each following step checks
            // audioService again.
            Radio97592.this.audioService =
                (AudioService)((ServiceBinder)service).serviceRef.get();
            Radio97592.this.playerBound = true;

            showsTime();
            Radio97592.this.updatePlaybackUi();

            // Resumes the blinking time display when returning to a paused service that is playing
            // this activity's playlist.
            if (Radio97592.this.audioService != null &&
                Radio97592.this.isPlaylistActive() &&
                Radio97592.this.audioService.getState() == AudioService.PlaybackState.Paused)
            {
                Radio97592.this.startBlinking();
            }

            // Grab the playlist that the service is using, if any.
            if (Radio97592.this.playlist != null &&
                Radio97592.this.audioService != null)
            {
                // A non-empty service playlist that matches this list is adopted so the UI shares
                // the service's current index and state. A null or empty one is replaced by this
                // list. A non-empty playlist of some other list is left in the service untouched
                // here.
                Playlist servicePlaylist = Radio97592.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (Radio97592.this.playlist.isSamePlaylist(servicePlaylist))
                    {
                        // From here the activity and the service hold the same Playlist object, so
                        // later index and mode changes are seen by both.
                        Radio97592.this.playlist = servicePlaylist;
                        Radio97592.this.audioService.playerType = 3;
                        Radio97592.this.audioService.setAutoPlay(usesCache());
                        usesCache();

                        PlaylistAdapter adapter =
                            (PlaylistAdapter)Radio97592.this.playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {   // Take the current playlist and give it to the service
                    Radio97592.this.audioService.setPlaylist(Radio97592.this.playlist);
                    Radio97592.this.audioService.playerType = 3;
                    Radio97592.this.audioService.setAutoPlay(usesCache());
                }

                usesCache();

                // A requested track plays only if the service is stopped, or paused on another
                // playlist, so a track already playing is never interrupted. Returning here also
                // skips the autoPlayPending branch, since both flags are cleared.
                if (Radio97592.this.autoPlayTrack >= 0)
                {
                    if (Radio97592.this.audioService.isStopped() ||
                        (Radio97592.this.audioService.isPaused() &&
                            !Radio97592.this.playlist.isSamePlaylist(Radio97592.this.audioService.getPlaylist())))
                        Radio97592.this.playTrack(Radio97592.this.autoPlayTrack);

                    Radio97592.this.autoPlayTrack = -1;
                    Radio97592.this.autoPlayPending = false;
                    return;
                }

                // Same rule as above but always for track 0. For example, with the service paused
                // on this very playlist nothing starts, and the flag is still cleared.
                if (Radio97592.this.autoPlayPending)
                {
                    boolean playlistsAreSame = Radio97592.this.playlist.isSamePlaylist(
                        Radio97592.this.audioService.getPlaylist());
                    if (Radio97592.this.audioService.isStopped() ||
                        (Radio97592.this.audioService.isPaused() &&
                            !playlistsAreSame))
                        Radio97592.this.playTrack(0);
                    Radio97592.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio97592.this.playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            Radio97592.this.audioCacheService =
                (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Radio97592.this.cacheBound = true;
            // Switches the cache service to the shared audio_cache.dat store, then folds this
            // activity's own cache file into it and deletes that file.
            Radio97592.this.audioCacheService.setActiveCache("audio_cache.dat");
            Radio97592.this.audioCacheService.mergeAndDeleteCache("Radio97592_cache.dat");
            usesCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Radio97592.this.cacheBound = false;
            // Dropping the holder with the binding means no cached state outlives the connection.
            Radio97592.this.cacheHolder = null;
            usesCache();
        }
    };

    /**
     * Each tick toggles the time text's visibility, so the elapsed time flashes while playback is
     * paused; stopBlinking leaves it visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Reads the service position, shows it in the seek bar and time text, and reposts itself every
     * 1000 ms only while the service reports playing, so the chain ends by itself on pause or
     * stop. A position of -1 means the position is unknown and shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        Radio97592.this.setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // ProgressBar clamps a -1 progress into its range, so this shows an empty
                        // bar.
                        seekBar.setProgress(position);
                        Radio97592.this.setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }

                // If there's no seekbar just do time updates
                showsTime();
                // Without a seek bar the chain is driven from timeCurrentView, which setTimeText
                // has just looked up.
                int position = audioService.getPosition();
                if (position != -1)
                    Radio97592.this.setTimeText(TimeFormatter.format(position));
                else
                    Radio97592.this.setTimeText("0:00");

                // See if we're still playing and need another update.
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for an item. A title "Song" with artist "Band" and year "1999" gives
     * "Song (Band, 1999)", followed by a space and the URL when the item has a shareable URL.
     * Without a title only the URL is used. A non-empty result goes through the listening_to
     * format; otherwise it is empty.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            if (item.title != null &&
                item.title.length() > 0)
            {
                text = item.title;

                boolean hasArtist = false;
                boolean hasAlbum  = false;
                boolean hasYear   = false;

                String artist = item.artist;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;

                String album = item.album;
                if (album != null && album.length() > 0)
                    hasAlbum = true;

                String year = item.year;
                if (year != null && year.length() > 0)
                    hasYear = true;

                if ((hasArtist ||
                     hasAlbum ||
                     hasYear))
                {
                    // If we have some of the data add what we can.
                    text += " (";

                    // Artist comes first, then album and year, each joined with ", ". For example,
                    // with no artist, album "Hits" and year "2001" the text is "Song (Hits,
                    // 2001)".
                    if (hasArtist)
                    {
                        text += artist;

                        if (hasAlbum)
                            text += ", " + album;

                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        text += album;

                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }

                    text += ")";
                }

                // The URL is appended only when the item says it may be shared, so the title alone
                // is used for items whose address is private.
                if (item.hasShareableUri())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else
            {   // If the track itself doesn't have a name take whatever we have.
                // Without a title the URL is used even when hasShareableUri would be false.
                String url = item.uri;
                if (url != null &&
                    url.length() > 0)
                {
                    // Just use the URL
                    text = item.uri;
                }
            }
        }

        // An empty text returns "" rather than a bare listening_to phrase, which lets callers fall
        // back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of setting a sound: it ensures WRITE_EXTERNAL_STORAGE is granted before calling
     * setAsRingtone. The type (1 ringtone, 2 notification, 3 alarm) doubles as the permission
     * request code, so onRequestPermissionsResult can finish the same action, and the position is
     * kept in pendingTrackIndex for that callback.
     */
    private void requestRingtonePermission(int type, int position)
    {
        this.pendingRequestType = type;
        this.pendingTrackIndex = position;

        // Check the permission on the Write external storage first.
        int permissionState =
            ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionState != PackageManager.PERMISSION_GRANTED)
        {
            // True only after an earlier denial without "Never ask again", so the rationale dialog
            // is shown first and the system request is made only if the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {   // User has denied the request before but hasn't checked
                // the "Never ask again" option.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),

                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Both buttons share this listener and are told apart by which, while
                            // back or an outside touch goes to the cancel listener. Every path
                            // other than OK drops the pending request.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Radio97592.this.pendingRequestType = -1;
                                    Radio97592.this.pendingTrackIndex = -1;
                                    return;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission.
                                    ActivityCompat.requestPermissions(Radio97592.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        Radio97592.this.pendingRequestType);
                                    return;

                                default:
                                    Radio97592.this.pendingRequestType = -1;
                                    Radio97592.this.pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            Radio97592.this.pendingRequestType = -1;
                            Radio97592.this.pendingTrackIndex = -1;
                        }
                    }
                );
                return;
            }

            // Either we haven't asked before, or user has denied
            // and checked "Never ask again", so just show the
            // permission request dialog.
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                type);
            return;
        }

        // Maps this class's codes to RingtoneManager constants; ringtone 1 and notification 2 keep
        // their values, while alarm 3 becomes TYPE_ALARM, which is 4.
        switch (type)
        {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // The request is finished at this point, so the pending state is cleared whether or not a
        // type matched.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved Radio97592_playlist.json if it is no
     * older than maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter triggers expansion.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent(
            "com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.action.LOAD",
            null, this, Radio97592_PlaylistManager.class);

        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
            "Radio97592_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);

        startService(intent);
    }

    /**
     * Completes a stream metadata lookup. The task state is cleared at once, while the dialog
     * switch is posted to mainHandler so it runs on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        infoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so a later
                    // showDialog(3) builds a new one.
                    removeDialog(3);

                    // The empty() result is detected by reference, so only that shared instance
                    // counts as "no data".
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String nl = System.getProperty("line.separator");

                        // For example, item title "Station X" and stream song "Tune" give "Station
                        // X", two line breaks, then "Tune".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status reads as online. The block lists, one per line, the
                        // online state, current and unique listeners, the peak, the maximum and
                        // the bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            nl + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) +
                            nl + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            nl + getString(R.string.metadata_max_listeners, info.maxListeners) +
                            nl + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream results fill no tag fields, so onPrepareDialog hides the artist,
                    // album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) creates the dialog on first use and calls onPrepareDialog each
                    // time, which copies these fields into the views.
                    Radio97592.this.showDialog(2);

                    Radio97592.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both the local playlist and the service's playlist, which may be
     * the same object, and stores the mode name under PLAYLIST_MODE so getPlaybackOrder and the
     * playlist receivers can restore it. A null or empty message, as the options menu passes,
     * changes the mode silently.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String toastMsg)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before any following
                // reload reads it.
                editor.commit();
            }
        }

        if (toastMsg != null &&
            toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Same pattern as setPlaybackOrder for repeat. The service gets the mode through its setter
     * while the local playlist gets the field, and the mode name is stored under REPEAT_MODE for
     * getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null &&
            toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    private static boolean hasSeekBar()
    {
        return false;
    }

    /**
     * True only when the cache service is bound, the key is non-empty and the path the service
     * maps it to exists on disk, so an unbound service reads as "file missing".
     */
    private boolean cachedFileExists(String key)
    {
        return audioCacheService != null && key != null && key.length() > 0 &&
            new File(audioCacheService.getItemPath(key)).exists();
    }

    /**
     * The same click listener handles both buttons, so it must switch on the button id. The cancel
     * listener covers dismissal by back or an outside touch.
     */
    private void showPermissionDialog(String description,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(description)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service is playing this activity's playlist, so another screen's playback still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean active = playing && isPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(active ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    /**
     * True for any non-null URL that differs from the last failed one, including every URL while
     * lastBadHtml is still null.
     */
    private boolean isNewBadHtml(String html)
    {
        return (html != null &&
            !html.equals(lastBadHtml));
    }

    /**
     * WRITE_SETTINGS cannot be granted through the runtime permission dialog, so on OK this opens
     * the system page for this package with request code 50. onActivityResult then re-checks the
     * permission and continues to the storage step with the saved pending values.
     */
    private void writeSettingsPermissionRequest(int type, int position)
    {
        this.pendingRequestType = type;
        this.pendingTrackIndex = position;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),

            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Radio97592.this.pendingRequestType = -1;
                            Radio97592.this.pendingTrackIndex = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Start the write settings intent for the user.
                            Intent intent = new
                                Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                            Radio97592.this.startActivityForResult(intent, 50);
                            return;
                        }

                        default:
                            Radio97592.this.pendingRequestType = -1;
                            Radio97592.this.pendingTrackIndex = -1;
                            return;
                    }
                }
            },

            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    Radio97592.this.pendingRequestType = -1;
                    Radio97592.this.pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing its place. If the
     * service holds a different object of the same list, the current index is carried over: the
     * service's own index if the item there is still its current item, otherwise the position of
     * the current item found by equality and then by URI. If the service holds a different list,
     * the method returns and the service keeps it.
     */
    private void updatePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Keep the track the service is on selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, when the service list says index 4 but the service plays a
                    // track that now sits at index 6, the search finds 6. If the item is not found
                    // at all, the index stays -1.
                    if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index that is not valid leaves the new list's own current index as it is.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copies the service's state so rows drawn from the new list show the right play
                // or pause state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text is ignored. Otherwise the shared Toast is created on first use and then
     * re-texted and re-shown.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static boolean showsTime()
    {
        return true;
    }

    /**
     * A swatchColor of -1 means no swatch, so the toolbar theme's text color is used if the theme
     * attribute resolves; otherwise the swatch color is used directly. The accent is derived from
     * the themed context with the control color as fallback, and the control color is then applied
     * to the buttons and texts below.
     */
    private void applyToolbarTheme(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        }
        else
            controlColor = swatchColor;

        accentColor = controlColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), controlColor);

        ImageView imageView = (ImageView)findViewById(R.id.play);
        // SRC_IN replaces each icon's color with controlColor while keeping its transparency.
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(controlColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(controlColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Last step of the ringtone flow; type is a RingtoneManager constant here. Each precondition
     * (storage mounted, playlist present, valid position, not a live stream, and for ringtones a
     * phone radio) ends in a long toast when it fails. On success the copy is done by
     * SetRingtoneService, whose result is broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    // Don't allow using a live audio stream as a ringtone.
                    if (item.type.isLiveStream())
                    {
                        Toast toast = Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)),
                            Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    else if (type == 1)
                    {   // Don't bother setting if it's going to be cancelled anyway.
                        if (!isPhoneAvailable())
                        {
                            Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        }
                    }

                    // Start the service to perform the actual work.
                    Intent intent = new
                        Intent(this, SetRingtoneService.class);
                    // The item goes as a Parcelable extra together with the playlist folder, so
                    // the service can locate the file without this activity.
                    intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast toast = Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {   // Error: media is not mounted.
            Toast toast = Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)),
                Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Looks up the time view lazily because onStop does not clear it, while the layout may not
     * contain it at all.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private static boolean showsNowPlaying()
    {
        return true;
    }

    /**
     * Makes position current, then, if the adapter has an item there and the service is known,
     * hands the service this playlist with autoplay off and sends the play command with the track
     * index. If the service is not bound yet, it binds and leaves the UI refresh to
     * onServiceConnected; otherwise it refreshes right away.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter =
            (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(position);
        if (item != null &&
            audioService != null)
        {
            // Configure the audio service playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autoplay is disabled because the explicit TRACK_INDEX command chooses the track.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);

            // Send the starting command to the service.
            startService(intent);

            // Clearing the cached view makes updatePlaybackUi call setTrackTitle again, so the new
            // track's now-playing text replaces the old one.
            trackTitleView = null;

            // Bind to it so we can monitor for status and metadata updates
            if (!playerBound && !bindRequested)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * statusText keeps the title even when the view is missing, so onSaveInstanceState and the
     * stop handlers can still use it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView =
                (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private static boolean usesCache()
    {
        return false;
    }

    /**
     * A stored name must match a RepeatMode constant, since valueOf throws
     * IllegalArgumentException on any other string. With nothing stored the mode is OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE", null);
            if (name != null)
                return Playlist.RepeatMode.valueOf(name);
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Takes RingtoneManager constants, 1, 2 and 4, which is what setAsRingtone receives after
     * requestRingtonePermission converts its 1 to 3 codes; any other value throws.
     */
    private String ringtoneTypeName(int type)
    {
        switch (type)
        {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Evaluates to "radio_event", because "Radio".toLowerCase() is "radio".
     */
    private static String analyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell with this screen's path, modes and owner, parks it in the
     * manager's static holder, and asks the manager service to fill it from the four parallel
     * resource arrays and save it as JSON. The manager answers with PLAYLIST_EXPANDED, or with
     * ERROR carrying ERROR_EXPANDING, and both hide the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent(
            "com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio97592_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio97592/radio_playlist_468639_504518_97592";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        // Repeat starts OFF in the shell; PlaylistManagerReceiver reapplies the saved repeat mode
        // when the expanded list arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The expander will create the playlist object for the service to give us.
        Radio97592_PlaylistManager.setCurrentPlaylist(expander.build());

        // Tells the service how to expand the playlist.
        expandIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio97592_track_files);
        expandIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio97592_track_titles);
        expandIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio97592_track_descriptions);
        expandIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio97592_track_types);
        expandIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
            "Radio97592_playlist.json");
        expandIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(expandIntent);

        // Expanding the playlist will take a while so show progress.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. If the service is already known it also consumes a pending
     * autoplay under the same rule as onServiceConnected; without the service both flags stay for
     * the connect callback.
     */
    private void refreshPlaylistAdapter()
    {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(
                new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio97592));
        else
        {
            PlaylistAdapter adapter =
                (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if (playlist != null &&
            audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // A track is waiting so play it here.
                boolean playlistsAreSame = playlist.isSamePlaylist(
                    audioService.getPlaylist());
                // Plays only when the service is stopped or paused on a different playlist, so an
                // active track survives a playlist reload.
                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                        !playlistsAreSame))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // Nothing pending: returning here skips clearing autoPlayPending, which is already
                // false.
                if (!autoPlayPending)
                    return;

                boolean playlistsAreSame = playlist.isSamePlaylist(
                    audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                        !playlistsAreSame))
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * A fixed, named preferences file rather than getPreferences, so the shuffle and repeat keys
     * live outside this activity's own per-activity file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins; next comes the local playlist's mode, then the service's, then
     * SEQUENTIAL. A saved name that matches no ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", null);
            if (name != null)
                mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Uses the per-activity preferences written by saveListState; with nothing saved it scrolls to
     * 0.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Records the first fully visible row so restoreListScroll can return to it. NO_POSITION, for
     * example when no row is fully visible, is stored as 0. The playback state and current index
     * of the playlist are stored in the same commit.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Forces the time text visible after stopping, so it is never left hidden mid-blink.
     */
    private void stopBlinking()
    {
        if (progressBlinker != null && timeCurrentView != null)
        {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is known and its playlist is this screen's list. Button state, UI
     * refresh and all service broadcasts depend on it, so other screens' playback does not change
     * this one.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) the settings permission is granted at install, so only newer systems ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * Used on Stopped; the seek bar is looked up lazily because the layout may not have one.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as available, so only a device reporting PHONE_TYPE_NONE,
     * such as a tablet without telephony, is refused.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Swaps the refresh item's icon for the refresh_progress layout. Before the menu exists it
     * only sets the pending flag, which onCreateOptionsMenu applies.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressPending = false;
        }
        else
        {   // Menu item not there yet; remember start was requested.
            startProgressPending = true;
        }
    }

    /**
     * Also clears the pending flag, so a spinner requested before the menu existed is not shown
     * later.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
            refreshItem.setActionView(null);
        startProgressPending = false;
    }

    private void startBlinking()
    {
        if (progressBlinker != null)
            progressBlinker.start();
    }

    /**
     * Refreshes the title, time, updater and buttons, but only while this playlist is the
     * service's. The title is set only when no title view is cached, which happens on first use or
     * after playTrack or onStop cleared it.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null &&
            isPlaylistActive())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() &&
                    timeCurrentView != null)
                {   // Kick off updater if audio is actually playing.
                    // Removing before posting keeps a single repost chain; otherwise each call
                    // would start another chain and the time would update several times per
                    // second.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
                setTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Passes the list through the manager's static holder and asks the manager to write it to
     * Radio97592_playlist.json; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
            "com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.action.SAVE",
            null, this, Radio97592_PlaylistManager.class);

        saveIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
            "Radio97592_playlist.json");
        Radio97592_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0)
            return;

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the playlist position, and
     * onContextItemSelected decodes both. The ringtone entry also requires telephony, matching the
     * check in setAsRingtone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Set the show track info item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled &&
                isPhoneAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio97592_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int request, int result, Intent data)
    {
        // Request 50 is the return from the write-settings page. That page's result code says
        // nothing about the grant, so the permission is checked directly, and a grant continues to
        // the storage permission step with the saved request.
        if (request == 50)
        {
            if (canWriteSettings())
            {   // The permission is granted, so continue
                if (pendingRequestType != -1 &&
                    pendingTrackIndex != -1)
                    requestRingtonePermission(pendingRequestType, pendingTrackIndex);
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Control bar clicks. Play, pause and stop go to the service as action intents. Previous and
     * next go to the service only while this playlist is the service's; otherwise they just move
     * the local current index and redraw the rows.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        switch (v.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Configure the audio service playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);

                    // Send the starting command to the service.
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(
                        audioService.getPrevAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                else
                {   // Manually go to the previous track.
                    // With no active service playlist only the highlighted row changes; nothing
                    // starts playing.
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;

            case R.id.next:
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(
                        audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                else
                {   // Manually go to the next track.
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE from the effective current order, so a
                // stored preference is honored before the playlist's own field.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                else
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF with a toast for each. Without a playlist
                // the mode reads as OFF, so a tap sets ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
                {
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
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist position; -1 and unknown groups fall through to super,
        // while every known group reports the event as handled.
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
                case 6:     // Track info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // The item is stored before showDialog(3) because onPrepareDialog for
                            // that dialog reads it to start the lookup.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:     // Set as Ringtone
                    if (ringtoneEnabled)
                    {
                        // Setting a sound needs two permissions in order: WRITE_SETTINGS first,
                        // through the system page, then storage through requestRingtonePermission.
                        if (canWriteSettings())
                            requestRingtonePermission(1, itemId);
                        else
                            writeSettingsPermissionRequest(1, itemId);
                    }
                    break;

                case 2:     // Set as Notification Sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(2, itemId);
                        else
                            writeSettingsPermissionRequest(2, itemId);
                    }
                    break;

                case 3:     // Set as Alarm Sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(3, itemId);
                        else
                            writeSettingsPermissionRequest(3, itemId);
                    }
                    break;

                case 4:     // Share
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                // buildTrackLabel returns "" when the item has neither title nor
                                // URL, which triggers the station-name fallback.
                                String text = buildTrackLabel(audioItem);
                                // If there's no song name, just use station name.
                                if (text.length() == 0)
                                {
                                    String stationName =
                                        StationNames.getName(this, stationId);

                                    text = getString(R.string.listening_to, stationName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast toast = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                case 11:    // Download and play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                        {
                            // The play and load PendingIntents each get their own request code
                            // from IdGenerator. PendingIntents that share a request code and an
                            // equal intent, extras aside, are the same token, so a fixed code
                            // could reuse an older play intent with stale extras.
                            int id = IdGenerator.next();
                            Playlist p = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                "com.galravik.unitedkingdomradio.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                            if (p != null)
                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID",
                                    p.id);
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97592_PlaylistManager.getPrefsPrefix());
                            if (title != null &&
                                !title.isEmpty())
                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                            // The nested load intent lets the receiver reload this screen's
                            // playlist file when it does not have it.
                            Intent loadIntent = Radio97592_PlaylistManager.createLoadIntent(
                                this, "Radio97592_playlist.json");
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                            PendingIntent pendingIntent = PendingIntent.getService(
                                this, id,
                                playIntent,
                                PendingIntent.FLAG_IMMUTABLE);
                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts it with autoplay on and the play PendingIntent
                                // attached.
                                if (audioCacheService != null)
                                    audioCacheService.downloadItem(audioItem.uri, false, true,
                                        pendingIntent);
                                else
                                {
                                    Intent cacheIntent = new Intent(
                                        "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                        audioItem.uri);
                                    cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY",
                                        true);
                                    cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                    startService(cacheIntent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast toast = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;

                case 12:    // Download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                        {
                            // Without a bound cache service the download is requested through a
                            // started-service intent with autoplay off.
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent(
                                    "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                                audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                    break;

                case 13:    // Cancel Download
                    // Cancelling needs a bound cache service; with none the request is dropped.
                    if (playlist != null &&
                        audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case 14:    // Play from here
                case 15:    // Play from Beginning
                    playTrack(itemId);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:    // Pause
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing, so a menu on another row cannot stop unrelated
                    // playback.
                    if (audioService != null &&
                        playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:    // Stop
                    if (audioService != null &&
                        playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Resets a track's progress. For the current track of the active playlist it
                // resets the service playback and the cached progress; for other rows it resets
                // only the cached progress, which needs a bound cache service. The rows are
                // redrawn only when something changed.
                case 18:
                    if (audioService != null &&
                        playlist != null)
                    {
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.resetPlayback();

                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);

                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:    // Delete from Cache
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // Without a bound cache service the deletion goes through a DELETE
                            // intent so the service starts and performs it.
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent(
                                    "com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                    audioItem.uri);
                                startService(intent);
                            }
                            else
                                audioCacheService.deleteItem(audioItem.uri);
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
     * Setup order matters: controls are inflated before the buttons are looked up, and the
     * recycler exists before any playlist is built. Saved state is restored before the autoplay
     * flags and before the decision between loading, waiting for and building the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97592_activity_title);

        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated layout keep the id from its own root instead of taking
            // a new one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = StationNames.getDefaultId(this);

        // Set when a track info lookup was in progress before recreation. Like a visible info
        // dialog, it makes the playlist load use a max age of 0 instead of one day.
        boolean showingInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)
                savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // Autoplay extras apply only to a fresh launch, so recreation after rotation does not
            // restart a track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            // See if this was launched from a notification.
            fromNotification =
                intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending =
            (savedInstanceState == null && !fromNotification);

        // See if the playlist manager is already loading a list.
        if (!Radio97592_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio97592_track_types,
                R.array.Radio97592_track_files);

            if (this.playlistExpandable)
            {
                refreshNeeded = true;

                // Trigger a load for an up-to-date playlist.
                startPlaylistLoad((showingTrackInfo || showingInfo ? 0L : 24L * 60L * 60L * 1000L));
            }
            else
            {   // Build the playlist from the built-in resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio97592/radio_playlist_468639_504518_97592";
                expander = expander.addTracks(this,
                    R.array.Radio97592_track_files,
                    R.array.Radio97592_track_titles,
                    R.array.Radio97592_track_descriptions,
                    R.array.Radio97592_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97592_track_types,
                    R.array.Radio97592_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Radio97592_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad.
        AdManager.loadBanner(this, (LinearLayout)findViewById(
            R.id.contentAdLayout));

        // Get the display rotation for later reference.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Kept in displayRotation.
        final Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means "no swatch yet", so the theme colors apply until onToolbarSwatchReady delivers
        // real colors.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Dialog 2 shows track info and keeps its inflated view in trackInfoView. Dialog 3 is the
        // indeterminate progress shown while the info is fetched.
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            Radio97592.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            Radio97592.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the lookup and removes the dialog
                        // so the next request builds it fresh; without a running task the dialog
                        // just closes.
                        if (Radio97592.this.infoTask != null)
                        {
                            Radio97592.this.infoTask.cancel(true);
                            Radio97592.this.infoTask = null;
                            Radio97592.this.pendingTrackItem = null;
                            Radio97592.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as an always-visible toolbar action with the share icon, or
        // removed when shareAction is false.
        if (shareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh entry exists only for expandable playlists; a spinner requested before the
        // menu existed is applied now.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(
            R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // The lookup is cancelled here so its callback does not touch a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // Saves the scroll position before re-expanding, so refreshPlaylistAdapter can
                // restore it when the new list arrives.
                saveListState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share:
                {
                    // Text priority: the service's now-playing text (unless it is the no_track
                    // placeholder) with a shareable URL appended; else the label of the playlist's
                    // current item; else "listening to" the station name.
                    String text = "";

                    if (audioService != null &&
                        audioService.hasCurrentTrack())
                    {
                        String songTitle = audioService.getNowPlayingText();
                        if (songTitle != null &&
                            songTitle.length() > 0 &&
                            !songTitle.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, songTitle);
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasShareableUri())
                        {
                            if (text.length() > 0)
                                text += " ";
                            text += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {   // Player isn't active, use the most recent playlist item.
                        // Used only when no service track exists, so the last selected item is
                        // shared even while stopped.
                        text = buildTrackLabel(playlist.getCurrentItem());
                    }

                    // If there's no song name, just use station name.
                    if (text.length() == 0)
                    {
                        String stationName =
                            StationNames.getName(this, stationId);

                        text = getString(R.string.listening_to, stationName);
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(shareIntent);

                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(
                    Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(
                    Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving on every pause keeps the list position for restoreListScroll after the activity
        // returns or is recreated.
        saveListState();

        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog. For 2 it copies the saved fields into the view; for 3 it
        // starts the info lookup, so each show of the progress dialog triggers a new request.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Skipped unless the dialog is meant to be shown and its view exists.
                if (!showingTrackInfo ||
                    trackInfoView == null)
                    return;

                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title)));

                // Each of the five sections (artist, album, year, stream info, description) shows
                // its heading, divider and text only when the value is non-empty, and hides all
                // three otherwise.
                View headerView =
                    trackInfoView.findViewById(R.id.artist_heading);
                View lineView =
                    trackInfoView.findViewById(R.id.artist_line);
                textView =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView =
                    trackInfoView.findViewById(R.id.album_heading);
                lineView =
                    trackInfoView.findViewById(R.id.album_line);
                textView =
                    (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView =
                    trackInfoView.findViewById(R.id.year_heading);
                lineView =
                    trackInfoView.findViewById(R.id.year_line);
                textView =
                    (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView =
                    trackInfoView.findViewById(R.id.description_heading);
                lineView =
                    trackInfoView.findViewById(R.id.description_line);
                textView =
                    (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view is laid out.
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting defers the scroll until after layout; scrolling now would be
                            // clamped to a view with no height yet.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Radio97592.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;

            case 3:
                // No item to look up: a toast is posted and no task starts.
                if (pendingTrackItem == null)
                {
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                showToast(getString(R.string.no_track_info_available));
                            }
                        });
                    }

                    break;
                }

                // Live streams query the stream's status page unless the URL is the last one that
                // failed, in which case the dialog shows with empty info and no network request.
                if (pendingTrackItem.type.isLiveStream())
                {
                    if (isNewBadHtml(pendingTrackItem.uri))
                    {   // Get the stream's metadata.
                        final AudioItem audioItem = pendingTrackItem;
                        StreamInfoTask.ResolveListener callback = new StreamInfoTask.ResolveListener() {
                            @Override
                            public void onError(String url, int code)
                            {
                                // Only codes -3 and -1 mark the address as failed.
                                if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST)
                                    lastBadHtml = url;
                                // The lookup ends with the error toast.
                                Radio97592.this.infoTask = null;
                                pendingTrackItem = null;
                                new TrackInfoErrorToast(Radio97592.this).run();
                            }

                            @Override
                            public void onResolved(TrackInfo2 info)
                            {
                                showTrackInfo(audioItem, info);
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        Radio97592.this.infoTask = streamTask;
                        streamTask.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        showTrackInfo(pendingTrackItem, TrackInfo2.empty());
                    }
                }
                else
                {
                    final AudioItem audioItem = pendingTrackItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // The tags go to the dialog's artist, album and year; a null result
                            // leaves them empty.
                            removeDialog(3);
                            Radio97592.this.infoTask = null;
                            pendingTrackItem = null;
                            trackInfoTitle = audioItem.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Bundled assets are read through a file descriptor; other items are read by
                    // URI through FileInfoTask.
                    if (audioItem.isAsset())
                    {   // Read the info from the bundled asset.
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        Radio97592.this.infoTask = assetTask;

                        try
                        {
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; an
                            // empty or null folder uses the uri as it is.
                            if (folder != null &&
                                !"".equals(folder))
                                path = folder + "/" + path;

                            // openFd throws IOException when the asset is missing or stored
                            // compressed, which leads to the error toast below.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();

                            Radio97592.this.infoTask = null;
                            pendingTrackItem = null;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        Radio97592.this.removeDialog(3);
                                        Radio97592.this.showToast(
                                            getString(R.string.unable_to_get_info_for, audioItem.title));
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        Radio97592.this.infoTask = fileTask;
                        fileTask.execute(new String[] { audioItem.uri });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        // The request codes are the types 1 to 3 passed by requestRingtonePermission. An empty
        // grantResults, as on cancellation, sets nothing.
        switch (requestCode)
        {
            case 1:
                // If the request was cancelled, result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The request was handled, so reset the values.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // For expandable lists the manager's saved status decides what to do: EXPANDED re-expands,
        // and SAVED reloads with a one-day max age.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio97592_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(24L * 60L * 60L * 1000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that a configuration change is under way; onPause clears it.
        this.retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // The bundle keys must match the ones read in onCreate.
        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // no offset is saved and onCreate defaults it to 0.
        if (this.showingTrackInfo &&
            trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Update the player type, in case it changed.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3. The UI refresh, playlist handoff and
        // autoplay wait for onServiceConnected.
        if (!playerBound &&
            !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already held, so repeated onStart calls do not
        // register twice; onStop unregisters and nulls all three.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Does nothing until the service is connected and playing this playlist, but restarts the
        // updater on a return to a screen that is already bound.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist before making optional changes.
        if (playlistExpandable &&
            !Radio97592_PlaylistManager.isSaving(this))
            savePlaylist();

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds even when only a bind was requested, and clears both flags so the next onStart
        // binds afresh.
        if (playerBound || bindRequested)
        {
            unbindService(playbackConnection);
            playerBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The updater stops here; updatePlaybackUi in onStart starts it again while playing.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);

        // onServiceConnected starts the blinking again for a paused service.
        stopBlinking();

        // Dropping cached views makes the next updatePlaybackUi re-read the title and
        // resetProgress look up the seek bar again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int imageColor)
    {
        // -1 means no swatch, and the controls keep their background; imageColor goes to
        // applyToolbarTheme, where -1 selects the theme colors.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout =
                (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(imageColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED take the list from the manager's
     * static holder, reapply the stored repeat and shuffle modes, reconcile it with the service
     * and show it. NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
            {
                // Computed before the list is replaced: true when the service has no playlist or
                // has the old version of this one, so the new list is handed over only in those
                // cases.
                boolean servicePlaying = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist tempPlaylist =
                    Radio97592_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // Writing the loaded list back keeps the saved file in step with the modes
                    // just applied.
                    savePlaylist();

                    if (servicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBar();
                    showsTime();
                    updatePlaybackUi();
                    if (audioService != null &&
                        isPlaylistActive() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    usesCache();
                }
            }
            else if ("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {   // There's nothing to use yet so we'll just have to expand the playlist now.
                expandPlaylist();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                boolean servicePlaying = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist tempPlaylist =
                    Radio97592_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (servicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    usesCache();
                }

                hideRefreshAction();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
            {   // Intentionally empty
            }
            else if ("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.broadcast.ERROR"
                .equals(action))
            {
                String error = intent.getStringExtra(
                    "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    // valueOf throws IllegalArgumentException if the extra names no PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            Radio97592.this.hideRefreshAction();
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
        public void onReceive(Context context, Intent intent)
        {
            usesCache();
        }
    }

    /**
     * Applies service broadcasts to this screen, but only while this playlist is the service's, so
     * other screens' playback leaves the title, buttons and time unchanged. State changes also
     * redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlaylistActive())
                return;

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName =
                    intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // A new track is loading: the service's text becomes the title, pause is
                    // shown, blinking stops and the progress resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                            Radio97592.this.setTrackTitle(audioService.getNowPlayingText());
                        Radio97592.this.updatePlayPauseButtons(true);
                        Radio97592.this.stopBlinking();
                        if (Radio97592.this.seekBar != null)
                            Radio97592.this.seekBar.setProgress(0);
                        Radio97592.this.setTimeText("0:00");
                        break;

                    case Stopped:
                        Radio97592.this.resetProgress();
                        Radio97592.this.updatePlayPauseButtons(false);
                        Radio97592.this.stopBlinking();
                        // Clears the title unless it is already the no_track placeholder.
                        if (Radio97592.this.statusText != null &&
                            !Radio97592.this.statusText.equals(Radio97592.this.getString(R.string.no_track)))
                            Radio97592.this.setTrackTitle("");
                        break;

                    case Playing:
                        hasSeekBar();
                        showsTime();
                        // updatePlaybackUi restarts the one-second updater now that playback runs.
                        Radio97592.this.updatePlaybackUi();
                        Radio97592.this.updatePlayPauseButtons(true);
                        Radio97592.this.stopBlinking();
                        break;

                    case Paused:
                        Radio97592.this.updatePlayPauseButtons(false);
                        Radio97592.this.startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows show per-track play state, so every state change redraws the list.
                RecyclerView.Adapter adapter = Radio97592.this.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when missing, which shows 0:00.
                    int position = intent.getIntExtra(
                        "com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    Radio97592.this.setTimeText(TimeFormatter.format(position));
                }
                else
                {   // If there's no seekbar just do time updates
                    showsTime();
                    int position = intent.getIntExtra(
                        "com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);

                    Radio97592.this.setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showsNowPlaying();
                String text = intent.getStringExtra(
                    "com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Real text that arrives while the
                // service is stopped blanks the title, unless the title shown is the placeholder;
                // for example, title "Song" with a stopped service gives "".
                if (text == null || text.length() == 0)
                    text = Radio97592.this.getString(R.string.no_track);
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (Radio97592.this.statusText != null &&
                        !Radio97592.this.statusText.equals(Radio97592.this.getString(R.string.no_track)))
                        text = "";
                }

                Radio97592.this.setTrackTitle(text);
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action))
            {
                String errorMsg = intent.getStringExtra(
                    "com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                {
                    // Service errors replace the track title; a missing message leaves the title
                    // unchanged.
                    Radio97592.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and the service's play state,
     * off the main thread; it returns whether any entry changed, and onPostExecute then redraws
     * the list. The radio field must be set before execute. Each loop checks isCancelled so
     * onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio97592 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = radio.playlist;
            boolean changed = false;

            if (playlist != null && radio.audioCacheService != null)
            {
                // When caching is not allowed, completed entries are unmarked just as if their
                // files were gone.
                boolean useCachedFiles = NetworkState.isCachingAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (radio.audioService != null)
                {
                    boolean serviceIsSamePlaylist =
                        radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // Use an empty item if the current playlist isn't active.
                    AudioItem serviceItem = serviceIsSamePlaylist ?
                        radio.audioService.getCurrentItem() : AudioItem.empty();

                    // Make sure the cache items' states are up to date.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String href = item.uri;
                            boolean playingItem = item.isSameTrack(serviceItem);

                            if (radio.audioCacheService.isItemAvailable(href))
                            {
                                CacheItem cacheItem =
                                    radio.audioCacheService.getItem(href);

                                // A completed entry whose file is gone, or whose use is
                                // disallowed, is marked incomplete.
                                if (cacheItem.completed)
                                {
                                    if (!(useCachedFiles && radio.cachedFileExists(cacheItem.fileName)))
                                    {
                                        radio.audioCacheService.setItemCompleted(href, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {   // Verify the file still exists
                                    if (useCachedFiles && radio.cachedFileExists(cacheItem.fileName))
                                        radio.audioCacheService.setItemCompleted(href, true);
                                    else
                                        radio.audioCacheService.setItemState(href, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download allowed, queued downloadable non-stream items
                                // are handed to the cache service.
                                if (autoDownload &&
                                    cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream())
                                        radio.audioCacheService.requestDownload(item.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!serviceIsSamePlaylist || !playingItem))
                                {   // It was probably disconnected unexpectedly, just mark it.
                                    radio.audioCacheService.setItemState(href,
                                        CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing item's entry is set to STREAMING or PLAYING from the
                            // service, or to PAUSED, and this applies even when the cache service
                            // had no entry for it.
                            if (serviceIsSamePlaylist && playingItem)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                        radio.audioCacheService.setItemState(href,
                                            CacheItem.CacheState.STREAMING);
                                    else
                                        radio.audioCacheService.setItemState(href,
                                            CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setItemState(href,
                                        CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {   // The service isn't available, so use the playlist only
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String href = item.uri;

                            if (radio.audioCacheService.isItemAvailable(href))
                            {
                                CacheItem cacheItem =
                                    radio.audioCacheService.getItem(href);

                                // Without the service only the file checks run; continue skips
                                // items that need no change, so changed stays false for them.
                                if (cacheItem.completed)
                                {
                                    if (useCachedFiles && radio.cachedFileExists(cacheItem.fileName))
                                        continue;

                                    radio.audioCacheService.setItemCompleted(href, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (useCachedFiles && radio.cachedFileExists(cacheItem.fileName))
                                        radio.audioCacheService.setItemCompleted(href, true);
                                    else
                                        radio.audioCacheService.setItemState(href,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            // doInBackground always returns a Boolean, so the cast and unboxing cannot meet
            // another type.
            Boolean result = (Boolean)o;
            if (!isCancelled() && result && radio.playlistView != null)
            {
                RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
