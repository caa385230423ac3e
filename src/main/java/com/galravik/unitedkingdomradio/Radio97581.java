/*
 * Drives a radio screen that lists stations in a RecyclerView, sends play, pause, stop, previous
 * and next to AudioService as intents, and mirrors the service's state back into a control strip.
 * The playlist is either built at once from resource arrays or obtained from
 * Radio97581_PlaylistManager, which loads, expands and saves a JSON file and answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new adapter list and service playlist.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and unregisters
 * them, so live updates only arrive between those two calls. Context-menu actions cover track info
 * fetched by a task, cache downloads, sharing, and setting a track as a system sound through a
 * write-settings and storage-permission chain.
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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener, so every UI callback lands on this one instance and shares its fields.
 */
public class Radio97581 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // The parentChecker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultId; the index then picks the
     * station name that both share paths use as their last fallback text.
     */
    int themeIndex = -1;

    // The RC for pending permission request
    private int requestCode = -1;

    // The pending request code
    private int pendingRequestCode = -1;

    // The stored toolbar color
    private int toolbarColor;

    // The status area string
    private String statusText;

    // The current player mode
    private PlayerType playerMode = PlayerType.STREAM;

    // IDs for dialogs
    private final static int ID_TRACK_INFO_DIALOG = 2;
    /**
     * Both IDs go through showDialog, onCreateDialog and onPrepareDialog; preparing the progress
     * dialog is what starts the track info fetch, and showTrackInfo later swaps it for the info
     * dialog.
     */
    private final static int ID_TRACK_INFO_PROGRESS_DIALOG = 3;

    // The current toast
    private Toast toast = null;

    // The stored toolbar theme foreground color
    private int toolbarThemeColor = -536870913;

    // The stored toolbar theme accent foreground color
    private int toolbarAccentColor = -536870913;

    //***************************************
    // Playlist-related variables
    //***************************************

    // The playlist
    private Playlist playlist;

    // The RecyclerView
    protected RecyclerView recyclerView;

    // The LayoutManager for the RecyclerView
    protected LinearLayoutManager layoutManager;

    // The refresh action menu item
    private MenuItem refreshMenuItem;

    // Flag to start load progress when refresh action is ready
    private boolean progressWhenReady;

    // Flag to have refresh toolbar button
    private boolean needRefreshAction;

    // Flag for expandable playlist
    private boolean playlistExpandable;

    //**********************************************
    // Audio services-related variables
    //**********************************************

    // The audio service
    private AudioService audioService;

    // Whether or not the service is bound
    private boolean serviceBound = false;

    // Whether or not the bind request has been sent
    private boolean bindRequested = false;

    // The cache service
    private AudioCacheService audioCacheService;

    // Whether or not the cache service is bound
    private boolean cacheBound = false;

    // The cache API holder
    private CacheHandle cacheHolder;

    // The task that updates the audio cache display
    private CacheTask cacheTask;

    //***************************************
    // The audio services-related variables
    //***************************************

    // The AudioServiceReceiver
    private AudioServiceReceiver audioServiceReceiver;

    // "Set Ringtone" broadcast receiver
    private SetRingtoneReceiver setRingtoneReceiver;

    // The PlaylistManagerReceiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    // The local broadcast manager
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    //***********************************
    // Track info dialog variables
    //***********************************

    // Track info
    private View trackInfoView;
    /**
     * True while the info dialog is up; it and the strings below are written in
     * onSaveInstanceState and read back in onCreate, so a recreated activity can show the same
     * dialog text again.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset of the dialog's ScrollView, captured only when state is saved with the
     * dialog up and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the multi-line online status, listener and bitrate summary built in showTrackInfo, or
     * an empty string when no stream metadata came back, which hides that section.
     */
    String trackInfoShoutcast;
    /**
     * Copied from the item's own description rather than from fetched metadata, so it is shown
     * even when the fetch returns nothing.
     */
    String trackInfoDescription;

    // The item for which the track info is being fetched
    AudioItem pendingTrackItem;

    // The track info fetcher
    TrackInfoTask trackInfoTask;

    // The last bad HTML
    volatile String lastBadHtml;

    //********************************
    // Other misc. variables
    //********************************

    // The AutoPlay track to play if a particular one is requested
    private int autoPlayTrack = -1;

    // Whether or not to automatically start playback after playlist is loaded
    private boolean autoPlayOnStart;

    // Flag for whether or not retaining instance
    private boolean retainingInstance;

    // Display rotation
    private int displayRotation = -1;

    // Handler for runnables
    private final Handler handler = new Handler();

    // The track position SeekBar
    private SeekBar seekBar;

    // The current playback time
    private TextView timeCurrentView;

    // The currently playing track title
    private TextView trackTitleView;

    // The player control buttons
    private ImageButton playButton;
    /**
     * updateControls swaps the visibility of play and pause, while stop only receives the click
     * listener in onCreate and the toolbar colour in applyToolbarColor.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    //*************************************
    // Action button-related variables
    //*************************************

    // Show the Share menu item?
    private boolean shareMenuVisible = true;

    // Actions from context menu
    private boolean ringtoneEnabled = false;
    /**
     * With these starting values only the track info and share entries reach the context menu;
     * ringtone, notification and alarm entries and their actions stay off.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    // Blink state of the time text
    private boolean timeBlinkVisible = false;

    // List position save/restore prefs
    private static final String PREFS_NAME = "com.galravik.unitedkingdomradio.AudioActivity";
    /**
     * The list index, current track and player state keys go into the activity's own
     * getPreferences file, not into the PREFS_NAME file, which holds only the shuffle and repeat
     * modes.
     */
    private static final String TAG_LIST_INDEX = "listIndex";
    private static final String TAG_CURRENT_TRACK = "currentTrack";

    // Player state saved/restored
    private static final String TAG_PLAYER_STATE = "playerState";

    // Playlist options tags
    private static final String TAG_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both values are enum constant names written by setShuffleMode and setRepeatMode and turned
     * back into enums with valueOf when read.
     */
    private static final String TAG_REPEAT_MODE = "REPEAT_MODE";

    // The ServiceConnection object
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs on the main thread once the bind succeeds. It takes the service from the binder,
        // syncs the controls, resumes the pause blink when the service is paused on this playlist,
        // then hands this playlist to an empty service, adopts the service's instance when it
        // holds the same playlist, or leaves a different playlist untouched, and finally consumes
        // the auto-play flags.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            // Set before anything below runs, so a playTrackAt call from the auto-play step sees
            // the service as bound and syncs instead of binding a second time.
            serviceBound = true;

	        // syncPlaybackUi does nothing unless the service already holds this activity's
	        // playlist, so on a first connect with another station playing the strip keeps its own
	        // state.
	        syncPlaybackUi();

            // If the service is paused, simulate pause
            if (audioService != null &&
                isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // The Paused broadcast may have been sent while the receiver was unregistered, so
                // the blink is restarted from the service's state instead of waiting for another
                // broadcast.
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist means nothing is queued, so this one becomes
                // active with auto-play off, and the player type set is the same 3 that the play
                // intents send as PLAYER_TYPE.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Set the active playlist
                    audioService.setPlaylist(playlist);

                    // Set the player type
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Same playlist by isSamePlaylist, not by identity: the activity switches to
                    // the service's instance so the current index and state drawn in the list are
                    // the ones the service plays.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // recyclerView is assigned in onCreate, which always precedes the bind
                        // made in onStart or playTrackAt, so it is set by the time this callback
                        // arrives.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit AutoPlayTrack wins over auto-play from the start. Both flags are
                // consumed here, so a later reconnect doesn't start playback again. As in
                // refreshPlaylistAdapter, a track starts only when the service is stopped, or
                // paused on another playlist.
                boolean playlistInService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlistInService);
                // autoPlayTrack stays -1 unless the launching intent carried AutoPlayTrack on a
                // fresh start, so on recreation only the plain auto-play flag can apply, and that
                // one is false too.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        // playTrackAt reads the item from the adapter, so nothing plays if
                        // refreshPlaylistAdapter has not installed one yet; the flags are cleared
                        // either way, and playback is not retried later.
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        /* (non-Javadoc)
         * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
         */
        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference and
            // bindRequested stays true, so onStart does not bind again until onStop has unbound
            // and reset both flags.
            serviceBound = false;
        }
    };

    // The ServiceConnection object
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Points the cache service at the shared audio_cache.dat first, then merges this station's
        // own cache file into it and deletes that file, so the per-screen entries end up in the
        // active cache.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97581_cache.dat");
        }

        /* (non-Javadoc)
         * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
         */
        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // cacheHolder is cleared together with the flag, but audioCacheService keeps its
            // reference, so code that only checks that field for null still reaches the
            // disconnected service.
            cacheBound = false;
            cacheHolder = null;
        }
    };

    // Timer for blinking the playback progress
    // when paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time view's visibility; timeBlinkVisible starts false, so the first
        // tick hides the text and the second shows it again. The tick rate comes from BlinkTimer
        // itself.
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                if (timeBlinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // The Runnable for updating the progress indicator
    private Runnable progressRunnable = new Runnable()
    {
        // Reads the position once, puts it into the SeekBar when one is attached and into the time
        // text, and re-posts itself one second later only while the service is playing, so the
        // chain ends by itself at pause or stop. A position of -1 shows as 0:00.
        @Override
        public final void run()
        {
            // Update seek bar here since it's run every second anyway
            if (audioService != null)
            {
                int secondsUnformatted;

                if (seekBar != null)
                {
                    secondsUnformatted = audioService.getPosition();
                    if (secondsUnformatted != -1)
                    {
                        seekBar.setProgress(secondsUnformatted);
                        setTimeText(TimeFormatter.format(secondsUnformatted));
                    }
                    else
                    {
                        seekBar.setProgress(secondsUnformatted);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying() == true)
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    secondsUnformatted = audioService.getPosition();

                    if (secondsUnformatted != -1)
                    {
                        setTimeText(TimeFormatter.format(secondsUnformatted));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying() == true)
                    {
                        // setTimeText just above fills timeCurrentView when it was null, so the
                        // view used for the next post is the one that was just updated.
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from whichever extras are non-empty, appends the URI
     * when the item reports a shareable one, and uses the bare URI when the title is empty.
     * Example: title "T", no artist, album "A", year "Y" gives "T (A, Y)"; with shareable URI "u"
     * it becomes "T (A, Y) u", then goes through listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null)
        {
            String title;
            String artist;
            String album;
            String year;
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;

            title = item.title;
            artist = item.artist;
            album = item.album;
            year = item.year;

            if (title != null && title.length() > 0)
            {
                nowPlayingText = title;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one extra exists, so a title with no
                // artist, album or year stays bare, and commas appear only between parts that are
                // present.
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";
                    if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasAlbum)
                        {
                            nowPlayingText += ", ";
                            nowPlayingText += album;
                            if (hasYear)
                            {
                                nowPlayingText += ", "+year;
                            }
                        }
                        else if (hasYear)
                        {
                            nowPlayingText += ", "+year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasYear)
                        {
                            nowPlayingText += ", "+year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // The URI is appended only in the titled branch; an untitled item already uses its
                // URI as the whole text, so it never appears twice.
                if (item.hasShareableUri())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                nowPlayingText = item.uri;
            }
        }

        // A non-empty result passes through listening_to. An empty one stays empty, so the
        // callers fall back to the station name.
        if (nowPlayingText.length() > 0)
        {
            nowPlayingText = getString(com.galravik.unitedkingdomradio.R.string.listening_to, nowPlayingText);
        }
        return nowPlayingText;
    }

    /**
     * Second step of the set-as-sound chain: requestCode 1, 2 or 3 selects ringtone, notification
     * or alarm, and id is the playlist index. Both are parked in fields so
     * onRequestPermissionsResult can finish the job. With WRITE_EXTERNAL_STORAGE already granted
     * it calls setRingtoneForItem at once; otherwise it asks, through a rationale dialog first
     * when the system says one is due.
     */
    private void requestStoragePermissionThenSet(
        int requestCode,
        int id)
    {
        // The parameter shadows the field, which is why the field is written as this.requestCode
        // here and as Radio97581.this.requestCode inside the dialog listeners.
        this.requestCode = requestCode;
        pendingRequestCode = id;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Want to ask the user to approve the permission
                showConfirmDialog(getString(com.galravik.unitedkingdomradio.R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public final void onClick(
                                      final DialogInterface dialog,
                                      final int which)
                                      {
                                          // showConfirmDialog wires this single listener to both
                                          // buttons, so the switch on the button value is what
                                          // tells OK from Cancel.
                                          switch (which)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                              {
                                                  // Request the WRITE_EXTERNAL_STORAGE permission. It will be
                                                  // checked in onRequestPermissionsResult().
                                                  ActivityCompat.requestPermissions(Radio97581.this,
                                                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio97581.this.requestCode);
                                                  break;
                                              }

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              {
                                                  // Declining drops the parked code and index, so no
                                                  // later permission result or settings return can act
                                                  // on a stale selection.
                                                  Radio97581.this.requestCode = -1;
                                                  pendingRequestCode = -1;
                                                  break;
                                              }

                                              default:
                                              {
                                                  Radio97581.this.requestCode = -1;
                                                  pendingRequestCode = -1;
                                                  break;
                                              }
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public final void onCancel(final DialogInterface dialog)
                                      {
                                          // Dismissing the dialog without pressing a button is
                                          // handled the same way as Cancel and clears both parked
                                          // values.
                                          Radio97581.this.requestCode = -1;
                                          pendingRequestCode = -1;
                                      }
                                  });
            }
            else
            {
                // No rationale due: the system permission dialog appears directly, and its answer
                // arrives in onRequestPermissionsResult with the same requestCode.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Only codes 1, 2 and 3 map to a sound type; any other code falls through and just
            // clears the parked fields below.
            switch (requestCode)
            {
                case 1:
                {
                    setRingtoneForItem(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setRingtoneForItem(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setRingtoneForItem(id, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            this.requestCode = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * Asks Radio97581_PlaylistManager to load Radio97581_playlist.json with the given age limit in
     * milliseconds; the outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the second one triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds)
    {
        Intent intent;

        intent = new Intent("com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.action.LOAD",
                            null,
                            this,
                            Radio97581_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97581_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Last step of the track info flow, called from the fetch callbacks or directly with
     * TrackInfo2.empty(). It clears the task fields at once, then posts to handler, which was
     * created with the activity on the main thread, so removing the progress dialog and showing
     * the info dialog happen on that thread whichever thread the caller ran on.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        // Task is over
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);

                    String status;

                    // TrackInfo2.empty() is compared by identity here, so callers report "no
                    // metadata" by passing that very instance. Any other result, even one with
                    // blank fields, gets the status block.
                    if (result != null && result != TrackInfo2.empty())
                    {
                        String separator = System.getProperty("line.separator");

                        // A fetched song title goes under the item title after a blank line: item
                        // "Station" and song "Tune" give Station, an empty line, then Tune.
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title+separator+separator+result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status counts as online; zero selects the offline string.
                        status = getString((result.status != 0) ?
                                    com.galravik.unitedkingdomradio.R.string.metadata_status_online : com.galravik.unitedkingdomradio.R.string.metadata_status_offline);
                        // Each figure becomes its own line from a formatted string resource,
                        // joined with the platform line separator, so the text reads as a short
                        // list in the dialog.
                        status += separator+
                                  getString(com.galravik.unitedkingdomradio.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)+separator+
                                  getString(com.galravik.unitedkingdomradio.R.string.metadata_peak_listeners, result.peakListeners)+separator+
                                  getString(com.galravik.unitedkingdomradio.R.string.metadata_max_listeners, result.maxListeners)+separator+
                                  getString(com.galravik.unitedkingdomradio.R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        status = "";
                    }

                    trackInfoShoutcast = status;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for every track info shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly fetched dialog starts scrolled to the top; only a dialog restored
                    // from saved state keeps its previous offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the fields set above into
                    // the views, so they must all be assigned before this call.
                    Radio97581.this.showDialog(ID_TRACK_INFO_DIALOG);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's, which can be separate
     * instances, then stores the enum name under TAG_PLAYLIST_MODE so getPlaylistMode and later
     * loads pick it up; commit writes synchronously. A null or empty prompt skips the toast, as
     * the options-menu path relies on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String prompt)
    {
        Playlist servicePlaylist;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        prefs = getAudioPreferences();
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(TAG_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0)
        {
            showToast(prompt);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service side is changed through its setRepeatMode
     * method and the value is stored under TAG_REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        prefs = getAudioPreferences();
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(TAG_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0)
        {
            showToast(prompt);
        }
    }

    /**
     * Both buttons share okListener, which therefore has to switch on the button value;
     * cancelListener covers a dismissal without either button.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder;

        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, okListener)
               .setNegativeButton(android.R.string.cancel, okListener)
               .setOnCancelListener(cancelListener)
               .create().show();
    }

    /**
     * Pause is shown and play hidden only when starting is true and the service holds this
     * playlist; in every other case play is shown and pause hidden. Each button is looked up again
     * only while its field is still null.
     */
    private void updateControls(boolean starting)
    {
        boolean updatingUi = starting && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(com.galravik.unitedkingdomradio.R.id.play);
        }

        if (playButton != null)
        {
            if (updatingUi == true)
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
            pauseButton = (ImageButton)findViewById(com.galravik.unitedkingdomradio.R.id.pause);
        }

        if (pauseButton != null)
        {
            if (updatingUi == true)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Checks whether the cached file for the given name exists
    private boolean cachedFileExists(String fileName)
    {
        // False when the cache service is not bound or the name is null or empty; otherwise it
        // asks the service for the item's path and checks that file on disk.
        return audioCacheService != null &&
               fileName != null &&
               fileName.length() > 0 &&
               new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Checks whether HTML is
    // different from last
    private boolean isDifferentFromLastHtml(String newHtml)
    {
        boolean isDifferent;

        // A null URI counts as not different, so onPrepareDialog skips the network fetch and shows
        // empty info. After a failed fetch lastBadHtml holds that URI, so the next request for the
        // same stream also skips the fetch until a successful one changes the field.
        if (newHtml == null)
        {
            isDifferent = false;
        }
        else
        {
            isDifferent = !newHtml.equals(lastBadHtml);
        }

        return isDifferent;
    }

    /**
     * First step when the app may not yet write system settings: parks the code and index, and
     * after OK opens the system write-settings screen for this package with request code 50.
     * onActivityResult then re-checks canWriteSettings and, if allowed, continues with
     * requestStoragePermissionThenSet using the parked values.
     */
    private void requestWriteSettingsThenSet(int requestCode,
        int track)
    {
        this.requestCode = requestCode;
        pendingRequestCode = track;

        showConfirmDialog(getString(com.galravik.unitedkingdomradio.R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(
                            final DialogInterface dialog,
                            final int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        Intent intent =
                                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                                        Radio97581.this.startActivityForResult(intent, 50);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        Radio97581.this.requestCode = -1;
                                        pendingRequestCode = -1;
                                        break;
                                    }

                                    default:
                                    {
                                        Radio97581.this.requestCode = -1;
                                        pendingRequestCode = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(final DialogInterface dialog)
                            {
                                Radio97581.this.requestCode = -1;
                                pendingRequestCode = -1;
                            }
                        });
    }

    /**
     * One Toast is created lazily and reused with new text, so repeated shuffle or repeat presses
     * update the same toast instead of creating a new one each time. Null or empty messages show
     * nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast used for showing shuffle mode, etc.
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
     * -1 means use the toolbar theme's text colour; any other value is taken as given. The accent
     * is derived from the toolbar theme with that colour as fallback and kept in
     * toolbarAccentColor, while play, pause, stop, the track title and the time text all get
     * toolbarThemeColor.
     */
    private void applyToolbarColor(int newColor)
    {
        // See if it's reset to theme color. If so, get it.
        if (newColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, com.galravik.unitedkingdomradio.R.attr.toolbar_theme);
            // Without a toolbar theme attribute the previous toolbarThemeColor, initially the
            // field's starting value, stays in use.
            if (toolbarThemeId != 0)
            {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                toolbarThemeColor = newColor;
            }
        }
        else
        {
            // Non-reset case
            toolbarThemeColor = newColor;
        }

        // Starts the accent as the text colour so it has a value when the theme lookup below finds
        // no toolbar theme.
        toolbarAccentColor = toolbarThemeColor;

        int toolbarThemeId = ThemeUtils.getThemeResId(this, com.galravik.unitedkingdomradio.R.attr.toolbar_theme);

        if (toolbarThemeId != 0)
        {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarThemeColor);
        }

        // Now apply to play button and status text
        ImageView play = (ImageView)findViewById(com.galravik.unitedkingdomradio.R.id.play);
        if (play != null)
        {
            play.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(com.galravik.unitedkingdomradio.R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(com.galravik.unitedkingdomradio.R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(toolbarThemeColor);
        }

        TextView trackTime = (TextView)findViewById(com.galravik.unitedkingdomradio.R.id.time_current);
        if (trackTime != null)
        {
            trackTime.setTextColor(toolbarThemeColor);
        }

        ImageView stop = (ImageView)findViewById(com.galravik.unitedkingdomradio.R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets a specific item from the playlist as, say, the Ringtone
    private void setRingtoneForItem(int track, int type)
    {
        AudioItem ringtoneItem;
        Intent ringtoneIntent;

        // Checks in order that external storage is mounted, a playlist exists, track is a valid
        // index, the item is not a live stream, and for the ringtone type that the device has
        // telephony; the first failing check shows a long toast. When all pass, SetRingtoneService
        // gets the item, the playlist folder and the RingtoneManager type. Notification and alarm
        // skip the telephony check.
        if (isExternalStorageMounted() == true)
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(track))
                {
                    ringtoneItem = playlist.getItem(track);
                }
                else
                {
                    ringtoneItem = null;
                }

                if (ringtoneItem != null)
                {
                    // Live streams are refused here because they have no fixed audio to hand to
                    // the ringtone service; the toast names the sound type through
                    // ringtoneTypeName.
                    if (ringtoneItem.type.isLiveStream() == true)
                    {
                        Toast.makeText(this,
                            getString(com.galravik.unitedkingdomradio.R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        ringtoneIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(ringtoneIntent);
                    }
                    else
                    {
                        Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(com.galravik.unitedkingdomradio.R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up only while the field is null; the blink timer, progressRunnable
     * and onDestroy all use the same field.
     */
    private void setTimeText(String s)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(com.galravik.unitedkingdomradio.R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Moves this playlist's cursor to track, then, if the adapter has an item there and the
     * service is known, makes this playlist the service's and starts it with the play action and
     * TRACK_INDEX. Without a service reference the cursor still moves but nothing plays.
     * trackTitleView is dropped so syncPlaybackUi sets the title again from the service's
     * now-playing text.
     */
    private void playTrackAt(int track)
    {
        PlaylistAdapter adapter;
        AudioItem item;

        if (playlist != null)
        {
            playlist.setCurrentIndex(track);
        }

        // recyclerView is set in onCreate, before any caller of this method can run.
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(track) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent;

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", track);

            startService(intent);

            // Clear title text view in case
            // playing strategy changes
            trackTitleView = null;

            // A play before the first connection binds with the play intent itself;
            // onServiceConnected then syncs the UI, while an existing connection syncs right away.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlaybackUi();
            }
        }
    }

    /**
     * statusText keeps the last text even when no view exists, because it is saved across
     * recreation and compared with the no_track string when playback stops.
     */
    private void setTitleText(String s)
    {
        statusText = s;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(com.galravik.unitedkingdomradio.R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other type throws
     * IllegalArgumentException. Every caller in this class passes one of those three.
     */
    private String ringtoneTypeName(int type)
    {
        int resId;

        switch (type)
        {
            default:
                throw new IllegalArgumentException("Invalid type: "+type);

            case RingtoneManager.TYPE_RINGTONE:
                resId = com.galravik.unitedkingdomradio.R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.galravik.unitedkingdomradio.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = com.galravik.unitedkingdomradio.R.string.alarm_sound;
                break;
        }

        return getString(resId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase()+"_event";
    }

    /**
     * Starts an EXPAND request: an expander carrying path, modes and owner class, built without
     * addTracks unlike the direct build in onCreate, is parked in Radio97581_PlaylistManager's
     * static slot, and the file, title, description and type array ids travel in the intent. The
     * manager is told to save after expanding, and the spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent;
        Playlist.PlaylistExpander playlistExpander;

        intent = new Intent(
            "com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio97581_PlaylistManager.class);

        playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.path = "Radio97581/radio_playlist_468639_504518_97581";

        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from preferences and repeat is OFF here, but PlaylistManagerReceiver
        // overwrites both with getPlaylistMode and getRepeatMode when the expanded list arrives.
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();

        // The static handoff is filled before the intent is sent, so it is already in place by the
        // time the service handles the request.
        Radio97581_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
                        com.galravik.unitedkingdomradio.R.array.Radio97581_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
                        com.galravik.unitedkingdomradio.R.array.Radio97581_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        com.galravik.unitedkingdomradio.R.array.Radio97581_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        com.galravik.unitedkingdomradio.R.array.Radio97581_track_types);

        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97581_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshLoading();
    }

    /**
     * Installs a PlaylistAdapter on first use and afterwards only swaps its playlist, then
     * restores the saved scroll position. With both playlist and service known it consumes the
     * auto-play flags under the same rule as onServiceConnected; whichever of the two runs first
     * with both present starts playback, and the cleared flags stop the other from starting it
     * again.
     */
    private void refreshPlaylistAdapter()
    {
        PlaylistAdapter adapter;

        // Returns quietly before onCreate has found the RecyclerView.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.galravik.unitedkingdomradio.R.layout.audio_list_row_radio97581));
        }
        else
        {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after every adapter change, so a reload or expansion scrolls back to the index that
        // saveListPosition stored.
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistInService;

                playlistInService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistInService))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
                boolean playlistInService;

                playlistInService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistInService))
                {
                    playTrackAt(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Named file shared by every instance of this screen, holding the shuffle and repeat modes;
     * the list position uses getPreferences instead.
     */
    private SharedPreferences getAudioPreferences()
    {
        // Get or create
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Stored preference first; without one, the activity's playlist mode, then the service's, then
     * SEQUENTIAL. A stored string that is not a ShuffleMode constant name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode;

        String storedMode = getAudioPreferences().getString(TAG_PLAYLIST_MODE, null);
        mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * No stored value gives OFF; unlike getPlaylistMode it never consults the playlist or the
     * service.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        String storedMode = getAudioPreferences().getString(TAG_REPEAT_MODE, null);
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Defaults to index 0. scrollToPosition only brings the row into view, so the saved row need
     * not end up exactly at the top.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs;

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Restore list position
            int listIndex = prefs.getInt(TAG_LIST_INDEX, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index. Does nothing before the layout manager exists. It runs in
     * onPause and before a refresh, so the reload in refreshPlaylistAdapter returns to the same
     * row.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(TAG_LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(TAG_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(TAG_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Means the service holds a playlist that isSamePlaylist matches with this one, not that audio
     * is playing; a paused or stopped service on this playlist still counts.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the method reports true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE rules it out,
     * which hides the ringtone menu entry and refuses the ringtone type in setRingtoneForItem.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh menu item does not exist yet, progressWhenReady defers the spinner until
     * onCreateOptionsMenu; the flag is also saved, so a recreated activity shows it too.
     */
    private void showRefreshLoading()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(com.galravik.unitedkingdomradio.R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else progressWhenReady = true;
    }

    /**
     * Always clears the deferred flag, so a hide that arrives before the menu exists cancels a
     * pending spinner as well.
     */
    private void hideRefreshLoading()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Copies the service's state into the strip only when it holds this playlist. With a current
     * track: the title only if the view field was reset, the position as text with 0:00 for -1,
     * and while playing a new one-second progress chain, with pending callbacks removed first so
     * repeated syncs keep one chain. Without a track the time shows 0:00; controls are updated in
     * both cases.
     */
    private void syncPlaybackUi()
    {
        // Sync the UI
        if (audioService != null &&
            isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack() == true)
            {
                if (trackTitleView == null)
                {
                    setTitleText(audioService.getNowPlayingText());
                }

                int seconds = audioService.getPosition();
                if (seconds != -1)
                {
                    setTimeText(TimeFormatter.format(seconds));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() == true &&
                    timeCurrentView != null)
                {
                    // Update seek bar if playing
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Parks the current playlist in the manager's static slot and asks for a SAVE to the same JSON
     * file that loadPlaylistWithMaxAge reads back; the answer comes as PLAYLIST_SAVED, which the
     * receiver only acknowledges.
     */
    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent("com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.action.SAVE", null, this, Radio97581_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97581_playlist.json");
        Radio97581_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Acts only with a service and a non-null list. When the service holds a different
        // instance of the same playlist, the current position carries over; a service on an
        // unrelated playlist makes it return unchanged. Example: the service's index is 4 but its
        // current item sits at 7 in the new list, so the lookup below gives 7.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // Both callers assign newPlaylist to playlist first, so this compares the
                // service's instance with the new one; the position transfer only runs when they
                // differ.
                if (!servicePlaylist.equals((Object)playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Reassign current pointer
                    int audioItemPosition = servicePlaylist.getCurrentIndex();

                    // -1, or an item at that index that differs from what the service plays, means
                    // the index is stale, so the item is looked up with indexOf, then with
                    // indexOfUri.
                    if (audioItemPosition == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(audioItemPosition), audioService.getCurrentItem()))
                    {
                        AudioItem updated;

                        updated = audioService.getCurrentItem();
                        if (updated != null)
                        {
                            audioItemPosition = newPlaylist.indexOf(updated);
                            if (audioItemPosition == -1)
                            {
                                audioItemPosition = newPlaylist.indexOfUri(updated.uri);
                            }
                        }
                        else
                        {
                            audioItemPosition = -1;
                        }
                    }

                    // An index that isValidIndex rejects, including -1, leaves the new list's
                    // current index as it was loaded.
                    if (newPlaylist.isValidIndex(audioItemPosition))
                    {
                        newPlaylist.setCurrentIndex(audioItemPosition);
                    }
                }

                // The service's playback state is copied whenever it has a playlist, even when no
                // position moved, so the new list reports what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A row tap plays that row right away; negative indices are ignored.
     */
    @Override
    public final void onItemClick(final int index)
    {
        if (index < 0) return;

        playTrackAt(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row index and its group id names the action that
     * onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. The header shows the item's title, or a generic title when no item is found, in which
     * case track info is left out.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(index))
        {
            item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, com.galravik.unitedkingdomradio.R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(com.galravik.unitedkingdomradio.R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled)
            {
                // Ringtone is offered only on devices with telephony, matching the check that
                // setRingtoneForItem makes for the ringtone type.
                if (hasTelephony())
                {
                    menu.add(1, index, 0, com.galravik.unitedkingdomradio.R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled)
            {
                menu.add(2, index, 0, com.galravik.unitedkingdomradio.R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, index, 0, com.galravik.unitedkingdomradio.R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, index, 0, com.galravik.unitedkingdomradio.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.galravik.unitedkingdomradio.R.string.Radio97581_activity_title);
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
        return getResources().getStringArray(com.galravik.unitedkingdomradio.R.array.activity_000_classes);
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

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(
        final int requestCode,
        final int resultCode,
        final Intent data)
    {
        // Only code 50, the write-settings screen, is handled here; other codes go straight to
        // super. The grant is read with canWriteSettings rather than from resultCode, and both
        // parked values must still be set to continue.
        switch (requestCode)
        {
            case 50:
            {
                // Came back from settings
                if (canWriteSettings() == true)
                {
                    // Available, so set
                    if (this.requestCode != -1 &&
                        pendingRequestCode != -1)
                    {
                        requestStoragePermissionThenSet(this.requestCode, pendingRequestCode);
                    }
                }
                else
                {
                    // Not available, so clear
                    this.requestCode = -1;
                    pendingRequestCode = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            Intent intent;
            int id;

            id = view.getId();

            if (id == com.galravik.unitedkingdomradio.R.id.play)
            {
                // Play always makes this playlist the service's, starting at its current index, or
                // at 0 without a playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.galravik.unitedkingdomradio.R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.galravik.unitedkingdomradio.R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.galravik.unitedkingdomradio.R.id.prev)
            {
                // With the service on this playlist the service moves; otherwise only this list's
                // cursor moves and the rows redraw, so the next play starts from the new position.
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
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
                    Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.galravik.unitedkingdomradio.R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.galravik.unitedkingdomradio.R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffle;

                shuffle = getPlaylistMode();
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL, so shuffle acts as a
                // two-state switch.
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(com.galravik.unitedkingdomradio.R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(com.galravik.unitedkingdomradio.R.string.audio_shuffle_is_off));
                }
            }
            else if (id == com.galravik.unitedkingdomradio.R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // switch sees OFF, so the first press selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(com.galravik.unitedkingdomradio.R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(com.galravik.unitedkingdomradio.R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(com.galravik.unitedkingdomradio.R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item id -1 is not a row and goes to the base class; any other id is a row index, and the
        // group id picks the action. doEvent marks the actions that count as analytics events.
        boolean handled;
        int id;

        id = item.getItemId();

        if (id == -1)
        {
            handled = super.onContextItemSelected(item);
        }
        else
        {
            Intent intent;
            int groupId = item.getGroupId();
            boolean doEvent = false;
            AudioItem audioItem;

            handled = true;

            switch (groupId)
            {
                // Track info parks the item and opens the progress dialog; onPrepareDialog starts
                // the fetch, and showTrackInfo later swaps in the info dialog.
                case 6:
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            pendingTrackItem = audioItem;
                            showDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }

                    break;
                }

                // Both groups play the row, the same as a row tap.
                case 14:
                case 15:
                {
                    playTrackAt(id);
                    doEvent = true;

                    break;
                }

                // Pause here and stop in the next group act only when the row is the current track
                // of the playlist the service holds; other rows are ignored.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }

                // Reset: for the current track the service resets playback and the cached progress
                // is zeroed; for another row only the cached progress is zeroed, which needs the
                // cache service bound. A change redraws the list.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean doRedraw = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.resetPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            }
                            doRedraw = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            doRedraw = true;
                        }

                        if (doRedraw)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                // Download then play: builds a play intent for this row carrying the playlist id,
                // the manager prefix and a PendingIntent that reloads the saved playlist, wraps it
                // in a PendingIntent, and hands that to the cache service, directly when bound or
                // through a DOWNLOAD intent with AUTOPLAY. Live streams and non-downloadable items
                // are skipped without a message.
                case 11:
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                Intent downloadIntent;
                                Intent playIntent;
                                Intent loadIntent;
                                PendingIntent pendingIntent;
                                int downloadId;
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                // Fresh request codes from IdGenerator keep each PendingIntent
                                // distinct; with a shared code the system would treat intents
                                // differing only in extras as the same PendingIntent.
                                downloadId = IdGenerator.next();

                                playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY",
                                                        null,
                                                        this,
                                                        AudioService.class);
                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null)
                                {
                                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio97581_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                                }

                                loadIntent = Radio97581_PlaylistManager.createLoadIntent(this, "Radio97581_playlist.json");
                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                                pendingIntent = PendingIntent.getService(this, downloadId, playIntent, PendingIntent.FLAG_IMMUTABLE);

                                if (pendingIntent != null)
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                                                    null,
                                                                    this.getApplicationContext(),
                                                                    AudioCacheService.class);
                                        downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }

                                    doEvent = true;
                                }
                                else
                                {
                                    Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    break;
                }

                // Delete from cache, directly when the cache service is bound or through a DELETE
                // intent otherwise.
                case 19:
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent deleteIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                                deleteIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            else
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                // Download only, with AUTOPLAY false; live streams and non-downloadable items are
                // skipped as in the download-and-play group.
                case 12:
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                if (audioCacheService == null)
                                {
                                    Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                                    downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                else
                                {
                                    audioCacheService.requestDownload(audioItem.uri);
                                }
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs the bound cache service; without it the selection does nothing.
                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                // Notification sound: with writable settings go straight to the storage-permission
                // step, otherwise ask for write-settings first; the group id doubles as request
                // code 2, which maps to TYPE_NOTIFICATION.
                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSet(2, id);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(2, id);
                        }
                    }

                    break;
                }

                // Alarm sound follows the same chain with request code 3, which maps to
                // TYPE_ALARM.
                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSet(3, id);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(3, id);
                        }
                    }

                    break;
                }

                // Ringtone follows the same chain with request code 1, which maps to
                // TYPE_RINGTONE.
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionThenSet(1, id);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(1, id);
                        }
                    }

                    break;
                }

                // Share builds the text with buildNowPlayingText and falls back to the station
                // name when that text is empty, then hands it to a plain-text ACTION_SEND.
                case 4:
                {
                    if (shareEnabled)
                    {
                        intent = null;
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                String nowPlayingText;

                                nowPlayingText = buildNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = getString(com.galravik.unitedkingdomradio.R.string.listening_to, StationNames.getName(this, themeIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    break;
                }

                default:
                {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }

            if (doEvent == true)
            {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }

        return handled;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Sets up the control strip from a ViewStub, the buttons and the RecyclerView, restores
        // track info and refresh state from the bundle, reads the auto-play extras, and obtains a
        // playlist: built directly from resource arrays, or requested from the playlist manager
        // when it is expandable, unless the manager is already busy, in which case its broadcast
        // brings the result.
        Intent intent;
        ViewStub viewStub;
        boolean restoredState;

        super.onCreate(savedInstanceState);

        // Create broadcast manager
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.galravik.unitedkingdomradio.R.string.Radio97581_activity_title);

        viewStub = (ViewStub)findViewById(com.galravik.unitedkingdomradio.R.id.music_controls);
        if (viewStub != null)
        {
            View inflated;

            viewStub.setLayoutResource(com.galravik.unitedkingdomradio.R.layout.radio_controls);
            // NO_ID as the inflated id keeps the ids defined in the control layout, so the
            // later lookups of play, pause and stop find them.
            viewStub.setInflatedId(View.NO_ID);

            inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(com.galravik.unitedkingdomradio.R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(com.galravik.unitedkingdomradio.R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(com.galravik.unitedkingdomradio.R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(com.galravik.unitedkingdomradio.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
        {
            themeIndex = StationNames.getDefaultId(this);
        }

        // Restore state
        restoredState = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // restoredState is true when the info dialog was up or a fetch was pending; it
            // shortens the playlist load's age limit below.
            restoredState = showingTrackInfo;

            // The key spelling must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                restoredState = true;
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
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get list index
        intent = getIntent();

        // Initially enable auto-play
        autoPlayOnStart = savedInstanceState == null;

        // Auto-play happens only on a fresh start, not on recreation, and not when opened from the
        // notification. A specific track can still be asked for with the AutoPlayTrack extra,
        // default -1 for none; it is read only on a fresh start, not on recreation.
        if (intent != null)
        {
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // Override if started from notification
            if (intent.getBooleanExtra("fromNotification", false))
            {
                autoPlayOnStart = false;
            }
        }

        // With the manager neither loading nor expanding, this screen starts the work itself;
        // otherwise it waits for the manager's broadcast to deliver the list.
        if (Radio97581_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this,
                                            com.galravik.unitedkingdomradio.R.array.Radio97581_track_types,
                                            com.galravik.unitedkingdomradio.R.array.Radio97581_track_files);

            if (playlistExpandable)
            {
                // Load previous playlist
                needRefreshAction = true;
                // The age limit is one day, 1 x 24 x 60 x 60 x 1000 = 86,400,000 ms, or 0 when
                // track info state is being restored.
                loadPlaylistWithMaxAge(showingTrackInfo || restoredState ? 0 : 1 * 24 * 60 * 60 * 1000);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once; the service is not bound yet, so auto-play waits for
                // onServiceConnected.
                Playlist.PlaylistExpander playlistExpander;

                // Expand file-based playlist
                playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.path = "Radio97581/radio_playlist_468639_504518_97581";
                playlistExpander = playlistExpander.addTracks( this,
                                            com.galravik.unitedkingdomradio.R.array.Radio97581_track_files,
                                            com.galravik.unitedkingdomradio.R.array.Radio97581_track_titles,
                                            com.galravik.unitedkingdomradio.R.array.Radio97581_track_descriptions,
                                            com.galravik.unitedkingdomradio.R.array.Radio97581_track_types);

                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();

                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On recreation the expandable and refresh flags come from the bundle instead.
            if (savedInstanceState == null)
            {
                // Note if playlist was expandable
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                             com.galravik.unitedkingdomradio.R.array.Radio97581_track_types,
                                             com.galravik.unitedkingdomradio.R.array.Radio97581_track_files);
            }

            // Only an expansion shows the spinner; a plain load does not.
            if (Radio97581_PlaylistManager.isExpanding(this))
            {
                showRefreshLoading();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
            (LinearLayout)findViewById(com.galravik.unitedkingdomradio.R.id.contentAdLayout));

        // Store the current display rotation
        Display display;

        display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor for the toolbar theme's text colour until a swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each dialog is built once; the managed-dialog mechanism keeps it until removeDialog, and
        // onPrepareDialog fills it on each showDialog.
        Dialog dialog;

        switch (id)
        {
            case ID_TRACK_INFO_DIALOG:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(com.galravik.unitedkingdomradio.R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder;
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(com.galravik.unitedkingdomradio.R.string.audio_context_menu_track_info)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                       {
                           @Override
                           public final void onClick(
                               final DialogInterface dialog,
                               final int which)
                           {
                               // OK and cancel both clear showingTrackInfo, so the dialog is not
                               // restored after a later recreation.
                               showingTrackInfo = false;
                           }
                       })
                       .setOnCancelListener(new DialogInterface.OnCancelListener()
                       {
                           @Override
                           public final void onCancel(final DialogInterface dialog)
                           {
                               showingTrackInfo = false;
                           }
                       });
                dialog = builder.create();

                break;
            }
            case ID_TRACK_INFO_PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.galravik.unitedkingdomradio.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and clears the pending
                // item, so showTrackInfo is not expected for it; with no task recorded the dialog
                // just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            Radio97581.this.removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });

                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Share is forced into the toolbar with its icon when shareMenuVisible, else removed. The
        // refresh item is kept only when needRefreshAction, and a spinner requested before the
        // menu existed is shown now.
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(com.galravik.unitedkingdomradio.R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item;

            item = menu.findItem(com.galravik.unitedkingdomradio.R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.galravik.unitedkingdomradio.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(com.galravik.unitedkingdomradio.R.id.share);
        }

        // Show refresh
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(com.galravik.unitedkingdomradio.R.id.refresh);
            // Handle when action isn't ready to start request
            if (progressWhenReady)
            {
                showRefreshLoading();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(com.galravik.unitedkingdomradio.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
            (LinearLayout)findViewById(com.galravik.unitedkingdomradio.R.id.contentAdLayout));
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // Cancels any track info fetch and stops the blink timer and the progress chain so no
        // callback touches views after destruction; audioService is dropped here, while unbinding
        // happens in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        audioService = null;

        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Repeat choices need a playlist and otherwise fall through to super. The shuffle choices
        // set the mode but leave handled false, so super.onOptionsItemSelected also receives them.
        boolean handled;

        handled = true;

        switch (item.getItemId())
        {
            case com.galravik.unitedkingdomradio.R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case com.galravik.unitedkingdomradio.R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case com.galravik.unitedkingdomradio.R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case com.galravik.unitedkingdomradio.R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case com.galravik.unitedkingdomradio.R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case com.galravik.unitedkingdomradio.R.id.stop:
            {
                // Stop play
                if (audioService != null)
                {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case com.galravik.unitedkingdomradio.R.id.share:
            {
                String nowPlayingText;
                final AudioItem currentItem;

                // Prefers the service's now-playing text, skipping the no_track placeholder, plus
                // the current item's shareable URI; without a current service track it builds text
                // from this playlist's current item, and the station name is the last fallback.
                nowPlayingText = "";

                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackName;

                    trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(com.galravik.unitedkingdomradio.R.string.no_track)))
                    {
                        nowPlayingText = getString(com.galravik.unitedkingdomradio.R.string.listening_to, trackName);
                    }

                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " " + currentItem.uri;
                        }
                        else
                        {
                            nowPlayingText = currentItem.uri;
                        }
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        // No current track name, see if there is a current
                        // item and display that.
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(com.galravik.unitedkingdomradio.R.string.listening_to, StationNames.getName(this, themeIndex));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            }
            case com.galravik.unitedkingdomradio.R.id.goto_current_track:
            {
                Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case com.galravik.unitedkingdomradio.R.id.refresh:
            {
                // The current row is saved first so the expanded list reopens at the same place.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            }
            default:
            {
                handled = false;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause()
    {
        // Saves the list position on every pause and resets retainingInstance, which
        // onRetainCustomNonConfigurationInstance sets later during a configuration change.
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        // Runs on every showDialog. For the info dialog it copies the track info fields into the
        // views, showing each section with its heading and line only when its text is non-empty.
        // For the progress dialog it starts the fetch that ends in showTrackInfo, or removes the
        // dialog when no item is pending.
        super.onPrepareDialog(id, dialog);

        if (id == ID_TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView title;

                title = (TextView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.title_text);
                if (title != null)
                {
                    // An empty or null title falls back to track_has_no_title.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(com.galravik.unitedkingdomradio.R.string.track_has_no_title));
                }

                View heading;
                View separator;
                TextView text;

                heading = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.artist_heading);
                separator = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.album_heading);
                separator = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.album_line);
                text = (TextView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.year_heading);
                separator = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.year_line);
                text = (TextView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.description_heading);
                separator = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.description_line);
                text = (TextView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.scrollview);
                        if (scroller != null)
                        {
                            // Posted so the scroll applies after the text is laid out; ScrollView
                            // clamps scrollTo to its current content height, so scrolling earlier
                            // could stop short.
                            scroller.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == ID_TRACK_INFO_PROGRESS_DIALOG)
        {
            final AudioItem item;

            item = pendingTrackItem;
            if (item != null)
            {
                // Live streams query the stream for status data, unless the last fetch for this
                // same URI returned nothing, in which case empty info is shown at once.
                if (item.type.isLiveStream())
                {
                    if (isDifferentFromLastHtml(item.uri))
                    {
                        pendingTrackItem = item;

                        final StreamInfoTask.ResolveListener parser = new StreamInfoTask.ResolveListener()
                        {
                            @Override
                            public void onResolved(TrackInfo2 result)
                            {
                                onFetchResult(item, result);
                            }

                            // No result: the request failed (-1) or the answer is not a status
                            // page (-3).
                            @Override
                            public void onError(String url, int code)
                            {
                                onFetchResult(item, null);
                            }

                            private void onFetchResult(AudioItem fetchedItem, TrackInfo2 result)
                            {
                                // A null or empty result remembers this stream's URI so the next
                                // request skips the fetch; any other result clears the remembered
                                // value.
                                if (result == null || result == TrackInfo2.empty())
                                {
                                    // Remember the stream that gave no metadata
                                    lastBadHtml = item.uri;
                                }
                                else
                                {
                                    lastBadHtml = "";
                                }

                                showTrackInfo(item, result);
                            }
                        };

                        // trackInfoTask is recorded so the progress dialog's cancel and onDestroy
                        // can stop the running fetch.
                        StreamInfoTask streamTask = new StreamInfoTask(parser);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;

                    // Assets and files report through a TrackInfoUpdater built for this activity
                    // and item, not through the stream listener above.
                    final TrackInfoCallback parser = new TrackInfoUpdater(this, item);

                    if (item.isAsset())
                    {
                        AssetFileDescriptor fd;
                        AssetInfoTask assetTask = new AssetInfoTask(parser);

                        trackInfoTask = assetTask;

                        try
                        {
                            String uri;
                            String folder;
                            String asset;

                            uri = item.uri;
                            folder = playlist != null ? playlist.folder : null;
                            // Assets are opened under the playlist folder when one is set: folder
                            // "f" and URI "a.mp3" open "f/a.mp3".
                            if (folder != null && !"".equals(folder))
                            {
                                asset = folder+"/"+uri;
                            }
                            else
                            {
                                asset = uri;
                            }

                            fd = getAssets().openFd(asset);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e)
                        {
                            // A missing asset ends the flow with empty info, posted so it runs
                            // after this preparation returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask metadataTask = new FileInfoTask(parser);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]
                        {
                            item.uri
                        });
                    }
                }
            }
            else
            {
                // No pending item: the dialog is removed through a post rather than from inside
                // its own preparation.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Codes 1 to 3 finish the set-as-sound chain for the parked index when the first result is
        // a grant; a denial does nothing visible. Whatever the code, the parked fields are cleared
        // afterwards, including for codes passed to super.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.requestCode = -1;
        pendingRequestCode = -1;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart()
    {
        // Returning to a stopped screen with an expandable playlist re-runs the manager: EXPANDED
        // status expands again, SAVED reloads with the one-day limit, and any other status leaves
        // the current list alone. The ad refresh happens only on this path.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio97581_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    loadPlaylistWithMaxAge(1 * 24 * 60 * 60 * 1000);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set only here; onPause resets it to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Keys must match those read in onCreate. The dialog scroll offset is written only while
        // the info dialog is up; otherwise no offset is stored and onCreate reads 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Connect to existing service, or create and connect.
        if (serviceBound == false &&
            bindRequested == false)
        {
            // bindRequested guards against a second bindService while the first connection is
            // pending, since serviceBound turns true only in onServiceConnected.
            bindRequested = true;

            Intent intent;

            // This START intent is used only to bind; BIND_AUTO_CREATE creates the service if
            // needed without a separate startService call.
            intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START",
                                null,
                                this,
                                AudioService.class);
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);

            // Creates service when binds
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start, guarded by its null field, and onStop
        // unregisters it and clears the field so the next start registers a new one.
        IntentFilter intentFilter;

        // Setup status update broadcasts
        if (audioServiceReceiver == null)
        {
            intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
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

        // Setup SetRingtone broadcasts
        if (setRingtoneReceiver == null)
        {
            intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Setup PlaylistManager broadcast
        if (playlistManagerReceiver == null)
        {
            intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

	    // Syncs from the reference kept from an earlier connection; a fresh bind syncs again in
	    // onServiceConnected.
	    syncPlaybackUi();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache refresh, unbinds, unregisters every receiver, and drops the title view and
        // SeekBar fields so they are looked up again. Broadcasts sent while stopped are not seen,
        // which is why onServiceConnected and onStart resync the UI.
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio97581_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);

            cacheTask = null;
        }

        // Disconnect from service
        if (serviceBound == true || bindRequested == true)
        {
            // Unbinding is done when bound or when a bind is pending. Starting the service with
            // intents keeps playback going after this.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshLoading();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int fontColor)
    {
        LinearLayout layout;

        // A vibrantColor of -1 leaves the strip background unchanged; a fontColor of -1 makes
        // applyToolbarColor fall back to the theme's text colour.
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;

            layout = (LinearLayout)findViewById(com.galravik.unitedkingdomradio.R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(fontColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.galravik.unitedkingdomradio.R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Background pass that reconciles the cache service's per-item records with files on disk and
     * with what the audio service plays, then redraws the list if anything changed. owner is only
     * a field, so whoever creates the task must assign it before execute, because doInBackground
     * reads the activity's playlist and services through it.
     */
    final class CacheTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio97581 owner;

        @Override
        protected final Boolean doInBackground(final Void... params)
        {
            String fromUri;
            Boolean updateDisplay;
            boolean useCovers;
            boolean queueItems;
            int itemCount;
            int i;

            updateDisplay = false;

            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // useCovers holds NetworkState.isCachingAllowed(); when it is false every
                // completed or downloaded record is reset as if its file were missing.
                useCovers = NetworkState.isCachingAllowed();
                queueItems = NetworkState.isDownloadAllowed();

                if (owner.audioService != null)
                {
                    boolean activeListIsPlaylist;
                    AudioItem activeItem;

                    // When this screen's playlist is not the service's, activeItem is a
                    // placeholder, and every check below also requires activeListIsPlaylist, so no
                    // row is treated as active.
                    activeListIsPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    if (activeListIsPlaylist)
                    {
                        activeItem = owner.audioService.getCurrentItem();
                    }
                    else
                    {
                        activeItem = AudioItem.empty();
                    }

                    itemCount = owner.playlist.size();
                    for (i = 0; i < itemCount; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            fromUri = item.uri;
                            boolean isActiveItem = item.isSameTrack(activeItem);

                            // Cleanup cached items as appropriate
                            if (owner.audioCacheService.isItemAvailable(fromUri))
                            {
                                CacheItem cacheItem;

                                cacheItem = owner.audioCacheService.getItem(fromUri);
                                // A completed record whose file is gone, or any completed record
                                // while caching is not allowed, is marked incomplete.
                                if (cacheItem.completed)
                                {
                                    if (useCovers == false || owner.cachedFileExists(cacheItem.fileName) == false)
                                    {
                                        owner.audioCacheService.setItemCompleted(fromUri, false);
                                        updateDisplay = true;
                                    }
                                }
                                else
                                {
                                    // Current state reflects if file is cached
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Just have item state reflect if file is cached
                                        if (useCovers == false || owner.cachedFileExists(cacheItem.fileName) == false)
                                        {
                                            // A DOWNLOADED but incomplete record becomes NONE when
                                            // its file is missing, or is marked completed when the
                                            // file exists; both count as a change to redraw.
                                            owner.audioCacheService.setItemState(fromUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        else
                                        {
                                            owner.audioCacheService.setItemCompleted(fromUri, true);
                                        }

                                        updateDisplay = true;
                                    }
                                }

                                final CacheItem.CacheState state;

                                state = cacheItem.state;
                                // Queued items are requested only when downloads are allowed and
                                // the item is downloadable and not a live stream.
                                if (queueItems == true && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else
                                {
                                    // Leftover PLAYING or STREAMING marks on rows other than the
                                    // service's current one become STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state ==
                                            CacheItem.CacheState.STREAMING)
                                    {
                                        if (activeListIsPlaylist == false ||
                                            isActiveItem == false)
                                        {
                                            owner.audioCacheService.setItemState(fromUri,
                                                    CacheItem.CacheState.STOPPED);
                                            updateDisplay = true;
                                        }
                                    }
                               }
                            }

                            // Update active item state
                            if (activeListIsPlaylist &&
                                isActiveItem)
                            {
                                // The active row takes STREAMING or PLAYING from the service while
                                // it plays, PAUSED when paused; a stopped service leaves the
                                // record as it is.
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming() == true)
                                    {
                                        owner.audioCacheService.setItemState(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemState(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    updateDisplay = true;
                                }
                                else
                                {
                                    if (owner.audioService.isPaused())
                                    {
                                        owner.audioCacheService.setItemState(fromUri,
                                                CacheItem.CacheState.PAUSED);
                                        updateDisplay = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file-consistency cleanup runs; queued
                    // downloads and play marks are left alone.
                    itemCount = owner.playlist.size();
                    for (i = 0; i < itemCount; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            fromUri = item.uri;

                            // Cleanup cached items as appropriate
                            if (owner.audioCacheService.isItemAvailable(fromUri))
                            {
                                CacheItem cacheItem;

                                cacheItem = owner.audioCacheService.getItem(fromUri);
                                if (cacheItem.completed)
                                {
                                    if (useCovers == false || owner.cachedFileExists(cacheItem.fileName) == false)
                                    {
                                        owner.audioCacheService.setItemCompleted(fromUri, false);
                                        updateDisplay = true;
                                    }
                                }
                                else
                                {
                                    // Current state reflects if file is cached
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Just have item state reflect if file is cached
                                        if (useCovers == false || owner.cachedFileExists(cacheItem.fileName) == false)
                                        {
                                            owner.audioCacheService.setItemState(fromUri,
                                                                      CacheItem.CacheState.NONE);
                                        }
                                        else
                                        {
                                            owner.audioCacheService.setItemCompleted(fromUri, true);
                                        }

                                        updateDisplay = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                // Nothing to update without the cache service
            }

            return updateDisplay;
        }

        @Override
        protected final void onPostExecute(final Boolean result)
        {
            // Skips the redraw when the task was cancelled, as onStop does, or when nothing
            // changed.
            if (!isCancelled() && result)
            {
                // Force update of list items
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Handles the service's local broadcasts between onStart and onStop. Everything is ignored
     * unless the service holds this playlist, so another station's playback leaves this strip
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            final Context context,
            final Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist() == false) return;

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);

                // The STATE extra is parsed with valueOf, so it must be a PlaybackState constant
                // name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing resets the title, position and blink and shows the pause button
                    // before any audio starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updateControls(true);

                        if (blinkTimer != null &&
                            timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    }

                    // Paused shows play and starts the blink that marks the frozen time.
                    case Paused:
                    {
                        updateControls(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    }

                    // Playing resyncs, which also restarts the one-second progress chain.
                    case Playing:
                    {
                        syncPlaybackUi();

                        updateControls(true);

                        if (blinkTimer != null &&
                            timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Stopped:
                    {
                        // The SeekBar is looked up only here, after onStop has cleared the field.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(com.galravik.unitedkingdomradio.R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updateControls(false);

                        if (blinkTimer != null &&
                            timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Only clear status text if it isn't the "no track" text
                        if (statusText != null &&
                            !statusText.equals(getString(com.galravik.unitedkingdomradio.R.string.no_track)))
                        {
                            setTitleText("");
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // The rows redraw after every state change so they reflect the service's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seconds = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seconds);
                    setTimeText(TimeFormatter.format(seconds));
                }
                else
                {
                    int seconds = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seconds));
                }
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText;

                nowPlayingText = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped is replaced with an empty title, unless the current title already is
                // no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(com.galravik.unitedkingdomradio.R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        // Clear the text once playback has stopped
                        if (statusText != null &&
                            !statusText.equals(getString(com.galravik.unitedkingdomradio.R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTitleText(nowPlayingText);
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action))
            {
                String errorMessage;

                errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                // An error message replaces the title text; a missing message leaves the title
                // unchanged.
                if (errorMessage != null)
                {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for SetRingtoneService's result and error actions, and takes no action for either
     * one.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            final Context context,
            final Intent intent)
        {
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces this screen's, a load
     * that found nothing triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            final Context context,
            final Intent intent)
        {
            String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean updateService;

                // Computed before playlist is replaced, so it compares the service's list with the
                // previous one; a service on the old list, or on none, is switched to the new list
                // below.
                updateService = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                 audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist always starts with the repeat mode from getRepeatMode(), and
                // with the shuffle mode from getPlaylistMode(), whatever was stored in the saved
                // file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio97581_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist hands the new list to the service only when the
                    // service's list is absent or the same playlist, carrying over its position;
                    // the later setPlaylist repeats that when updateService holds.
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // Saved right away so the file on disk carries the repeat and shuffle modes
                    // just applied.
                    savePlaylist();

                    if (updateService)
                    {
                        // Set active playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // If the service is paused, simulate pause
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that found nothing falls back to expanding from the resource arrays.
                expandPlaylist();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, except nothing is saved here because the EXPAND request
                // already asked the manager to save, no resync runs, and the spinner stops
                // afterwards.
                boolean updateService;

                // The playlist expanded, so update the playlist and
                // list view. Don't overwrite the needAction and
                // isPlaylistExpandable values.
                updateService = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                 audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio97581_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (updateService)
                    {
                        // Set active playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshLoading();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Saved
            }
            else if ("com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatus;

                playlistStatus = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (playlistStatus != null)
                {
                    // Only ERROR_EXPANDING has an effect; a STATUS that is not a PlaylistStatus
                    // constant name makes valueOf throw.
                    switch (PlaylistStatus.valueOf(playlistStatus))
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshLoading();
                            break;
                        }
                    }
                }
            }
        }
    }
}
