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

import com.galravik.unitedkingdomradio.Playlist.AdvanceMode;
import com.galravik.unitedkingdomradio.Playlist.ExpandMode;
import com.galravik.unitedkingdomradio.Playlist.RepeatMode;
import com.galravik.unitedkingdomradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own control buttons, to row clicks and to row context menus, so this one instance
 * routes all user input for the screen.
 */
public class Radio97599 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Static and shared by every instance; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It is null until
     * the first connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection. While it is null, download and delete choices start
     * AudioCacheService with an intent instead of calling it, and cancelling a download does
     * nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A running reconcile pass; onStop cancels it and drops the reference so its loops stop early.
     */
    private AudioPlaylistLoadTask cacheUpdateTask;

    // Track info dialog
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while dialog 3 shows. onSaveInstanceState stores it
     * under GettingTrackInfo and onCreate reads it back.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose info lookup failed; isNewBadHtml compares against it so that
     * stream is not queried again. It is volatile so a write made by a task callback is visible to
     * other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need the playlist manager. It decides whether the refresh item
     * appears, whether onRestart reloads or expands, and whether onStop saves the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch not opened from a notification. Whichever of onServiceConnected
     * and refreshPlaylistView first has both a playlist and a service plays row 0 when allowed and
     * clears the flag.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * applies it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; false removes the item.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be up. The dialog's OK and cancel clear it, and
     * onCreate turns a restored true into an immediate playlist load with max age 0.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheHandle cacheServiceConnectionRef;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset; onCreate replaces it with StationNames.getDefaultId, and share text uses it
     * to look up the station name.
     */
    int accentColor = -1;
    /**
     * -1 means no pending request. pendingRequestCode 1 to 3 picks ringtone, notification or
     * alarm; pendingItemIndex holds the playlist index. Both are always reset together.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    private Toast toast = null;
    private int themeColor = -536870913;
    private int themeColorAlt = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bindService
     * call not yet undone. onStart binds only when both are false, so a bind still in progress is
     * not repeated.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call and cleared only in onStop, together with
     * serviceBound.
     */
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOnMenu = true;
    /**
     * Phase of the blink: on each tick the time text is shown if this is true and hidden if false,
     * then the value flips.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, on the main thread, so runnables that task callbacks post through
     * it run their dialog work on that thread.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1 means
     * none. It takes priority over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Bound in onStart and in playTrackAt. On connect it reconciles this screen's playlist with
     * the service's before any auto-play happens.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder keeps a reference to the running service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons at once; syncPlayerUi does nothing unless the
            // service's playlist is this one.
            syncPlayerUi();

            if (audioService != null && isPlayingThisPlaylist())
            {
                AudioService.PlaybackState playbackState = audioService.getState();
                // A service already paused on this playlist keeps the time text still instead of
                // blinking.
                if (playbackState == AudioService.PlaybackState.Paused && blinkTimer != null)
                {
                    blinkTimer.stop();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // When the service already holds this same playlist, its instance replaces
                    // ours and the adapter's, so screen and service share one current index and
                    // playback state. A service busy with some other playlist is left alone here.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Example: AutoPlayTrack 4 with the service stopped plays row 4. With the service
                // paused on this same playlist nothing starts, because && binds tighter than ||,
                // so only a stopped service, or one paused on another playlist, triggers playback.
                // Both flags are cleared either way, so refreshPlaylistView will not play again.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Same rule as above, but a plain fresh launch starts from row 0.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes here; audioService keeps its last reference and serviceBinding
            // stays as it was.
            serviceBound = false;
        }
    };

    /**
     * Binding this connection is what lets the cache-related menu choices call AudioCacheService
     * directly instead of starting it with intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Switches the cache service to the shared "audio_cache.dat" file, then asks it to
            // merge this screen's own "Radio97599_cache.dat" into it and delete that file, in that
            // order.
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97599_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // Dropping the handle marks the cache connection as gone alongside the flag.
            cacheServiceConnectionRef = null;
        }
    };

    // Blinks the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Ticks before the time view has been looked up are ignored. Since titleVisible starts
            // false, the first tick hides the text and later ticks alternate.
            if (timeCurrentView != null)
            {
                if (titleVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    // Updates the seek bar and time text once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // getPosition returns -1 when there is no position; the bar then gets -1 and
                    // the text falls back to "0:00".
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself only while the service is playing, so pausing or
                    // stopping ends the chain at the next tick; syncPlayerUi starts it again.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar the same update goes to the text only, and the chain is
                // posted on the time view, the view onStop and syncPlayerUi remove it from.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Example: title "Song", artist "A", album "B", year "1999" give "Song (A, B, 1999)". With
     * only a year it gives "Song (1999)"; with no title, the uri alone. A non-empty result is
     * wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String str = "";
        if (item != null)
        {
            String label = item.title;
            if (label != null && label.length() > 0)
            {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                // The bracket holds whichever of artist, album and year are present, in that
                // order, with ", " between them; a title with none of them stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = label + " (";
                    if (hasArtist)
                    {
                        details = details + item.artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + item.album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + item.year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + item.year;
                        }
                    }
                    else
                    {
                        details = details + item.album;
                        if (hasYear)
                        {
                            details = details + ", " + item.year;
                        }
                    }
                    label = details + ")";
                }

                // A shareable uri is appended after one space: label "Song (A)" with uri u becomes
                // "Song (A) u".
                if (item.hasShareableUri())
                {
                    if (label.length() > 0)
                    {
                        label = label + " ";
                    }
                    str = label + item.uri;
                }
                else
                {
                    str = label;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // With no title, the uri alone is the label, whether or not it is shareable.
                str = item.uri;
            }
        }
        // With a null item, or no title and no uri, str stays "" and "" is returned.
        return str.length() > 0 ? this.getString(R.string.listening_to, str) : "";
    }

    /**
     * Storage step before setting a sound. requestCode 1, 2 or 3 selects ringtone, notification or
     * alarm (ringtone types 1, 2 and 4); itemIndex is the playlist index. The pair is stored
     * first because the rationale dialog and onRequestPermissionsResult read it later.
     */
    private void ensureStoragePermission(final int requestCode, final int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Without the storage permission nothing is set now; the stored pair waits for the
        // rationale dialog or for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // This is true after the user has refused the permission before, so an explanation
            // dialog comes first and only its OK button sends the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // One listener serves both buttons that showConfirmDialog adds, told apart by the
                // button id. Only OK goes on; any other button clears the pending pair.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface di, int button)
                    {
                        switch (button)
                        {
                            // The request sends pendingRequestCode, which the system returns as
                            // requestCode to onRequestPermissionsResult, where codes 1 to 3 pick
                            // the sound type.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the permission request
                                ActivityCompat.requestPermissions(Radio97599.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Reset the pending code and bail out...
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            default:
                                // Reset the pending code and bail out...
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                };

                // Show a dialog explaining our request...
                String message = getString(R.string.file_save_permission_request);
                // Back or a tap outside cancels the dialog without pressing a button, so the
                // pending pair is cleared here as well.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        // Reset the pending code...
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, onClickListener, onCancelListener);
                return;
            }
            else
            {
                // Show the permission request
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }

        // Permission granted... proceed with action
        switch (requestCode)
        {
            // Example: requestCode 3 for item 7 calls setAsRingtone(7, 4), the alarm type. An
            // unknown code sets nothing, but the pending pair is still cleared below.
            case 1:
                this.setAsRingtone(itemIndex, 1);
                break;
            case 2:
                this.setAsRingtone(itemIndex, 2);
                break;
            case 3:
                this.setAsRingtone(itemIndex, 4);
                break;
            default:
                break;
        }

        // Reset the pending code...
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with maxAge as its
     * MAX_AGE_MILLISECS extra. onCreate and onRestart pass 86,400,000 ms, which is 24 hours, and
     * onCreate passes 0 when restoring a track info dialog or a pending lookup. The answer arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97599.PlaylistManager.action.LOAD", null, this, Radio97599_PlaylistManager.class);

        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97599_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        this.startService(intent);
    }

    /**
     * Called with a stream's looked-up info or with TrackInfo2.empty(). It clears the lookup state
     * at once and posts the dialog work through handler so removeDialog and showDialog run on the
     * main thread.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info)
    {
        pendingTrackItem = null;
        trackInfoTask = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog takes its place.
                    removeDialog(3);
                    String stats = "";
                    // info is compared with TrackInfo2.empty() by reference, not with equals; a
                    // null info also skips the stats.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String lineEnd = System.getProperty("line.separator");
                        // A non-empty song title is added after a blank line: item title "Radio X"
                        // and song "Tune" give "Radio X", two line separators, then "Tune".
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Each stats line is joined with the platform line separator; status 0
                        // reads offline and any other value online, followed by current and unique
                        // listeners, peak, maximum and bitrate.
                        stats = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        stats = stats + lineEnd
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        stats = stats + lineEnd
                                + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        stats = stats + lineEnd
                                + getString(R.string.metadata_max_listeners, info.maxListeners);
                        stats = stats + lineEnd
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // A stream has no artist, album or year here, so onPrepareDialog hides those
                    // sections of dialog 2. The stats go into the trackInfoShoutcast section, and
                    // the scroll starts at the top.
                    trackInfoShoutcast = stats;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The local playlist and the service's playlist can be different objects, so both get the
     * mode. It is then stored under PLAYLIST_MODE, which getPlaylistMode reads first. A null or
     * empty toastText shows nothing, which is what the options menu passes.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String toastText)
    {
        if (this.playlist != null)
            this.playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, so the stored mode is in place for the next
                // getPlaylistMode call.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Unlike the shuffle mode, the service's repeat mode is set through its setter instead of on
     * its playlist. The choice is stored under REPEAT_MODE for getRepeatMode, and a null or empty
     * toastText shows nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by button id; the cancel
     * listener covers back and outside taps, which press no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Keeps at most one of play and pause visible: pause only when playing is true and the service
     * plays this playlist, play otherwise. Buttons are looked up lazily because they come from the
     * inflated controls stub.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the cache file name to a path through the cache service and checks that the file
     * exists; a null service, a null path or "" return false without touching the disk.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Receives a stream uri; true means it differs from the uri whose lookup failed last, so a new
     * lookup is worth trying. Null gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        if (html != null && !html.equals(lastBadHtml))
        {
            return true;
        }
        return false;
    }

    /**
     * Unlike ensureStoragePermission it always asks, as the shown callers use it only when
     * canWriteSettings is false. OK opens the system write-settings screen with request code 50,
     * and onActivityResult then resumes with the stored pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface di, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show the settings screen...
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the write-settings screen at this app's own
                        // entry.
                        intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Reset the pending code and bail out...
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    default:
                        // Reset the pending code and bail out...
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        };

        // Show a dialog explaining our request...
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface di)
            {
                // Reset the pending code...
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Installs a freshly loaded or expanded playlist into the service while keeping the service's
     * current track. Callers have already assigned the new list to playlist, so the equals test
     * below compares the service's list with the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist))
                {
                    // A service holding some other playlist keeps it; the method returns without
                    // touching the service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The new playlist may have moved the current track, so look it up again
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: if the service's index 5 still names its current item, 5 carries
                    // over. If that index no longer matches, the item is looked up in the new
                    // list, then its uri, so a track moved to row 7 gives 7; no match gives -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service holds a playlist, so rows of
                // the new list can show it.
                newPlaylist.playbackState = audioService.getState();
            }

            // A service with no playlist also receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast and swaps its text, so quick successive messages replace each other instead
     * of queueing; null or "" shows nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the toolbar theme's text color; with no toolbar theme the earlier themeColor
     * stays. Any other value is used as given.
     */
    private void applyToolbarColor(int color)
    {
        if (color != -1)
        {
            themeColor = color;
        }
        else
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }

        // themeColorAlt starts as themeColor and becomes the toolbar theme's accent color when
        // there is a theme, with themeColor as the fallback.
        themeColorAlt = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with themeColor; the title and
        // time text get it as their text color.
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(themeColor);
        }

        // time
        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(themeColor);
        }

        ImageView stop = (ImageView) this.findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid index, not a live stream, then
     * telephony for type 1 only; each failure shows a long toast and stops. Example: an alarm
     * request on a device without telephony passes, since only type 1 needs telephony. The work is
     * done by SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones can't be set on devices without telephony
                if (!this.hasTelephony() && (ringtoneType == 1))
                {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Proceed with setting a ringtone
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up once and keeps it; before the controls exist the text is dropped.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Sets the current index on the local playlist, then takes the item from the adapter, so an
     * index the adapter has no item for plays nothing. The service receives this playlist and a
     * play intent carrying TRACK_INDEX; the same intent binds the service when it is not bound
     * yet.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null ? playlistAdapter.getItem(index) : null);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);

            this.startService(intent);
            // Forgetting the cached title view makes the next syncPlayerUi look it up and write
            // the new now-playing text, since syncPlayerUi sets the title only when the view is
            // null.
            trackTitleView = null;

            // serviceBinding is set before bindService so onStart does not start a second binding;
            // when already bound the UI refreshes at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlayerUi();
            }
        }
    }

    /**
     * statusText keeps the text even when the view is missing; onSaveInstanceState saves it and
     * onCreate puts it back.
     */
    private void setTrackTitle(String trackName)
    {
        this.statusText = trackName;
        if (trackTitleView == null)
        {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackName);
        }
    }

    /**
     * The shown callers pass only 1, 2 or 4, mapped to the ringtone, notification and alarm names;
     * any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Always gives "radio_event".
     */
    private static String eventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager an empty playlist shell built from the folder path and modes, then sends
     * EXPAND with the four resource arrays and SAVE_AFTER_EXPANDING, so the manager fills the
     * tracks and saves them to the JSON file. The refresh spinner shows until
     * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97599.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio97599_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97599/radio_playlist_468639_504518_97599";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The shell travels through the manager's static current playlist, not the intent, so it
        // is set before the service starts. Repeat mode is OFF here; the receiver applies the
        // saved one afterwards.
        Radio97599_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97599_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97599_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97599_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97599_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97599_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, so the RecyclerView
     * keeps one adapter. After scrolling to the saved row it applies the same auto-play rules as
     * onServiceConnected, and whichever of the two first has both a playlist and a service uses up
     * the pending request.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97599));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        scrollToSavedPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Nothing pending: return without touching the flags.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed file name, so every screen reading it shares the shuffle and repeat choices, unlike
     * getPreferences, which keeps one file per activity class.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: the saved PLAYLIST_MODE, then the local playlist, then the service, then SEQUENTIAL.
     * A saved name that matches no ShuffleMode makes valueOf throw IllegalArgumentException.
     */
    private ShuffleMode getPlaylistMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            shuffleMode = ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The saved REPEAT_MODE, or OFF when none is stored; an unknown name throws as in
     * getPlaylistMode.
     */
    private RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? RepeatMode.valueOf(savedMode) : RepeatMode.OFF;
    }

    /**
     * Scrolls to the listIndex row stored by savePlaylistState, or row 0 when nothing is stored.
     */
    private void scrollToSavedPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row; NO_POSITION, as with an empty list, becomes 0. With a
     * playlist, its state name and current index are also stored under playerState and
     * currentTrack. Nothing is stored before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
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
     * Gate for UI updates: false with no service, no local playlist, or a service on another
     * playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0, API 23, writing system settings needs no runtime grant, so access counts
     * as given.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * "phone" is the telephony service name. A device counts as having telephony unless its phone
     * type is 0, PHONE_TYPE_NONE; a missing manager also counts as having it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Environment.MEDIA_MOUNTED is "mounted"; read-only, removed or unmounted storage gives false.
     */
    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with a progress view. Before onCreateOptionsMenu has found the
     * item, it only sets startProgressWhenReady, which that method acts on.
     */
    private void showRefreshAction()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            pending = false;
        }
        else
        {
            // The menu isn't ready yet; show the progress once it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Restores the normal refresh item and clears the deferred request, so a later menu build does
     * not show progress.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. Called after binding, on play, on the
     * Playing broadcast, after a load and in onStart.
     */
    private void syncPlayerUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // Only a freshly looked-up view gets the now-playing text, because trackTitleView
                // is null after onStop and playTrackAt.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing first keeps a single update chain; posting again without it would
                    // give two ticks a second.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist travels through the manager's static current playlist, so it is set right
     * before SAVE is sent.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97599.PlaylistManager.action.SAVE", null, this, Radio97599_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97599_playlist.json");
        Radio97599_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Negative indexes are ignored; any other index plays through playTrackAt.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0) return;
        playTrackAt(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist index, which
     * onContextItemSelected reads back. Group 6 is track info and needs a non-null item, groups 1
     * to 3 set sounds when allowed, and 4 shares.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex)
    {
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && this.hasTelephony())
            {
                // Ringtones are only offered on devices with telephony
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Radio97599_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Passes this activity and the "material" key to the shared helper.
     */
    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 comes back from the write-settings screen. If access is now granted and both
        // pending values are set, the storage step continues; if not, the pending pair is dropped.
        // Every code still reaches the superclass.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    this.ensureStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                // Reset the pending code and bail out...
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play hands over this playlist and asks for its current index, or 0 with no
                // playlist, with the player type set in the intent as well as on the service.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);

                    this.startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist, prev is sent to it; otherwise only the
                // local cursor moves and the rows redraw, without playback.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Next mirrors prev: the service advances when it plays this list, else the local
                // playlist advances in MANUAL mode.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from whatever getPlaylistMode
                // reports, and toasts the new state.
                ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    this.setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    this.setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist the current
                // value counts as OFF, which sets ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF)
                {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;

        // The item id carries the playlist index and the group id the action, as set in
        // onCreateItemContextMenu; groups 11 to 19 are handled here as well.
        final int index = item.getItemId();
        // An item id of -1 carries no playlist index, so the superclass handles it.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group)
        {
            // Sound choices first need write-settings access, then storage; each step asks the
            // user only when needed and keeps the index pending meanwhile.
            case 1:
                if (ringtoneAllowed)
                {
                    if (this.canWriteSettings())
                    {
                        this.ensureStoragePermission(1, index);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (this.canWriteSettings())
                    {
                        this.ensureStoragePermission(2, index);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (this.canWriteSettings())
                    {
                        this.ensureStoragePermission(3, index);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (shareAllowed)
                {
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String shareText = this.buildTrackLabel(audioItem);
                            // When buildTrackLabel gives "", the share text names the station
                            // found from accentColor instead.
                            if (shareText.length() == 0)
                            {
                                String stationName = StationNames.getName(this, accentColor);
                                shareText = this.getString(R.string.listening_to, stationName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        this.startActivity(intent);
                    }
                }
                break;

            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;

            // Downloads a downloadable, non-live item and plays it when done: the PLAY intent
            // carries index, player type, playlist id, manager prefix, title and a PendingIntent
            // that loads the playlist file.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator;
                        // PendingIntents that differ only in their extras would otherwise resolve
                        // to the same one.
                        int pendingCode = IdGenerator.next();

                        Playlist itemPlaylist = playlist;
                        String itemTitle = audioItem.title;

                        final Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);

                        if (itemPlaylist != null)
                        {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        // Playlist management...
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97599_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", itemTitle);
                        Intent loadIntent = Radio97599_PlaylistManager.createLoadIntent(this, "Radio97599_playlist.json");
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        // FLAG_IMMUTABLE keeps the receiver of the PendingIntent from changing its
                        // intent; a null result shows an error toast.
                        final PendingIntent autoplayPending = PendingIntent.getService(this, pendingCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoplayPending != null)
                        {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent starts it with the same autoplay PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(audioItem.uri, false, true, autoplayPending);
                            }
                            else
                            {
                                intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", autoplayPending);

                                this.startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // A plain download, with AUTOPLAY false when it goes through an intent.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                        else
                        {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups simply play the row.
            case 14:
            case 15:
                this.playTrackAt(index);
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the service's current track in this
            // playlist.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;

            // Rewinds to 0: the current track has its playback reset and its saved progress
            // cleared, while any other row only loses saved progress, which needs the cache
            // service. Rows redraw only when something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean changed = false;
                    if (isCurrent)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();

                        // Reset the progress as well...
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly or with a DELETE intent when the cache service is
            // not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the selection, whether or not it acted.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Required call through to Activity
        super.onCreate(savedInstanceState);

        // Steps run in order: controls, list, restored state, auto-play decision, then a playlist
        // either from the manager or straight from the resource arrays.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio97599_activity_title);

        // The radio_controls layout is inflated into the music_controls stub before the buttons
        // below are looked up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Set up controls and buttons
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        // Set up the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list view itself, so adapter updates skip a full relayout
        // of the view.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means unset; the default id is later used to name the station in share text.
        if (accentColor == -1)
        {
            accentColor = StationNames.getDefaultId(this);
        }
        boolean loadPlaylists = false;
        // Restore the saved state
        if (savedInstanceState != null)
        {
            // loadPlaylists here means the track info dialog or a lookup was in progress; it makes
            // the playlist load below use max age 0.
            loadPlaylists = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = loadPlaylists;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                loadPlaylists = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                this.setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // The auto-play extra counts only on a fresh start, so a recreation, such as after
            // rotation, does not replay it.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // Don't autoplay if called from notification
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch not opened from a notification plays row 0 once a playlist and a service
        // are both ready.
        autoPlayPending = (savedInstanceState == null && !fromNotification) ? true : false;
        // Only set up the playlist here when the PlaylistManager isn't already busy with it
        boolean isRunning = Radio97599_PlaylistManager.isLoadingOrExpanding(this);
        // If the manager is already loading or expanding, its broadcast will bring the playlist.
        // Otherwise an expandable list is loaded, with PLAYLIST_NOT_LOADED leading to
        // expandPlaylist, and a fixed one is built from the arrays right here.
        if (!isRunning)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97599_track_types, R.array.Radio97599_track_files);
            if (playlistExpandable == true)
            {
                // Need to refresh!
                needRefreshAction = true;
                // Example: a fresh start loads with a 24-hour max age, 86,400,000 ms; restoring a
                // track info dialog or a pending lookup passes 0.
                this.startPlaylistLoad(!showingTrackInfo && !loadPlaylists ? 86400000L : 0L);
            }
            else
            {
                // No need to show refresh action. Simply populate the files
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97599/radio_playlist_468639_504518_97599";
                Playlist.PlaylistExpander populated = expander.addTracks(this, R.array.Radio97599_track_files, R.array.Radio97599_track_titles,
                        R.array.Radio97599_track_descriptions, R.array.Radio97599_track_types);
                populated.expandMode = ExpandMode.AUTOMATIC;
                populated.shuffleMode = getPlaylistMode();
                populated.repeatMode = RepeatMode.OFF;
                populated.ownerClassName = this.getClass().getName();

                playlist = populated.build();
                this.refreshPlaylistView();
            }
        }
        else
        {
            // The PlaylistManager is already busy; wait for it to complete
            if (savedInstanceState == null)
            {
                // On a recreation the restored flags are kept; only a fresh start computes them
                // again.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97599_track_types, R.array.Radio97599_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the spinner now, or once the menu exists.
            if (Radio97599_PlaylistManager.isExpanding(this))
            {
                // Show the refresh progress while expanding
                this.showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Set up the ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is kept in screenRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            screenRotation = display.getRotation();
        }
        // -1 takes the toolbar theme's text color until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Managed dialog ids: 2 is the track info dialog built on audio_track_info, 3 the
        // indeterminate progress shown during a lookup. onPrepareDialog fills 2 and starts the
        // lookup for 3.
        switch (id)
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface di, int button)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;
            case 3:
            {
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress cancels the running task and removes the dialog, so the
                // next request builds it anew; with no task set, cancel only dismisses it.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
            }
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
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing belongs on the menu the share item always shows as an action with the share
        // icon; otherwise it is removed.
        if (shareOnMenu)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the list can be refreshed, and a spinner requested
        // earlier is applied now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true)
            {
                this.showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Once the base class signals a delayed ad load, the banner is loaded again into the same
        // container.
        super.onDelayedAdLoad();
        // Show the ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // cancel(true) may interrupt the lookup's thread; the task and pending item are dropped so
        // no dialog follows.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Nothing on the way back starts the blinking again, so it stops only here.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        // Dropping the reference means any later callback on this instance sees no service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = true;

        switch (item.getItemId())
        {
            // The scroll row is saved before the expansion so refreshPlaylistView can return to
            // it.
            case R.id.refresh:
            {
                this.savePlaylistState();
                this.expandPlaylist();

                eventName();
                this.getActivityTitleForAnalytics();
            }
            break;
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            break;
            case R.id.share:
            {
                String label = "";
                String shareText = "";
                // Share prefers the service's now-playing text, unless it is the no_track
                // placeholder, plus the current item's shareable uri. Without a current service
                // track it labels the local current item, and failing both it names the station.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(this.getString(R.string.no_track)))
                    {
                        label = this.getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (label.length() > 0)
                        {
                            label = label + " ";
                        }
                        label = label + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    label = this.buildTrackLabel(playlist.getCurrentItem());
                }

                if (label.length() == 0)
                {
                    String stationName = StationNames.getName(this, accentColor);
                    label = this.getString(R.string.listening_to, stationName);
                }

                shareText = label;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                this.startActivity(intent);
            }
            break;
            // Shuffle items set the mode and still return false so the superclass sees them;
            // repeat items are consumed only when a playlist exists.
            case R.id.shuffle_mode_on:
            {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffleMode, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_off:
            {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffleMode, null);
                handled = false;
            }
            break;
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
            }
            break;
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            default: {
                handled = false;
            }
            break;
        }
        // Returns true when handled here, otherwise whatever the superclass returns.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving on pause keeps the row for scrollToSavedPosition when the screen is rebuilt.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Each section below shows its heading, rule and text only when its value is non-empty
            // and hides all three otherwise; the title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; trackInfoScrollY is 0 for a new lookup and the saved value
                            // after recreation.
                            scrollview.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the lookup for pendingTrackItem; with none it removes itself through
            // a handler post.
            AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // A stream whose uri failed last time skips the network lookup and shows the
                // dialog with empty info.
                if (item.type.isLiveStream())
                {
                    // For streams, we show the shoutcast info as the status...
                    if (isNewBadHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        // Success reaches showTrackInfoDialog, which posts its work through
                        // handler; failure also closes the progress through a post.
                        StreamInfoTask.ResolveListener streamInfoListener = new StreamInfoTask.ResolveListener()
                        {
                            @Override
                            public void onResolved(TrackInfo2 trackInfo)
                            {
                                showTrackInfoDialog(item, trackInfo);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Recording the uri makes isNewBadHtml false for it, so a repeated
                                // request goes straight to empty info.
                                lastBadHtml = item.uri;
                                pendingTrackItem = null;
                                trackInfoTask = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamInfoListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        this.showTrackInfoDialog(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    // For files the dialog shows the file's artist, album and year, with no stats
                    // section.
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // A null result only closes the progress dialog and clears the lookup
                            // state.
                            if (info == null)
                            {
                                // A file that could not be read only closes the progress dialog.
                                pendingTrackItem = null;
                                trackInfoTask = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                                return;
                            }
                            // The file's own tags are shown.
                            removeDialog(3);
                            pendingTrackItem = null;
                            trackInfoTask = null;
                            trackInfoTitle = item.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Bundled tracks are read from the app's assets, other items by uri through
                    // FileInfoTask.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try
                        {
                            String fromUri = item.uri;

                            String folder = playlist != null ? playlist.folder : null;
                            String filename;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder uses the uri as it is.
                            if (folder == null || "".equals(folder))
                            {
                                filename = fromUri;
                            }
                            else
                            {
                                filename = folder + "/" + fromUri;
                            }

                            // openFd throws IOException for a missing asset and for one stored
                            // compressed; the catch below then closes the progress.
                            AssetFileDescriptor descriptor = this.getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // No pending item, as when it was cleared before the dialog was prepared, closes
                // the progress at once.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from ensureStoragePermission and map to types 1, 2 and 4 for the
        // pending index; a denial or an empty result does nothing. The pending pair is cleared for
        // every code.
        switch (requestCode)
        {
            case 1:
                // Ensure the permission has been granted...
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsRingtone(pendingItemIndex, 1);
                }
                break;
            case 2:
                // Ensure the permission has been granted...
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsRingtone(pendingItemIndex, 2);
                }
                break;
            case 3:
                // Ensure the permission has been granted...
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsRingtone(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending code...
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react: EXPANDED status expands again and SAVED reloads with a
        // 24-hour max age.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio97599_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.startPlaylistLoad(86400000L);
            }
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
        // Set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Required call through to Activity
        super.onSaveInstanceState(savedInstanceState);

        // Keys match those read back in onCreate; the pending item is stored only when a lookup is
        // running.
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the track info dialog is
        // showing; otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        preferredPlayerType = PodcastPreferences.getPlayerType(this);
        // Start and bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            // Binds with the START action and player type 3; serviceBinding guards against binding
            // again before onStop.
            serviceBinding = true;

            Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver
        if (audioServiceReceiver == null)
        {
            // Each receiver is registered only when absent and unregistered in onStop, so they are
            // live only between onStart and onStop.
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register the SetRingtoneService receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register the PlaylistManager receiver
        if (playlistManagerReceiver == null)
        {
            // The manager's five results come back as these actions; PlaylistManagerReceiver tells
            // them apart.
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97599.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        this.syncPlayerUi();
    }

    @Override
    public void onStop()
    {
        // Always call the superclass method first
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio97599_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding while a bind is still in progress cancels it too, which is why serviceBinding
        // counts here.
        if (serviceBound || serviceBinding)
        {
            // Detach our existing connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // syncPlayerUi in onStart posts the progress updates again while playing.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Dropping cached views makes the next start look them up again and refresh the title.
        trackTitleView = null;
        seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch and leaves the controls' background as it is; the text color always
        // goes on to applyToolbarColor, where -1 falls back to the theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded list replaces the local one with the
     * saved repeat and shuffle modes, a failed load starts an expansion, and an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean samePlaylist;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            Playlist itemPlaylist;

            if ("com.galravik.unitedkingdomradio.Radio97599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced: true when the service has no playlist or
                // holds one matching the old local list, so it should take the new one.
                samePlaylist = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        samePlaylist = true;
                    }
                }

                // Repeat mode comes from getRepeatMode on a freshly loaded list; shuffle comes from
                // getPlaylistMode.
                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();
                itemPlaylist = Radio97599_PlaylistManager.getCurrentPlaylist();
                if (itemPlaylist != null)
                {
                    playlist = itemPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist keeps the service's current track, and the adapter then
                    // shows the new list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Save the playlist file for the next time
                    savePlaylistFile();

                    // samePlaylist is true only when audioService was set, so this call has a
                    // service.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();

                    // A paused service stops the blinking time here as in onServiceConnected.
                    if (audioService != null && Radio97599.this.isPlayingThisPlaylist())
                    {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused && blinkTimer != null)
                        {
                            blinkTimer.stop();
                        }
                    }
                }
            }
            else if ("com.galravik.unitedkingdomradio.Radio97599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded, so the list is built again from the resource arrays.
                Radio97599.this.expandPlaylist();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                samePlaylist = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        samePlaylist = true;
                    }
                }

                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();
                itemPlaylist = Radio97599_PlaylistManager.getCurrentPlaylist();
                if (itemPlaylist != null)
                {
                    playlist = itemPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The expansion has ended, so the spinner goes away whether or not a playlist came
                // back.
                hideRefreshAction();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.galravik.unitedkingdomradio.Radio97599.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    // The STATUS extra must be a PlaylistStatus name; valueOf throws on any other
                    // value.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts only while the service plays this playlist; broadcasts about other playlists are
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action))
                {
                    String extraState = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                    intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                    // The STATE extra holds a PlaybackState name; null or an unknown name makes
                    // valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(extraState))
                    {
                        // Preparing shows the now-playing title and the pause button, starts the
                        // blinking time and resets the position to zero.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                Radio97599.this.setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && timeCurrentView != null)
                            {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            Radio97599.this.setCurrentTimeText("0:00");
                        }
                        break;
                        // Playing refreshes the whole player UI, which also restarts the
                        // once-a-second progress updates.
                        case Playing:
                        {
                            syncPlayerUi();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && timeCurrentView != null)
                            {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                        // Paused is the only state here that stops the blinking.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                            {
                                blinkTimer.stop();
                            }
                        }
                        break;
                        // Stopped resets the bar and time, shows play, blinks the time, and clears
                        // a real title but keeps the no_track placeholder.
                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            Radio97599.this.setCurrentTimeText("0:00");

                            Radio97599.this.updatePlayPauseButtons(false);

                            if (blinkTimer != null && timeCurrentView != null)
                            {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // Clear the "now playing" text...
                            if (statusText != null && !statusText.equals(Radio97599.this.getString(R.string.no_track)))
                            {
                                Radio97599.this.setTrackTitle("");
                            }
                        }
                        break;
                        default:
                            break;
                    }

                    // Rows redraw after any state change so their indicators match the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position extra defaults to 0 when it is absent.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        Radio97599.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                        Radio97599.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String webStatus = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a real text that arrives while stopped becomes
                    // "" when a real title is already shown.
                    if (webStatus == null || webStatus.length() == 0)
                    {
                        webStatus = Radio97599.this.getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Radio97599.this.getString(R.string.no_track)))
                    {
                        webStatus = "";
                    }
                    Radio97599.this.setTrackTitle(webStatus);
                }
                else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action))
                {
                    // The current track text is set by the NOW_PLAYING_TEXT_CHANGED broadcast
                }
                else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title; a null message leaves it.
                    String message = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        Radio97599.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Syncs the cached items' states with the playlist and the player
    final class AudioPlaylistLoadTask extends AsyncTask
    {
        /**
         * Must be set before execute: doInBackground reads the playlist and both services through
         * it, and onPostExecute its list view.
         */
        Radio97599 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a cache service nothing is checked and false is returned.
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // validateCache gates the file checks; when it is false every completed item is
                // marked incomplete and DOWNLOADED items fall back to NONE.
                final boolean validateCache = NetworkState.isCachingAllowed();
                final boolean autoDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, so isSameTrack matches nothing.
                    AudioItem audioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    changed = false;
                    // The loop stops early once cancelled, as onStop does.
                    for (int itemIndex = 0; itemIndex < itemCount && !this.isCancelled(); itemIndex += 1)
                    {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean isCurrent = item.isSameTrack(audioItem);

                            if (activity.audioCacheService.isItemAvailable(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.completed)
                                {
                                    // Example: a completed item whose file is missing, or any
                                    // completed item when validation is off, is marked incomplete
                                    // while its entry is kept.
                                    if (!(validateCache && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        // Set as not available, but not deleted...
                                        activity.audioCacheService.setItemCompleted(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED item that is not completed becomes completed if
                                    // its file exists, and returns to NONE otherwise.
                                    if (validateCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemCompleted(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued items are requested again only when downloads are
                                // allowed, and only if downloadable and not live.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // Add to download queue
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent))
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track in this list is set to STOPPED.
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped player leaves it.
                            if (samePlaylist && isCurrent)
                            {
                                // Sync the item state
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; continue skips items
                    // needing no change, so changed is set only when an entry is updated.
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int itemIndex = 0; itemIndex < itemCount && !this.isCancelled(); itemIndex += 1)
                    {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (activity.audioCacheService.isItemAvailable(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.completed)
                                {
                                    if (validateCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    // Set as not available, but not deleted...
                                    activity.audioCacheService.setItemCompleted(key, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (validateCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemCompleted(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The boolean is boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object object)
        {
            Boolean changed = (Boolean) object;
            // Rows redraw only when some entry changed and the task was not cancelled.
            if (!this.isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
