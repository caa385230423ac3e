/*
 * Runs the radio screen of the app: a track list, built from resource arrays or loaded from a
 * saved playlist file, with play, pause, stop, previous and next controls that drive a bound
 * AudioService through start intents. The playlist arrives either directly in onCreate or through
 * Radio97561_PlaylistManager, which answers LOAD, EXPAND and SAVE intents with local broadcasts.
 * PlaylistManagerReceiver turns those broadcasts into updateServicePlaylist and updateList calls.
 * AudioServiceReceiver and progressRunnable keep the title, time, seek bar and play/pause buttons
 * in step with the service, but only while it plays this playlist. The row context menu offers
 * track info dialogs, sharing, and setting a track as a ringtone, notification or alarm sound
 * after write-settings and storage permission steps. Receivers and the service binding are created
 * in onStart and released in onStop, so they exist only while the screen is started.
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

public class Radio97561 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Station whose name fills the share text when no track text is available; it stays -1 until
     * onCreate sets it from StationNames.getDefaultId.
     */
    int stationId = -1;

    private CacheHandle serviceState;
    /**
     * Obtained in onCreate. onStart and onStop use it to register and unregister the three
     * receivers below, so it must be set before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers a receiver only when the field is null, and onStop unregisters it and sets the
     * field back to null, so a repeated onStart never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every control
     * path checks it for null first, because clicks can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * Bound cache service. While it is null, the download and delete actions fall back to start
     * intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Created in onCreate and used without null checks by several handlers, so those handlers rely
     * on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Ringtone/notification/alarm sound related
    private int pendingRingtoneType = -1;
    /**
     * pendingRingtoneType and this field carry a sound request across the permission dialogs and
     * the system settings screen. A value of -1 in either means no request is pending, and each
     * finishing or refusing path resets both to -1.
     */
    private int pendingItemIndex = -1;
    /**
     * Default tint for the player controls until applyToolbarTheme replaces it; themeAccentColor
     * is derived from this value there.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeAccentColor = 0xDFFFFFFF;
    /**
     * serviceBound is true only between onServiceConnected and unbinding. bindRequestedFlag covers
     * the gap after bindService is called and before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a pending bind.
     */
    private boolean serviceBound = false;
    private boolean bindRequestedFlag = false;
    /**
     * Set to true when the framework asks for a retained non-configuration instance, and cleared
     * again in the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track arrays describe a playlist that the playlist manager must expand rather
     * than one built directly. It decides between loading and building in onCreate, and whether
     * onStop saves the playlist.
     */
    private boolean playlistExpandable;

    // Menu items
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * startProgressPending remembers a spinner request made before that item exists. Both values
     * survive recreation through the saved instance state.
     */
    private boolean needRefreshAction;
    private boolean startProgressPending;

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerPreference = PlayerType.STREAM;

    /**
     * View references are found lazily with findViewById. onStop clears seekBar and trackTitleView
     * so they are looked up again. A null trackTitleView is also the signal that makes
     * syncPlaybackState fetch the current title.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Ringtone and ringtone-like sound settings
    private boolean ringtoneEnabled = false;
    /**
     * Together with ringtoneEnabled, these flags decide which entries onCreateItemContextMenu adds
     * and whether onContextItemSelected acts on them. The ringtone entry also needs the device to
     * have phone service.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Playlist shown by the list. It may be replaced by the service's instance of the same
     * playlist or by a newly loaded one, and the adapter is pointed at each replacement.
     */
    private Playlist playlist;
    /**
     * Requests that the first track play once a playlist and the service are both ready. It is set
     * only on a fresh create that was not started from a notification, and cleared by whichever of
     * onServiceConnected or updateList handles it first.
     */
    private boolean autoPlayPending;

    // Whether the track info dialog is showing
    boolean showingTrackInfo;

    // Track info shown in the track info dialog
    private String statusText;
    /**
     * Scroll offset of the track info dialog. It is saved with the instance state and applied
     * again when dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * Cached dialog text written by showTrackInfo and saved with the instance state, so a
     * recreated dialog 2 can be filled without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is currently fetching. It is saved as a Parcelable so a recreated
     * activity knows a lookup was under way, and it is cleared when the result is shown or the
     * lookup is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;
    private int toolbarColor;

    /**
     * Phase flag for the blinker, flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created without a Looper argument, so it posts to the thread that built the activity, the UI
     * thread. Lookup callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index taken from the starting intent's AutoPlayTrack extra, read only on a fresh
     * create; -1 means none. When set, it takes priority over autoPlayPending.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    // Dialog content views
    private View trackInfoView;
    /**
     * Compared with item URIs by isNewBadHtml, and saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * The callbacks from the service,
     * used for things like setting the play/pause buttons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service out of the binder's reference and then reconciles the playlists. An
        // empty service playlist receives this one, and the same playlist already loaded in the
        // service replaces the local copy. A different playlist in the service is left alone. Any
        // pending autoplay is then consumed.
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cast relies on the binder being a ServiceBinder that holds an AudioService. The
            // reference can still yield null, which the checks below allow for.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Runs before the reconciliation below, so it compares the service against the local
            // playlist as it was before any adoption.
            syncPlaybackState();

            // A service already paused on this playlist starts the time blinking at once, just as
            // a Paused state broadcast would.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // Also sets player type 3 and turns off service autoplay, which is what every
                    // path in this class does when it hands the service a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Use loaded playlist, since it has the current track
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the starting intent wins over plain autoplay of the first
                // track. Both flags are cleared so autoplay happens at most once. As in the deferred
                // autoplay, a track only starts when the service is stopped, or paused on another
                // playlist.
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on another playlist gives canStart true. A service
                // paused on this playlist gives false, so a paused track here is not restarted
                // over the user's pause.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playingCurrent);
                if (pendingAutoPlayTrack >= 0)
                {
                    if (canStart)
                    {
                        playTrackAt(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canStart)
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound = false;

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97561_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            serviceState = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time view between visible and invisible. The stop paths in
            // AudioServiceReceiver set it back to VISIBLE after stopping the timer, so the time is
            // not left hidden mid-blink.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    }
    );

    /**
     * Refreshes the seek bar and time once, then reposts itself one second later for as long as
     * the service reports playing; after playback ends it is simply not reposted. A position of -1
     * shows 0:00 and is also passed to the seek bar as its progress.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                int position;
                if (seekBar != null)
                {
                    position = audioService.getPosition();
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

                    if (audioService.isPlaying())
                    {
                        // Posted on the same view that onStop removes callbacks from, so the loop
                        // ends when the screen stops.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    position = audioService.getPosition();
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
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        // See if there is a parent class of this class (the class we should
        // go up to when Up is selected).
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio97561_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass to restore fragments
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            // The request code is the sound type that requestSoundPermissionThenApply used as its
            // request code, so each case turns it into the matching RingtoneManager type. A
            // denial, or an empty result array, applies nothing.
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared after every result, including other request codes, so a stale index cannot be
        // applied later. setRingtone above has already read pendingItemIndex by this point.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettingsPermission uses when it opens the system
        // write-settings screen. Returning with the permission granted moves on to the storage
        // permission step for the remembered request. Returning without it drops the request.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRingtoneType != -1) && (pendingItemIndex != -1))
                {
                    requestSoundPermissionThenApply(pendingRingtoneType, pendingItemIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Remembers the request, then asks the user whether to open the system screen where this
     * package can be allowed to modify system settings. onActivityResult with code 50 resumes from
     * there.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Points the settings screen at this app's own package entry.
                        intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        );
    }

    /**
     * Second step of setting a sound. If storage write permission is missing, it asks for it with
     * the sound type as the request code, so onRequestPermissionsResult can finish the job. If the
     * permission is already granted, the sound is set right away. The pending fields are stored
     * first so both asynchronous paths can find the item index.
     */
    private void requestSoundPermissionThenApply(int ringtoneType, int itemIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                                                         Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {
                                             switch (which)
                                             {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                 {
                                                     // Uses pendingRingtoneType, stored at the start of
                                                     // the method, as the request code.
                                                     ActivityCompat.
                                                             requestPermissions(Radio97561.this,
                                                                                new String[]{
                                                                                        Manifest.
                                                                                                permission.
                                                                                                        WRITE_EXTERNAL_STORAGE},
                                                                                pendingRingtoneType);

                                                     break;
                                                 }

                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default:
                                                 {
                                                     pendingRingtoneType = -1;
                                                     pendingItemIndex = -1;
                                                     break;
                                                 }
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener()
                                     {
                                         @Override
                                         public void onCancel(DialogInterface dialog)
                                         {
                                             pendingRingtoneType = -1;
                                             pendingItemIndex = -1;
                                         }
                                     }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{
                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  ringtoneType);
            }
        }
        else
        {
            // Request types 1, 2 and 3 stand for ringtone, notification sound and alarm sound
            switch (ringtoneType)
            {
                case 1:
                {
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared here only on the immediate path. The asynchronous paths are cleared by
            // onRequestPermissionsResult or by the dialog listeners.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * the dialog with back goes to cancelListener instead.
     */
    private void showPermissionDialog(String msgString,
            DialogInterface.OnClickListener popupClickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(msgString).setPositiveButton(android.R.string.ok, popupClickListener).setNegativeButton
                (android.R.string.cancel, popupClickListener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the outcome comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The age limit is passed through in
     * milliseconds, for example 86400000 for one day.
     */
    private void loadPlaylist(long staleAgeToleranceMillis)
    {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97561.PlaylistManager.action.LOAD", null,
                                   this, Radio97561_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                        "Radio97561_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        staleAgeToleranceMillis);

        startService(intent);
    }

    /**
     * Transport buttons reach the service as start intents built from the service's own action
     * names. Previous and next go to the service only when it plays this playlist; otherwise they
     * move the local current track and redraw the list. The shuffle and repeat indicators cycle
     * modes and show a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            if (view.getId() == R.id.play)
            {
                if (audioService != null)
                {
                    // Hands the service this playlist before playing, so play always starts on the
                    // list shown here, at its current index or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                               audioService.getClass());
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", (playlist != null ?
                            playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (view.getId() == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
            }
            else if (view.getId() == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
            }
            else if (view.getId() == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Moves only the local cursor; the highlighted row changes once
                    // notifyDataSetChanged redraws the list.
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
            else if (view.getId() == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                                               audioService.getClass());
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (view.getId() == R.id.indicator_shuffle)
            {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (view.getId() == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the current
                // mode counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode :
                        Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When showShareAction is set, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (showShareAction)
        {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // We only want to show the refresh action if this playlist supports refreshing
        if (needRefreshAction)
        {
            // Kept so startRefreshProgress can swap in the spinner. A spinner requested before the
            // menu existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending)
            {
                startRefreshProgress();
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int itemId = item.getItemId();

        // Each branch either handles the item and leaves consumed true, or sets it to false so the
        // base class also gets the item. The shuffle menu entries change the mode without a toast
        // and still pass the item on.
        boolean consumed = true;

        if (itemId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
        }
        else if (itemId == R.id.refresh)
        {
            // Saves the scroll position before a new expansion rebuilds the list.
            saveListState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                           audioService.getClass());
                startService(intent);
            }
        }
        else if (itemId == R.id.share)
        {
            // The share text comes from the first source that yields something: the service's
            // now-playing text plus the current item's shareable URI, then the local current item
            // through describeTrack, then the station name. Example: now-playing text "Song" with
            // a shareable URI gives listening_to filled with "Song", followed by a space and the
            // URI.
            String shareText = "";

            if ((audioService != null) && audioService.hasCurrentTrack())
            {
                String nowPlayingLabel = audioService.getNowPlayingText();
                // The no_track placeholder is treated like empty text, so it is never shared.
                if ((nowPlayingLabel != null) && (nowPlayingLabel.length() > 0) &&
                    (!nowPlayingLabel.equals(getString(R.string.no_track))))
                {
                    shareText = getString(R.string.listening_to, nowPlayingLabel);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && (currentItem.hasShareableUri()))
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                AudioItem currentItem = playlist.getCurrentItem();
                shareText = describeTrack(currentItem);
            }

            // Fallback for when nothing above produced any text, for example when there is no
            // current track anywhere.
            if (shareText.length() == 0)
            {
                shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                consumed = false;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                consumed = false;
            }
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                consumed = false;
            }
        }
        else
        {
            consumed = false;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is the track info dialog built in onCreateDialog. Each section below shows its
        // heading, divider and text only when its cached value is non-empty; otherwise all three
        // are set to GONE, so no empty gap remains.
        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // An empty or null title still shows the track_has_no_title text rather than a
                    // blank.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView;
                View lineView;
                TextView contentView;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                contentView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null)
                    {
                        contentView.setText(trackInfoArtist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (contentView != null)
                    {
                        contentView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                contentView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null)
                    {
                        contentView.setText(trackInfoAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (contentView != null)
                    {
                        contentView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                contentView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null)
                    {
                        contentView.setText(trackInfoYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (contentView != null)
                    {
                        contentView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null)
                    {
                        contentView.setText(trackInfoShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (contentView != null)
                    {
                        contentView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                contentView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null)
                    {
                        contentView.setText(trackInfoDescription);
                        contentView.setVisibility(View.VISIBLE);

                        // The saved offset is applied by a posted runnable, so the ScrollView has
                        // taken in the new description text before it scrolls.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.
                                scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (contentView != null)
                    {
                        contentView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 is the "getting track info" progress dialog; preparing it starts the lookup
            // for pendingTrackInfoItem. With no item, Radio97561ToastTask is posted.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // Live streams use StreamInfoTask unless the URI equals lastBadHtml. In that case
                // the empty info is shown at once, without starting a task.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.ResolveListener listener = new Radio97561StreamInfoListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new Radio97561TrackInfoCallback(this, item);
                    // Asset items are read through a file descriptor opened from the app's assets;
                    // other items are read through their URI.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try
                        {
                            // Need to full asset path
                            String filename = item.uri;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A null
                            // or empty folder leaves the uri unchanged.
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            if ((audioFolder != null) && (!"".equals(audioFolder)))
                            {
                                filename = audioFolder + "/" + filename;
                            }

                            AssetFileDescriptor afd;
                            afd = getAssets().openFd(filename);
                            assetInfoTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // Just skip loading track info for it
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // The item is still handed on, through a posted
                            // Radio97561ShowTrackInfoTask, even though its asset could not be
                            // opened.
                            if (handler != null)
                            {
                                handler.post(new Radio97561ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Radio97561ToastTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist depends on the manager's saved status. EXPANDED triggers a
        // fresh expansion, SAVED reloads the saved file with a one-day age limit, and any other
        // status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus operationRequested = Radio97561_PlaylistManager.readStatus(this);
            if (operationRequested == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (operationRequested == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        PlayerType playerPreference = PodcastPreferences.getPlayerType(this);
        this.playerPreference = playerPreference;

        Intent intent;
        // Binds once per start, with the start action and player type in the bind intent.
        // bindRequestedFlag is set before the call, so a second onStart that comes before the
        // connection does not bind again.
        if (!serviceBound && !bindRequestedFlag)
        {
            bindRequestedFlag = true;
            intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this,
                                AudioService.class);
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register so we know when player state changes
        if (audioServiceReceiver == null)
        {
            // Listens for state, now-playing text, position, track and error broadcasts from the
            // audio service. AudioServiceReceiver ignores them unless the service plays this
            // playlist.
            final IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Register so we know when ringtone is set
            final IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Register so we know when playlist state changes
            final IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97561.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses whatever audioService reference is held, which onStop does not clear, so the
        // controls refresh even before the new connection arrives.
        syncPlaybackState();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved here unless the manager reports it is already saving or
        // expanding.
        if (playlistExpandable && (!Radio97561_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Also unbinds when only a bind request is outstanding, and resets both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequestedFlag)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequestedFlag = false;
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

        // The progress refresh stops here; onStart starts it again.
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Cleared so the next start looks these views up again. The null trackTitleView also makes
        // syncPlaybackState reload the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null)
        {
            // Save info on current item which we were retrieving Track Info for
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view at save time and stored, so onCreate
        // can restore it for onPrepareDialog.
        if (showingTrackInfo && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Restored in onCreate, so a spinner running before recreation comes back once the menu
        // exists.
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                                      startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position and current track are written on every pause.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * private preferences. It also stores the playlist's playback state name and current index.
     * commit writes synchronously, so the values are stored before onPause returns.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
            {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState",
                                              playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Only listIndex is read back here; when nothing was saved the list scrolls to row 0.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int firstVisibleItem = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * True only when both the service and a local playlist exist and isSamePlaylist says the
     * service's playlist is this one. Most service-driven UI updates are gated on this check.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playingCurrent = false;
        if ((audioService != null) && (playlist != null))
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            playingCurrent = playlist.isSamePlaylist(audioServicePlaylist);
        }
        return playingCurrent;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColorDark, int primaryColor)
    {
        // A dark color of -1 means no swatch, so the controls bar keeps its color and only the
        // tints are applied.
        if (primaryColorDark != -1)
        {
            toolbarColor = primaryColorDark;

            LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
            if (bar != null)
            {
              bar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(primaryColor);
    }

    /**
     * With -1, the tint comes from the text color of the toolbar theme. If the theme attribute
     * cannot be resolved, themeColor keeps its previous value, which is 0xDFFFFFFF at first. The
     * accent color starts equal to the tint and is derived from the theme when one is found. The
     * play, pause and stop icons, the title and the time then all take the tint.
     */
    private void applyToolbarTheme(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int colorThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (colorThemeAttr != 0)
            {
                Context wrapper = ThemeUtils.getThemedContext(this, colorThemeAttr);
                int primaryColorDark = ThemeUtils.getTextColor(wrapper);
                primaryColor = primaryColorDark;
                themeColor = primaryColor;
            }
        }
        else
        {
            themeColor = primaryColor;
        }

        themeAccentColor = themeColor;

        int colorThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorThemeAttr != 0)
        {
            Context wrapper = ThemeUtils.getThemedContext(this, colorThemeAttr);
            themeAccentColor = ThemeUtils.getAccentColor(wrapper, themeColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(themeColor);
        }

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(themeColor);
        }

        ImageView button = (ImageView)findViewById(R.id.stop);
        if (button != null)
        {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each entry uses the row position as its item id, which is how onContextItemSelected finds
     * the row, and the group id names the action. An invalid position adds nothing. A null item
     * gets the generic header and no track info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0,
                             R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasPhoneService())
                {
                    menu.add(1, position, 0,
                             R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundEnabled)
                {
                    menu.add(2, position, 0,
                             R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled)
                {
                    menu.add(3, position, 0,
                             R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled)
                {
                    menu.add(4, position, 0,
                             R.string.audio_context_menu_share);
                }
            }

        }
    }

    /**
     * Dispatches on the group id, with the row position carried in the item id. For the sound
     * groups 1 to 3, a request goes first to the write-settings step when the system does not let
     * this app modify settings, and then to the storage permission step. Example: group 2 on row 5
     * with settings writable calls requestSoundPermissionThenApply(2, 5). Handled groups return
     * true; unknown ones go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
        {
            // Failsafe check for bogus position
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermissionThenApply(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case 2:
            {
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermissionThenApply(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case 3:
                 {
                     if (alarmSoundEnabled)
                     {
                         if (canWriteSettings())
                         {
                             requestSoundPermissionThenApply(3, position);
                         }
                         else
                         {
                             requestWriteSettingsPermission(3, position);
                         }
                     }
                     break;
                 }

            case 4:
            {
                if (shareEnabled)
                {
                    Intent intent = null;

                    String shareText = "";
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // describeTrack returns empty text only for an item with neither a
                            // title nor a URI, and the station name is used in that case.
                            shareText = describeTrack(audioItem);

                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, StationNames.
                                        getName(Radio97561.this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            int messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        int messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.
                            isDownloadable()) && (!audioItem.type.isLiveStream()))
                    {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct.
                        // Pending intents that differ only in their extras are treated as the same
                        // one when their request codes also match.
                        int completedPendingIntentId = IdGenerator.next();

                        Playlist playlistForIntent = playlist;
                        String title = audioItem.title;
                        // Play intent for the service to run once the download finishes. It names
                        // the row, player type 3, the playlist id and the manager prefix, plus the
                        // title when there is one.
                        Intent completedIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null,
                                                            Radio97561.this, AudioService.class);
                        completedIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
                        completedIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE",
                                                 3);
                        if (playlistForIntent != null)
                        {
                            completedIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID",
                                                     playlistForIntent.id);
                        }
                        completedIntent.
                                putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                                         Radio97561_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                        {
                            completedIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                        }

                        // A pending load intent for the same playlist file travels along with it,
                        // made immutable like the play intent.
                        Intent loadIntent = Radio97561_PlaylistManager.newLoadIntent(this,
                                                                                     "Radio97561_playlist.json");
                        PendingIntent load = PendingIntent.getService(this,
                                                                      IdGenerator.next(),
                                                                      loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        completedIntent.
                                putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                                         load);

                        PendingIntent playbackPendingIntent =
                                PendingIntent.getService(this,
                                                         completedPendingIntentId, completedIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playbackPendingIntent != null)
                        {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise a DOWNLOAD start intent carries the same URI, the autoplay
                            // flag and the pending play intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(audioItem.uri, false,
                                                               true, playbackPendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);

                                intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                                audioItem.uri);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
                                                playbackPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            int messageId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 13:
            {
                // Cancelling needs the bound cache service; without it, nothing happens.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 12:
            {
                // Same download as above but without autoplay, again only for downloadable items
                // that are not live streams.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) &&
                        (!audioItem.type.isLiveStream()))
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);

                            intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 16:
            {
                // Pauses only when the chosen row is the service's current track on this playlist;
                // any other row is ignored.
                if ((audioService != null) && (playlist != null))
                {
                    boolean playbackPaused = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                             playlist.isCurrentIndex(position);
                    if (playbackPaused)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 14:
            case 15:
            {
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 18:
            {
                // Mark as played: reset the saved playback position
                boolean needsRefresh = false;
                // The saved progress for the row's URI is set to 0 through the cache service
                // whenever that service is bound. If the row is also the service's current track,
                // playback is reset too. The list is redrawn only when something changed.
                if ((audioService != null) && (playlist != null))
                {
                    boolean playbackStopped = playlist.isSamePlaylist(audioService.getPlaylist())
                         && playlist.isCurrentIndex(position);
                    if (playbackStopped)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPlayback();

                        if (audioCacheService != null)
                        {
                            String itemKey = playlist.getUri(position);
                            audioCacheService.setItemProgress(itemKey, 0);
                        }

                        needsRefresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        String itemKey = playlist.getUri(position);
                        audioCacheService.setItemProgress(itemKey, 0);
                        needsRefresh = true;
                    }

                    if (needsRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 17:
            {
                // Stops only when the row is the service's current track on this playlist.
                if ((audioService != null) && (playlist != null))
                {
                    boolean playbackStopped = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                              playlist.isCurrentIndex(position);
                    if (playbackStopped)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 19:
            {
                // Deletion goes through the bound cache service when there is one, and otherwise
                // through a DELETE start intent.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row plays
        // at once.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when a lookup finishes. It clears the lookup state at once, then on the UI thread
     * closes the progress dialog, caches the text fields and opens dialog 2. Only the title and
     * status come from the stream info: album, artist and year are left empty, and the description
     * comes from the item.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 shoutcast)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        final AudioItem finalItem = item;
        final TrackInfo2 trackInfo = shoutcast;
        // Update dialog info (need to be on UI thread)
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    // Cached value for reuse in case dialog is recreated
                    String title = "";
                    String album = "";
                    String artist = "";
                    String year = "";
                    String shoutcast = "";
                    String description = "";

                    // TrackInfo2.empty() is compared by identity, so both null and that instance
                    // mean there is no stream info.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
                    {
                        String divider = System.getProperty("line.separator");

                        // Build server status string
                        String status = "";
                        // The status is five lines joined by the platform line separator: online
                        // or offline, current and unique listeners, peak, maximum and bitrate. A
                        // nonzero status code counts as online.
                        if (trackInfo.status != 0)
                        {
                            status += getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            status += getString(R.string.metadata_status_offline);
                        }
                        status += divider;

                        status += getString(R.string.metadata_current_listeners,
                                            trackInfo.currentListeners,
                                            trackInfo.uniqueListeners);
                        status += divider;

                        status += getString(R.string.metadata_peak_listeners,
                                            trackInfo.peakListeners);
                        status += divider;

                        status += getString(R.string.metadata_max_listeners,
                                            trackInfo.maxListeners);
                        status += divider;

                        status += getString(R.string.metadata_bitrate,
                                            trackInfo.bitrate);

                        // Example: item title "News" and song title "Song" give "News", two line
                        // separators, then "Song". With no song title, the item title stands
                        // alone.
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            title = finalItem.title + divider;
                            title += divider;
                            title += trackInfo.getSongTitle();
                        }
                        else
                        {
                            title = finalItem.title;
                        }

                        shoutcast = status;
                    }
                    else
                    {
                        title = finalItem.title;
                    }

                    trackInfoTitle = title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = finalItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; null gives false. The method
     * only compares and does not update lastBadHtml.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean newBadHtml = false;
        if (html != null)
        {
            if (!html.equals(lastBadHtml))
            {
                newBadHtml = true;
            }
        }

        return newBadHtml;
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and a file exists at the
     * path the cache service maps it to.
     */
    private boolean isItemFile(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
               new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Hands the service a newly loaded playlist without losing its place. When the service holds
     * the same playlist as a different object, the new list's current index is set to the
     * service's current track. The service's playback state is copied into the new list. A service
     * on a different playlist is left untouched.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        // The service keeps playing its own, different playlist and is not
                        // switched.
                        return;
                    }

                    // Carry the current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: if service index 3 still holds the playing item, 3 is kept. If
                    // index 3 now holds a different item, the playing item is searched for in the
                    // new list, first as an item and then by URI. If neither search finds it, the
                    // index stays -1 and the new list's current index is not changed.
                    if ((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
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

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Looks the time view up once and caches it; if the layout has no time view, nothing happens.
     */
    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist, and stores its name
     * under PLAYLIST_MODE in the named player preferences. The toast is shown only for a non-empty
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        if (audioService != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                audioServicePlaylist.shuffleMode = shuffleMode;
            }
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                String name = shuffleMode.name();
                prefsEditor.putString("PLAYLIST_MODE", name);
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Works like setShuffleMode but for repeat: the service is told through setRepeatMode, and the
     * name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                String name = repeatMode.name();
                prefsEditor.putString("REPEAT_MODE", name);
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Reuses one lazily created short Toast, replacing its text for each message. Null or empty
     * messages show nothing.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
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

    private Toast toast = null;

    /**
     * The playlist is handed to the manager through setLoadedPlaylist before the SAVE intent is
     * sent, so it is in place by the time the service handles that intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97561.PlaylistManager.action.SAVE", null,
                                   this, Radio97561_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                        "Radio97561_playlist.json");

        Radio97561_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shows the spinner in place of the refresh action. If the menu is not built yet, the request
     * is kept in startProgressPending and onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    /**
     * Always clears the pending request, even when there is no menu item to reset.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        startProgressPending = false;
    }

    /**
     * Starts a fresh expansion from the four track resource arrays. A playlist carrying only the
     * path, modes and owner class is placed in the manager first. The EXPAND intent asks the
     * manager to save afterwards, and the PLAYLIST_EXPANDED broadcast then replaces the local
     * list. Repeat starts as OFF here, and the receiver applies the stored mode.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97561.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(),
                                   Radio97561_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio97561/radio_playlist_468639_504518_97561";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio97561_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.
                putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
                         R.array.Radio97561_track_files);
        intent.
                putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
                         R.array.Radio97561_track_titles);
        intent.
                putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                         R.array.Radio97561_track_descriptions);
        intent.
                putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                         R.array.Radio97561_track_types);

        intent.
                putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                         "Radio97561_playlist.json");
        intent.
                putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                         true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context menu listener, or
     * points the existing adapter at the current playlist. It then restores the scroll position
     * and consumes any pending autoplay, as onServiceConnected does. Example: AutoPlayTrack 4 with
     * the service stopped plays row 4, and both flags are cleared either way.
     */
    private void updateList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_radio97561));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if ((playlist != null) && (audioService != null))
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent))
                {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent))
                {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Builds the share text. Note that gotArtist tests album and gotAlbum tests artist. For
     * example, title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)". A
     * stream adds " " plus its URL. An item with no title uses its URL alone. A non-empty result is
     * wrapped in the listening_to string; an item with neither title nor URL gives an empty one.
     */
    private String describeTrack(AudioItem item)
    {
        String report = "";

        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                report = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean gotArtist = (album != null && album.length() > 0);
                boolean gotAlbum = (artist != null && artist.length() > 0);
                boolean gotYear = (year != null && year.length() > 0);

                if (gotArtist || gotAlbum || gotYear)
                {
                    report += " (";
                    if (gotArtist)
                    {
                        report += album;
                        if (gotAlbum)
                        {
                            report += ", " + artist;
                        }
                        if (gotYear)
                        {
                            report += ", " + year;
                        }
                    }
                    else
                    {
                        if (gotAlbum)
                        {
                            report += artist;
                            if (gotYear)
                            {
                                report += ", " + year;
                            }
                        }
                        else
                        {
                            if (gotYear)
                            {
                                report += year;
                            }
                        }
                    }
                    report += ")";
                }

                if (item.hasShareableUri())
                {
                    if (report.length() > 0)
                    {
                        report += " ";
                    }
                    report += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                report = item.uri;
            }
        }

        if (report.length() > 0)
        {
            report = getString(R.string.listening_to, report);
        }

        return report;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Refreshes the title, time and buttons from the service, but only when it plays this
     * playlist. While playing, the progress loop is restarted one second out, after any earlier
     * post is removed so that only one loop runs.
     */
    private void syncPlaybackState()
    {
        if (audioService != null)
        {
            if (isPlayingThisPlaylist())
            {
                if (audioService.hasCurrentTrack())
                {
                    // Only get the track name if we don't already have it
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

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
                        if (currentTimeView != null)
                        {
                            // NOTE: Asynchronously start progress view refresh
                            currentTimeView.removeCallbacks(progressRunnable);
                            currentTimeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Update the play and pause buttons based on the play state.
     */
    private void updatePlayPauseButtons(boolean currentlyPlaying)
    {
        // Example: a service playing another playlist gives false here, so the play button shows
        // and the pause button is hidden.
        boolean playing = currentlyPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Checks if external storage is available
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Final step for setting a sound. It checks that storage is mounted, the playlist and row
     * exist, the item is not a live stream, and, for a ringtone, that the device has phone
     * service. SetRingtoneService then receives the item, the playlist folder and the
     * RingtoneManager type. Each failed check shows its own toast.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                            intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getSoundTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    int messageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                int messageId = R.string.error_no_playlist;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                             getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 2 inflates the track info layout and keeps its root in trackInfoView for
     * onPrepareDialog; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog whose cancel listener stops the lookup and removes the dialog, so a later
     * showDialog(3) builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog alert = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).
                                                        setOnCancelListener(new DialogInterface.OnCancelListener()
                                                        {
                                                            @Override
                                                            public void onCancel(DialogInterface dialog)
                                                            {
                                                                showingTrackInfo = false;
                                                            }
                                                        }).create();
                dialog = alert;
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(3);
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

    /**
     * Cancels any lookup and stops the blinker before the base class tears down, and drops the
     * service reference.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinker != null)
        {
            blinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * Builds the controls, the list and the playlist, inflating the controls layout into its stub
     * before the buttons are looked up. Saved state restores the dialog and refresh flags, while
     * autoplay comes only from a fresh start. If the manager is idle, an expandable playlist is
     * loaded and any other is built directly from the resource arrays. If the manager is busy, its
     * broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97561_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with its own id rather than giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Set up the list of text entries
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that changes to its items do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = StationNames.getDefaultId(this);
        }

        // Whether track info is being shown or retrieved
        boolean gettingTrackInfo;
        // A saved ShowingTrackInfo flag or a saved pending item both count as track info in
        // progress, which later sets the load's age limit to 0.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore currently displayed track info
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                gettingTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.
                    getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent startingIntent = getIntent();
        if (startingIntent != null)
        {
            // The AutoPlayTrack extra is honoured only on a fresh create, so recreation does not
            // restart playback.
            pendingAutoPlayTrack = (savedInstanceState == null) ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Opening from a notification does not autoplay, and neither does recreation.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // If no playlist operation is in progress, set up the playlist now
        if (!Radio97561_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97561_track_types,
                                                       R.array.Radio97561_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                long staleAgeToleranceMillis;
                if (!showingTrackInfo && !gettingTrackInfo)
                {
                    // Accept a saved playlist up to a day old
                    staleAgeToleranceMillis = 86400000L;
                }
                else
                {
                    staleAgeToleranceMillis = 0;
                }

                loadPlaylist(staleAgeToleranceMillis);
            }
            else
            {
                // Update playlist with filenames and titles
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio97561/radio_playlist_468639_504518_97561";
                Playlist.PlaylistExpander configured = builder.addTracks(this, R.array.
                        Radio97561_track_files, R.array.
                                          Radio97561_track_titles, R.array.
                                          Radio97561_track_descriptions, R.array.
                                          Radio97561_track_types);
                configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
                configured.shuffleMode = getPlaylistShuffleMode();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.ownerClassName = this.getClass().getName();
                playlist = configured.build();
                updateList();
            }
        }
        else
        {
            // On recreation the saved flags already hold these values, so they are computed only
            // for a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.
                        Radio97561_track_types, R.array.
                                                           Radio97561_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio97561_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up banner ad
        AdManager.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager w = (WindowManager)Radio97561.this.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        if (d != null)
        {
            lastRotation = d.getRotation();
        }

        // -1 asks for the theme's text color until onToolbarSwatchReady supplies a color.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Lower-cases the type name and appends "_event", which gives "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws, and
     * every caller in this class passes one of the three types.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return name;
    }

    /**
     * Sets the local current index first, then reads the item through the adapter; with no item or
     * no service nothing starts, though the index change remains. On success the service gets this
     * playlist and a PLAY intent for the row. If the service is not yet bound, the same intent is
     * used to bind and onServiceConnected syncs the controls; otherwise they are synced now.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(position);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                                           this,
                                           audioService.getClass());
                intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
                startService(intent);

                // Forces syncPlaybackState to fetch the new track's title.
                trackTitleView = null;
                if (!serviceBound)
                {
                    bindRequestedFlag = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    syncPlaybackState();
                }
            }
        }
    }
    
    /**
     * statusText keeps the last title shown, so it survives recreation and lets the receiver tell
     * whether the placeholder is showing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks in order at the stored PLAYLIST_MODE name, the local playlist's mode, the service's
     * mode, and finally SEQUENTIAL. The stored text must be a ShuffleMode constant name, as
     * setShuffleMode writes it, because valueOf rejects any other.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns the stored REPEAT_MODE name or OFF; unlike shuffle, there is no fallback to the
     * playlist or the service.
     */
    private Playlist.RepeatMode getPlaylistRepeatMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        String storedMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        return (storedMode != null) ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * A named preferences file, separate from the per-activity getPreferences file that holds the
     * list state.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Below Android 6.0 no runtime grant is needed to write system settings, so the method returns
     * true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSystemSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSystemSettings = Settings.System.canWrite(this);
        }
        return canWriteSystemSettings;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * having none.
     */
    private boolean hasPhoneService()
    {
        // This detects whether phone service is available
        TelephonyManager telephonyManager = ((TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent data)
        {
            String action = data.getAction();
            if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both take the manager's list, give it the
     * stored repeat mode and the current shuffle mode, pass it to the service and redraw. LOADED
     * also saves the list back and refreshes the controls. NOT_LOADED starts an expansion instead,
     * and expansion results or expansion errors end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent data)
        {
            String action = data.getAction();
            if ("com.galravik.unitedkingdomradio.Radio97561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the old
                // list. A service with no playlist counts as playing this one.
                boolean playingCurrent = (audioService != null) && ((audioService.getPlaylist()
                     == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist loadedPlaylist = Radio97561_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    // The loaded list always gets the stored repeat mode and the current shuffle
                    // mode, so any saved modes in the file are overridden.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    updateList();
                    savePlaylist();

                    if (playingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackState();
                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.galravik.unitedkingdomradio.Radio97561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingCurrent = (audioService != null) && ((audioService.getPlaylist()
                        == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist loadedPlaylist = Radio97561_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    updateList();

                    if (playingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.galravik.unitedkingdomradio.Radio97561.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = data.
                        getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // The STATUS extra must hold a PlaylistStatus name; only ERROR_EXPANDING
                    // affects this screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
                    if (playlistStatus == PlaylistStatus.ERROR_EXPANDING)
                    {
                        stopRefreshProgress();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent data)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent data)
        {
            String action = data.getAction();

            // Every broadcast is dropped unless the service plays this playlist, so playback of
            // another list does not change these controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action))
            {
                String statusValue = data.
                        getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                data.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(statusValue);
                switch (playbackState)
                {
                    case Stopped:
                    {
                        // Stopped resets the seek bar, time and buttons, and stops the blink with
                        // the time left visible. It also blanks the title unless the no_track
                        // placeholder is already shown.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Preparing:
                    {
                        // Preparing already shows the pause button and resets the progress to
                        // 0:00.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing:
                    {
                        // Playing restarts the progress loop through syncPlaybackState.
                        syncPlaybackState();
                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                }

                // Redraws the rows after any state change so their indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // Same update as progressRunnable, but with the position taken from the
                // SEEK_POSITION extra, or 0 when it is missing.
                int position;
                if (seekBar != null)
                {
                    position = data.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    position = data.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingLabel = data.getStringExtra(
                        "com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Real text that arrives after a stop
                // is replaced by a blank unless the placeholder is showing.
                if (nowPlayingLabel == null || nowPlayingLabel.length() == 0)
                {
                    nowPlayingLabel = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if ((playbackState == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlayingLabel = "";
                    }
                }
                setTrackTitle(nowPlayingLabel);
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action))
            {
                // Player state isn't changing
                String nowPlayingLabel = data.getStringExtra(
                        "com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if (nowPlayingLabel != null)
                {
                    setTrackTitle(nowPlayingLabel);
                }
            }
        }
    }

    /**
     * Runs off the UI thread to reconcile the cache service's record for each playlist row with
     * the files on disk and the playback state, then refreshes the list if anything changed. owner
     * must be set before execute, since every step reads through it. The loops stop early once the
     * task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio97561 owner;

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            boolean cacheItemsChanged = false;

            if ((owner.playlist != null) && (owner.audioCacheService != null))
            {
                boolean cacheAccess = NetworkState.isCachingAllowed();
                boolean downloadAccess = NetworkState.isDownloadAllowed();

                if (owner.audioService != null)
                {
                    boolean isCorrectPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), so no row
                    // matches as the current track.
                    AudioItem currentItem = isCorrectPlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); ++i)
                    {

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemKey = item.uri;

                            boolean correctTrack = item.isSameTrack(currentItem);

                            if (owner.audioCacheService.isItemAvailable(itemKey))
                            {
                                CacheItem cacheEntry = owner.audioCacheService.getItem(itemKey);

                                // A completed entry is marked incomplete when caching is not
                                // allowed or its file is gone.
                                if (cacheEntry.completed)
                                {
                                    // Make sure item exists
                                    if ((!cacheAccess) || (!owner.isItemFile(cacheEntry.fileName)))
                                    {
                                        owner.audioCacheService.setItemCompleted(itemKey, false);
                                        cacheItemsChanged = true;
                                    }
                                }
                                else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Verify file exists and update completion status accordingly
                                    boolean completed = true;
                                    // A DOWNLOADED entry becomes completed when its file is
                                    // present and caching is allowed; otherwise its state drops to
                                    // NONE. Either way the list needs a redraw.
                                    if ((!cacheAccess) || (!owner.isItemFile(cacheEntry.fileName)))
                                    {
                                        completed = false;
                                    }

                                    if (completed)
                                    {
                                        owner.audioCacheService.setItemCompleted(itemKey, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemState(itemKey, CacheItem.CacheState.NONE);
                                    }

                                    cacheItemsChanged = true;
                                }

                                CacheItem.CacheState cacheEntryState = cacheEntry.state;
                                // Queued downloads are requested again only when downloading is
                                // allowed and the item is downloadable and not a live stream.
                                if (downloadAccess && (cacheEntryState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if ((cacheEntryState == CacheItem.CacheState.PLAYING) ||
                                         (cacheEntryState == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // current track is reset to STOPPED.
                                    if (!isCorrectPlaylist || !correctTrack)
                                    {
                                        // Older state, turn off state
                                        owner.audioCacheService.setItemState(itemKey, CacheItem.CacheState.STOPPED);
                                        cacheItemsChanged = true;
                                    }
                                }
                            }

                            // The current track's row gets STREAMING, PLAYING or PAUSED from the
                            // service. A stopped service leaves that row's state as it is.
                            if (isCorrectPlaylist && correctTrack)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setItemState(itemKey, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemState(itemKey, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheItemsChanged = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemState(itemKey, CacheItem.CacheState.PAUSED);
                                    cacheItemsChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service, only verify downloaded files
                    int size = owner.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemKey = item.uri;
                            if (owner.audioCacheService.isItemAvailable(itemKey))
                            {
                                CacheItem cacheEntry = owner.audioCacheService.getItem(itemKey);

                                if (cacheEntry.completed)
                                {
                                    // Make sure item exists
                                    if ((!cacheAccess) || (!owner.isItemFile(cacheEntry.fileName)))
                                    {
                                        owner.audioCacheService.setItemCompleted(itemKey, false);
                                        cacheItemsChanged = true;
                                    }
                                }
                                else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Verify file exists and update completion status accordingly
                                    boolean completed = true;

                                    if ((!cacheAccess) || (!owner.isItemFile(cacheEntry.fileName)))
                                    {
                                        completed = false;
                                    }

                                    if (completed)
                                    {
                                        owner.audioCacheService.setItemCompleted(itemKey, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemState(itemKey, CacheItem.CacheState.NONE);
                                    }

                                    cacheItemsChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }

            return cacheItemsChanged;
        }

        @Override
        protected void onPostExecute(Boolean cacheItemsChanged)
        {
            // A cancelled task, which is how onStop leaves it, redraws nothing.
            if (!isCancelled())
            {
                if (cacheItemsChanged)
                {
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
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
