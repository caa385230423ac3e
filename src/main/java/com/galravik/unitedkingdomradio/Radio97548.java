/*
 * Runs one radio screen that shows a playlist in a RecyclerView, plays it through AudioService,
 * and mirrors the player in a small control bar. An expandable playlist is requested from
 * Radio97548_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver; a fixed playlist is built directly in onCreate. onStart binds to
 * AudioService and registers the receivers, and onStop undoes both. The connection callback hands
 * the playlist to the service and runs any pending auto-play, while AudioServiceReceiver updates
 * buttons, title and elapsed time from service broadcasts. Context menu items set ringtones after
 * the write-settings and storage permission steps, share text, fetch track info into dialogs 2 and
 * 3, and control cached downloads.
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

public class Radio97548 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance shares one checker; isParentReachable is its only user.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * The playlist this screen lists. onServiceConnected can replace it with the service's
     * equivalent instance, and the manager's loaded or expanded playlist replaces it in
     * PlaylistManagerReceiver. A fixed playlist is built in onCreate; until one of these runs it
     * is null.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private boolean serviceBound;
    private boolean configChanging;
    /**
     * Records a request for the refresh spinner made before the refresh menu item existed.
     * onCreateOptionsMenu then shows the spinner once it finds the item. The flag survives
     * recreation through instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * is judged expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private int displayRotationValue;
    private boolean playlistExpandable;
    /**
     * Asks for row 0 to start once both the playlist and the service are available. Only a fresh
     * launch that did not come from the notification sets it.
     */
    private boolean autoPlayOnStart;
    /**
     * Row index requested by the launching intent's AutoPlayTrack extra, or -1 for none. It takes
     * priority over autoPlayOnStart and is cleared once served.
     */
    private int autoPlayTrack;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means unset. onCreate replaces it with StationNames.getDefaultId, and the value is later
     * passed to StationNames.getName for the fallback share text.
     */
    int toolbarColor = -1;
    private int swatchColor;
    private ServiceConnection audioConnection;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist row of a ringtone request
     * waiting on a permission dialog. Both are -1 when nothing waits, and every refusal path
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast; each call changes its text and shows it
     * again.
     */
    private Toast toast = null;
    private String statusText;
    /**
     * defaultColor tints the play, pause and stop icons and colors the title and time text.
     * themedColor is the toolbar theme's accent, with defaultColor as its fallback.
     * applyToolbarColor recomputes both.
     */
    private int defaultColor = 0xdfffffff;
    private int themedColor = 0xdfffffff;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private CacheHandle cacheBinding;
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    private boolean bindPending;
    /**
     * These flags gate context menu entries. The ringtone, notification and alarm entries start
     * hidden because their flags start false, while sharing starts enabled.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * The visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;
    private static boolean sFirstRun = true;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Backing state of the track info dialog (id 2). The fields are saved in onSaveInstanceState
     * and read back in onCreate, so the dialog's text and scroll offset survive recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * The running lookup for dialog 3. Cancelling that dialog or destroying the activity cancels
     * it, and showTrackInfo drops it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is non-null while dialog 3 waits. If it is saved
     * across recreation, onCreate treats track info as being restored and loads the playlist with
     * max age 0.
     */
    AudioItem trackInfoItem;
    /**
     * URL of the last live stream whose lookup failed or returned empty info. isTrackDifferent
     * compares against it so that stream is not queried again. It is volatile, so a write from any
     * thread is visible to readers.
     */
    volatile String lastBadHtml;

    /**
     * Sets the two -1 sentinels and builds the service connections, the blink runnable and the
     * progress runnable. Nothing here touches views, which exist only after onCreate.
     */
    public Radio97548()
    {
        autoPlayTrack = -1;
        displayRotationValue = -1;
        audioConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder is cast to ServiceBinder and the service is taken from its
                // serviceRef. The checks below tolerate a null result.
                ServiceBinder servicebinder = (ServiceBinder)ibinder;
                audioService = (AudioService)servicebinder.serviceRef.get();
                serviceBound = true;
                // Controls are refreshed first, so the title, time and play/pause state reflect a
                // service that may already be playing this playlist.
                updatePlaybackUi();
                if(audioService != null && isPlayingThisPlaylist())
                {
                    // If the service is already paused on this playlist, the blink timer is
                    // stopped, matching what a Paused broadcast does.
                    if(audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinkTimer != null)
                            blinkTimer.stop();
                    }
                }
                if(playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An idle service, with no playlist or an empty one, takes this screen's
                    // playlist without starting playback.
                    if(servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(playlistadapter != null)
                            playlistadapter.setPlaylist(servicePlaylist);
                    }
                    // A requested track index wins over plain auto-play. Both are cleared here so
                    // that a later reconnect does not restart playback. As in refreshAdapter, they
                    // play only while the service is stopped, or is paused on another playlist.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(autoPlayTrack >= 0)
                    {
                        if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else
                    if(autoPlayOnStart)
                    {
                        if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                            playTrack(0);
                        autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // Only the flag is reset; audioService keeps its last reference until onDestroy
                // clears it.
                serviceBound = false;
            }

        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                ServiceBinder servicebinder = (ServiceBinder)ibinder;
                // The shared cache file is made active first; then mergeAndDeleteCache is called
                // with this screen's own cache file name.
                cacheService = (AudioCacheService)servicebinder.serviceRef.get();
                cacheBound = true;
                cacheService.setActiveCache("audio_cache.dat");
                cacheService.mergeAndDeleteCache("Radio97548_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheBound = false;
                cacheBinding = null;
            }

        };
        // Toggles the time label between VISIBLE and INVISIBLE. INVISIBLE keeps the
        // label's space, so the controls do not shift while it blinks.
        blinkTimer = new BlinkTimer(new Runnable() {

            @Override
            public final void run()
            {
                if(timeCurrentView != null)
                {
                    TextView textview;
                    int i;
                    if(blinkVisible)
                    {
                        textview = timeCurrentView;
                        i = View.VISIBLE;
                    } else
                    {
                        textview = timeCurrentView;
                        i = View.INVISIBLE;
                    }
                    textview.setVisibility(i);
                    blinkVisible = !blinkVisible;
                }
            }

        });
        // Polls the service once a second while it plays. Each run writes the position to the seek
        // bar if one is held, and always to the time label. It reposts itself only while isPlaying
        // is true, so polling ends by itself after a pause or stop. A position of -1 shows 0:00.
        progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                if(audioService == null)
                    return;
                // seekBar is set only by the Stopped branch of AudioServiceReceiver and is cleared
                // in onStop, so this runnable usually takes the label-only branch.
                if(seekBar != null)
                {
                    int i = audioService.getPosition();
                    if(i != -1)
                    {
                        seekBar.setProgress(i);
                        setTimeText(TimeFormatter.format(i));
                    } else
                    {
                        seekBar.setProgress(i);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    int j = audioService.getPosition();
                    if(j != -1)
                        setTimeText(TimeFormatter.format(j));
                    else
                        setTimeText("0:00");
                    if(audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }

        };
    }

    /**
     * Builds the share text. For example, title "Song" with artist "A", no album and year "1999"
     * gives "Song (A, 1999)". A stream then gets " " plus its URL. An empty title falls back to
     * the bare URL with no suffix. A non-empty result is wrapped in listening_to; a null item, or
     * one with neither title nor URL, gives an empty string.
     */
    private String getNowPlayingText(AudioItem audioitem)
    {
        String s = "";
        if(audioitem != null)
        {
            String title = audioitem.title;
            if(title == null || title.length() <= 0)
            {
                String uri = audioitem.uri;
                if(uri != null && uri.length() > 0)
                    s = audioitem.uri;
            } else
            {
                s = title;
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses list whichever of artist, album and year are present, in that
                // order, separated by ", ". For example, album "X" alone gives "Song (X)", and
                // artist "A" with album "X" gives "Song (A, X)".
                if(hasArtist || hasAlbum || hasYear)
                {
                    s = s + " (";
                    if(hasArtist)
                    {
                        s = s + artist;
                        if(hasAlbum)
                            s = s + ", " + album;
                        if(hasYear)
                            s = s + ", " + year;
                    } else
                    if(hasAlbum)
                    {
                        s = s + album;
                        if(hasYear)
                            s = s + ", " + year;
                    } else
                    if(hasYear)
                        s = s + year;
                    s = s + ")";
                }
                // hasShareableUri alone decides whether the URI is appended. The bare-URI fallback
                // above cannot get a second copy, because this branch runs only when there is a
                // title.
                if(audioitem.hasShareableUri())
                {
                    if(s.length() > 0)
                        s = s + " ";
                    s = s + audioitem.uri;
                }
            }
        }
        if(s.length() == 0)
            return s;
        // listening_to is a format string with one argument, the assembled text. An empty result
        // skips it, so callers can test for length 0 and supply their own fallback.
        return getString(com.galravik.unitedkingdomradio.R.string.listening_to, new Object[] {
            s
        });
    }

    /**
     * Stores the request so the permission callbacks can finish it. With storage write permission
     * already held, setRingtone runs at once; otherwise the permission flow starts. Request codes
     * 1, 2 and 3 become ringtone types 1, 2 and 4, the values getRingtoneTypeName accepts. Any
     * other code with permission held does nothing except clear the pending state.
     */
    private void requestRingtoneSetup(final int requestCode, final int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        // Without storage permission, either a rationale is shown first
        // or the system prompt is raised directly. The answer arrives in
        // onRequestPermissionsResult under the same request code.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(com.galravik.unitedkingdomradio.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int i)
                    {
                        // Every path except the positive button clears the pending request, so no
                        // stale index survives a refusal.
                        switch(i)
                        {
                        case DialogInterface.BUTTON_POSITIVE: 
                            // The request reuses pendingRequestCode, so onRequestPermissionsResult
                            // maps it back to a ringtone type and reads the row from
                            // pendingItemId.
                            ActivityCompat.requestPermissions(Radio97548.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            break;

                        default:
                        case DialogInterface.BUTTON_NEGATIVE: 
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }

                });
            } else
            {
                // When no rationale is needed, the system prompt appears directly, and
                // pendingItemId stays set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
            }
        } else
        {
            switch(requestCode)
            {
            case 1: // '\001'
                setRingtone(itemId, 1);
                break;

            case 2: // '\002'
                setRingtone(itemId, 2);
                break;

            case 3: // '\003'
                setRingtone(itemId, 4);
                break;
            }
            // The pending request is cleared after the immediate path, so a later onActivityResult
            // for code 50 does not run it again.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing l through as the
     * MAX_AGE_MILLISECS extra. onCreate passes 0 when track info is being restored. The reply
     * arrives as a broadcast; on PLAYLIST_NOT_LOADED the receiver falls back to expanding from
     * resources.
     */
    private void loadPlaylist(long l)
    {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.action.LOAD", null, this, Radio97548_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97548_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Called when a lookup finishes. It drops the task and item first; then, on the handler's
     * thread, it removes progress dialog 3 and fills the dialog 2 fields before showing it.
     * Without metadata only the item's title and description appear. With metadata, the song title
     * goes two line breaks below the item title, and a status block lists online state, listeners,
     * peak, maximum and bitrate, each on its own line. Artist, album and year are always blanked
     * here.
     */
    void showTrackInfo(final AudioItem audioitem, final TrackInfo2 trackinfo2)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    if(trackinfo2 == null || trackinfo2 == TrackInfo2.empty())
                    {
                        trackInfoTitle = audioitem.title;
                        trackInfoShoutcast = "";
                    } else
                    {
                        String s = System.getProperty("line.separator");
                        if(trackinfo2.getSongTitle().length() > 0)
                            trackInfoTitle = audioitem.title + s + s + trackinfo2.getSongTitle();
                        else
                            trackInfoTitle = audioitem.title;
                        // A status of 0 selects the offline string and any other value selects
                        // online. Current and unique listener counts share one format string.
                        trackInfoShoutcast = getString(trackinfo2.status != 0 ? com.galravik.unitedkingdomradio.R.string.metadata_status_online : com.galravik.unitedkingdomradio.R.string.metadata_status_offline) + s + getString(com.galravik.unitedkingdomradio.R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(trackinfo2.currentListeners), Integer.valueOf(trackinfo2.uniqueListeners)
                        }) + s + getString(com.galravik.unitedkingdomradio.R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(trackinfo2.peakListeners)
                        }) + s + getString(com.galravik.unitedkingdomradio.R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(trackinfo2.maxListeners)
                        }) + s + getString(com.galravik.unitedkingdomradio.R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(trackinfo2.bitrate)
                        });
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioitem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isTrackDifferent(audioitem.uri);
                }

            });
    }

    /**
     * Applies the shuffle mode to the screen's playlist and to whatever playlist the service
     * currently holds. The mode's enum name is stored under PLAYLIST_MODE, which getPlaylistMode
     * reads back, and the message is shown only when it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String s)
    {
        Playlist servicePlaylist = null;
        if(playlist != null)
            playlist.shuffleMode = shufflemode;

        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if(servicePlaylist != null)
            servicePlaylist.shuffleMode = shufflemode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Repeat goes to the service through setRepeatMode and to the screen's playlist field
     * directly. It is stored under REPEAT_MODE, which PlaylistManagerReceiver reapplies whenever a
     * playlist is loaded or expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Cancelling the dialog, by back or an outside touch, goes to the separate cancel listener
     * instead.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while
     * playing this playlist.
     */
    private void updatePlayPauseButtons(boolean flag)
    {
        boolean showPause = flag && isPlayingThisPlaylist();
        // The buttons are looked up on first use and cached; onCreate usually fills them already.
        if(playButton == null)
            playButton = (ImageButton)findViewById(com.galravik.unitedkingdomradio.R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.galravik.unitedkingdomradio.R.id.pause);
        if(pauseButton != null)
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Returns true when s is a non-null URL other than the last failed stream lookup.
     * onPrepareDialog uses it to skip a new query for a stream that just failed. For example, with
     * lastBadHtml equal to u, the call returns false for u and also for null, and true for any
     * other URL.
     */
    private boolean isTrackDifferent(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Used when Settings.System.canWrite reports false. The positive button opens the system
     * screen for this package with request code 50. onActivityResult then checks again and
     * continues with requestRingtoneSetup using the stored code and row.
     */
    private void requestWriteSettingsPermission(int i, int j)
    {
        pendingRequestCode = i;
        pendingItemId = j;
        showConfirmDialog(getString(com.galravik.unitedkingdomradio.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int k)
            {
                // The positive button opens the settings screen; the negative button, any other
                // button and cancelling all drop the pending request.
                switch(k)
                {
                case DialogInterface.BUTTON_POSITIVE: 
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                case DialogInterface.BUTTON_NEGATIVE: 
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                    break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }

        });
    }

    /**
     * Null or empty text shows nothing; otherwise the single cached toast is updated and shown
     * again.
     */
    private void showToast(String s)
    {
        if(s != null && s.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 means no explicit color, so the toolbar theme's text color is used. If
     * that theme attribute is absent, defaultColor keeps its previous value. Whatever defaultColor
     * ends up as then tints the controls, and themedColor becomes the theme accent with
     * defaultColor as its fallback.
     */
    private void applyToolbarColor(int i)
    {
        if(i == -1)
        {
            int k = ThemeUtils.getThemeResId(this, com.galravik.unitedkingdomradio.R.attr.toolbar_theme);
            if(k != 0)
            {
                i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, k));
                defaultColor = i;
            }
        } else
        {
            defaultColor = i;
        }
        themedColor = defaultColor;
        int j = ThemeUtils.getThemeResId(this, com.galravik.unitedkingdomradio.R.attr.toolbar_theme);
        if(j != 0)
        {
            themedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, j), defaultColor);
        }
        // SRC_IN paints the icon's shape entirely in defaultColor and keeps its alpha.
        ImageView playImage = (ImageView)findViewById(com.galravik.unitedkingdomradio.R.id.play);
        if(playImage != null)
            playImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(com.galravik.unitedkingdomradio.R.id.pause);
        if(pauseImage != null)
            pauseImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView)findViewById(com.galravik.unitedkingdomradio.R.id.track_title);
        if(titleText != null)
            titleText.setTextColor(defaultColor);
        TextView timeText = (TextView)findViewById(com.galravik.unitedkingdomradio.R.id.time_current);
        if(timeText != null)
            timeText.setTextColor(defaultColor);
        ImageView stopImage = (ImageView)findViewById(com.galravik.unitedkingdomradio.R.id.stop);
        if(stopImage != null)
            stopImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Hands the chosen row to SetRingtoneService along with the playlist folder and ringtone type.
     * The checks run in this order: external storage mounted, playlist present, index valid, item
     * not a live stream, and, for type 1 only, a phone radio present. Each failed check shows a
     * long toast instead.
     */
    private void setRingtone(int i, int j)
    {
        if(isExternalStorageMounted())
        {
            AudioItem audioitem = null;
            if(playlist != null)
            {
                if(playlist.isValidIndex(i))
                    audioitem = playlist.getItem(i);
                if(audioitem != null)
                {
                    // Live streams are refused, and the message names the type; for example, type
                    // 4 fills in the alarm_sound string.
                    if(audioitem.type.isLiveStream())
                    {
                        String message = getString(com.galravik.unitedkingdomradio.R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneTypeName(j)
                        });
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else
                    if(!hasTelephony() && j == 1)
                        Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", j);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            String message = getString(com.galravik.unitedkingdomradio.R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(j)
            });
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time label on first use; if the layout has no such view, the text is dropped.
     */
    private void setTimeText(String s)
    {
        if(timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(com.galravik.unitedkingdomradio.R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    /**
     * Marks row i as current, then hands the whole playlist to the service and sends the play
     * action with TRACK_INDEX i. Nothing happens when the adapter has no item at i. When
     * audioService is null, only the current index changes.
     */
    private void playTrack(int i)
    {
        if(playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioitem = null;
        if(playlistadapter != null)
            audioitem = playlistadapter.getItem(i);
        if(audioitem == null)
            return;
        if(audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind.
            // bindPending keeps onStart from binding a second time before the connection callback.
            if(!serviceBound)
            {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText keeps the last title even when no view exists. onSaveInstanceState saves it, and
     * the receiver compares it with no_track.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(com.galravik.unitedkingdomradio.R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Accepts only 1, 2 and 4. For example, 3 throws IllegalArgumentException with the message
     * "Invalid type: 3", which is why callers map request code 3 to type 4 first.
     */
    private String getRingtoneTypeName(int i)
    {
        int j;
        switch(i)
        {
        default:
            throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(String.valueOf(i)).toString());

        case 1: // '\001'
            j = com.galravik.unitedkingdomradio.R.string.ringtone;
            break;

        case 2: // '\002'
            j = com.galravik.unitedkingdomradio.R.string.notification_sound;
            break;

        case 4: // '\004'
            j = com.galravik.unitedkingdomradio.R.string.alarm_sound;
            break;
        }
        return getString(j);
    }


    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return (new StringBuilder()).append("Radio".toLowerCase()).append("_event").toString();
    }
    /**
     * Rebuilds the playlist from the resource arrays rather than the saved file. The expander's
     * playlist is passed to Radio97548_PlaylistManager.setCurrentPlaylist, and the intent carries
     * the resource ids plus a request to save after expanding. Repeat is set to OFF here; the
     * receiver reapplies the stored repeat mode.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97548_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97548/radio_playlist_468639_504518_97548";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The built playlist goes to the manager through setCurrentPlaylist, not through the
        // intent.
        Playlist currentPlaylist = expander.build();
        Radio97548_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", com.galravik.unitedkingdomradio.R.array.Radio97548_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", com.galravik.unitedkingdomradio.R.array.Radio97548_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.galravik.unitedkingdomradio.R.array.Radio97548_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.galravik.unitedkingdomradio.R.array.Radio97548_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97548_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED, or an ERROR broadcast with status
        // ERROR_EXPANDING, hides it.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the playlist into it. It then
     * restores the saved scroll row and serves any pending auto-play. If autoPlayOnStart is false
     * and no track is requested, it returns early.
     */
    private void refreshAdapter()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist, com.galravik.unitedkingdomradio.R.layout.audio_list_row_radio97548);
            recyclerView.setAdapter(newAdapter);
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // While audioService is still null, the auto-play request is kept, so onServiceConnected
        // can serve it later.
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                if(!autoPlayOnStart)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * This file holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the stored PLAYLIST_MODE, then the screen playlist's mode, then the service's mode,
     * and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        String s = sharedpreferences != null ? sharedpreferences.getString("PLAYLIST_MODE", null) : null;
        // Enum.valueOf throws IllegalArgumentException for a name that matches no constant, so the
        // stored value must be one written by setPlaylistMode.
        Playlist.ShuffleMode shufflemode = s != null ? Playlist.ShuffleMode.valueOf(s) : null;
        if(shufflemode == null)
            if(playlist != null)
                shufflemode = playlist.shuffleMode;
            else
            if(audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    /**
     * Reads the activity's own preferences from getPreferences, not the shared AudioActivity file.
     * A missing listIndex scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedpreferences == null)
            return;
        int i = sharedpreferences.getInt("listIndex", 0);
        if(layoutManager != null)
            layoutManager.scrollToPosition(i);
    }

    /**
     * Saves the first fully visible row, with NO_POSITION (no row fully visible) stored as 0, together with
     * the player state and current track.
     */
    private void saveListPosition()
    {
        if(layoutManager == null)
            return;
        int i = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(i == RecyclerView.NO_POSITION)
            i = 0;
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedpreferences == null)
            return;
        SharedPreferences.Editor editor = sharedpreferences.edit();
        if(editor == null)
        {
            return;
        } else
        {
            editor.putInt("listIndex", i);
            if(playlist != null)
            {
                editor.putString("playerState", playlist.playbackState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            // commit writes synchronously, so the position is stored before onPause returns.
            editor.commit();
            return;
        }
    }

    /**
     * Returns true whenever the service holds a playlist equal to this one under isSamePlaylist,
     * whatever its playing state. AudioServiceReceiver ignores every broadcast while this is
     * false.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for writing settings, so this returns
     * true.
     */
    private boolean canWriteSettings()
    {
        boolean flag = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flag = Settings.System.canWrite(this);
        return flag;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE counts as
     * lacking it. The ringtone menu entry and type-1 ringtones depend on this result.
     */
    private boolean hasTelephony()
    {
        boolean flag;
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        flag = false;
        if(telephonymanager == null)
            flag = true;
        else
        if(telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            flag = true;
        return flag;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Puts a spinner on the refresh item when the item exists. Otherwise startProgressWhenReady
     * makes onCreateOptionsMenu call this again once the item has been found.
     */
    private void showRefreshProgress()
    {
        boolean flag;
        if(refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            flag = false;
        } else
        {
            flag = true;
        }
        startProgressWhenReady = flag;
    }

    /**
     * Clears the spinner and the deferred request together, so a later menu creation does not
     * bring the spinner back.
     */
    private void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. It sets the title only when
     * trackTitleView is null, as after playTrack or onStop. It then shows the position or 0:00,
     * restarts the once-a-second poller while playing, and sets play or pause.
     */
    private void updatePlaybackUi()
    {
        if(audioService != null && isPlayingThisPlaylist())
        {
            if(audioService.hasCurrentTrack())
            {
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int i = audioService.getPosition();
                String s;
                if(i != -1)
                    s = TimeFormatter.format(i);
                else
                    s = "0:00";
                setTimeText(s);
                // Removing the callback before reposting keeps at most one poll pending, even when
                // this method runs several times in a row.
                if(audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist; the intent carries only the
     * SAVE action and the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.action.SAVE", null, this, Radio97548_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97548_playlist.json");
        Radio97548_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // A null service or a null new playlist leaves everything untouched.
        if(audioService == null || newPlaylist == null)
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            Playlist.checkState();
            // If the service still holds the screen's current instance, the new playlist keeps its
            // own index. Only a different instance describing the same playlist has its index
            // carried over; one describing another playlist ends the method here.
            if(!servicePlaylist.equals(playlist))
            {
                if(!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;
                // The service's index counts only if its item still matches what the service is
                // playing. Otherwise the playing item is looked up in the new playlist, first with
                // indexOf and then by URI, so a refresh that moves a track from row 4 to row 2
                // still keeps it current.
                int i = servicePlaylist.getCurrentIndex();
                if(i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem()))
                {
                    AudioItem audioitem = audioService.getCurrentItem();
                    if(audioitem != null)
                    {
                        i = newPlaylist.indexOf(audioitem);
                        if(i == -1)
                            i = newPlaylist.indexOfUri(audioitem.uri);
                    } else
                    {
                        i = -1;
                    }
                }
                if(newPlaylist.isValidIndex(i))
                    newPlaylist.setCurrentIndex(i);
            }
            // Playback state is copied even when the instance is unchanged, so the new playlist
            // reports what the service is doing.
            newPlaylist.playbackState = audioService.getState();
        }
        // A service whose playlist was null gets the new playlist unconditionally.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.galravik.unitedkingdomradio.R.string.Radio97548_activity_title);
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

    /**
     * Negative positions, such as NO_POSITION, are ignored; any other position starts that row.
     */
    @Override
    public final void onItemClick(int i)
    {
        if(i < 0)
            return;
        playTrack(i);
        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids carry the row, which onContextItemSelected reads
     * back: 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4 share. An invalid row
     * leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i)
    {
        if(playlist == null)
            return;
        if(playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if(audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                // Only a non-null item gets the info entry; a null item at a valid row gets the
                // generic header instead.
                contextmenu.add(6, i, 0, com.galravik.unitedkingdomradio.R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(com.galravik.unitedkingdomradio.R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; the other entries depend only on their
            // flags.
            if(ringtoneAllowed && hasTelephony())
                contextmenu.add(1, i, 0, com.galravik.unitedkingdomradio.R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                contextmenu.add(2, i, 0, com.galravik.unitedkingdomradio.R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                contextmenu.add(3, i, 0, com.galravik.unitedkingdomradio.R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                contextmenu.add(4, i, 0, com.galravik.unitedkingdomradio.R.string.audio_context_menu_share);
        }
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

    /**
     * Delegates to the shared ParentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is stored, the storage permission step runs next;
     * otherwise the stored request is dropped. The base class receives every result, code 50
     * included.
     */
    @Override
    public void onActivityResult(int i, int j, Intent intent)
    {
        if(i == 50)
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingItemId != -1)
                    requestRingtoneSetup(pendingRequestCode, pendingItemId);
            } else
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar and indicator buttons by view id. Play, pause and stop go to the
     * service as intents. Previous and next go to the service only when it holds this playlist;
     * otherwise they just move the current row locally. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int i = view.getId();
        if(i == com.galravik.unitedkingdomradio.R.id.play)
        {
            if(audioService != null)
            {
                // Play always hands this playlist to the service first, so it takes the service
                // over from any other playlist. Playback starts at the screen's current row, or at
                // row 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int j = 0;
                if(playlist != null)
                    j = playlist.getCurrentIndex();
                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", j);
                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        } else
        if(i == com.galravik.unitedkingdomradio.R.id.pause)
        {
            if(audioService != null)
            {
                // Pause and stop are sent without checking which playlist the service holds.
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else
        if(i == com.galravik.unitedkingdomradio.R.id.stop)
        {
            if(audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else
        if(i == com.galravik.unitedkingdomradio.R.id.prev)
        {
            if(isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else
            if(playlist != null)
            {
                // Without the service, the step changes only the current row and its highlight;
                // notifyDataSetChanged redraws every row.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(i == com.galravik.unitedkingdomradio.R.id.next)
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
                Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(i == com.galravik.unitedkingdomradio.R.id.indicator_shuffle)
        {
            // The current mode comes from getPlaylistMode, so a stored preference outranks the
            // playlist's own field.
            if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.galravik.unitedkingdomradio.R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.galravik.unitedkingdomradio.R.string.audio_shuffle_is_off));
        } else
        if(i == com.galravik.unitedkingdomradio.R.id.indicator_repeat)
        {
            // With no playlist, the cycle starts from OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode repeatmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatmode)
            {
            default:
                break;

            case OFF: 
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.galravik.unitedkingdomradio.R.string.repeating_current_song));
                break;

            case ONE_TRACK: 
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.galravik.unitedkingdomradio.R.string.repeating_all_songs));
                break;

            case ALL_TRACKS: 
                setRepeatMode(Playlist.RepeatMode.OFF, getString(com.galravik.unitedkingdomradio.R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * The item id is the playlist row and the group id is the action. An id of -1 or an unknown
     * group goes to the base class. Every known group returns true, even when its guard skips the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        if(i == -1)
            return super.onContextItemSelected(menuitem);
        switch(menuitem.getGroupId())
        {
        default:
            return super.onContextItemSelected(menuitem);

        // Only records the item and shows progress dialog 3; onPrepareDialog then starts the
        // lookup.
        case 6: // '\006'
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if(audioitem != null)
                {
                    trackInfoItem = audioitem;
                    showDialog(3);
                }
            }
            break;

        case 1: // '\001'
            // The write-settings permission is checked first; the storage permission step follows
            // in requestRingtoneSetup.
            if(ringtoneAllowed)
                if(canWriteSettings())
                    requestRingtoneSetup(1, i);
                else
                    requestWriteSettingsPermission(1, i);
            break;

        case 2: // '\002'
            if(notificationAllowed)
                if(canWriteSettings())
                    requestRingtoneSetup(2, i);
                else
                    requestWriteSettingsPermission(2, i);
            break;

        case 3: // '\003'
            if(alarmAllowed)
                if(canWriteSettings())
                    requestRingtoneSetup(3, i);
                else
                    requestWriteSettingsPermission(3, i);
            break;

        case 4: // '\004'
            if(shareAllowed)
            {
                Intent intent = null;
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(i);
                    if(audioitem != null)
                    {
                        // When the item produces no text, listening_to is filled with the station
                        // name from StationNames instead.
                        String s = getNowPlayingText(audioitem);
                        if(s.length() == 0)
                            s = getString(com.galravik.unitedkingdomradio.R.string.listening_to, new Object[] {
                                StationNames.getName(this, toolbarColor)
                            });
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", s);
                    } else
                    {
                        Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(intent != null)
                    startActivity(intent);
            }
            break;

        // Pauses only when the row is the current one of the service's playlist; for any other row
        // this entry does nothing.
        case 16: // '\020'
            if(audioService != null && playlist != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playingThisRow = false;
                if(samePlaylist)
                {
                    boolean isCurrentRow = playlist.isCurrentIndex(i);
                    playingThisRow = false;
                    if(isCurrentRow)
                        playingThisRow = true;
                }
                if(playingThisRow)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

        case 17: // '\021'
            if(audioService != null && playlist != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playingThisRow = false;
                if(samePlaylist)
                {
                    boolean isCurrentRow = playlist.isCurrentIndex(i);
                    playingThisRow = false;
                    if(isCurrentRow)
                        playingThisRow = true;
                }
                if(playingThisRow)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

        case 18: // '\022'
            // Resets progress. For the current row, the service's playback is reset too. The
            // cache's stored progress for the row's URI is set to 0 whenever a cache service
            // reference is held. The list is redrawn only if something was reset.
            if(audioService != null && playlist != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playingThisRow = false;
                if(samePlaylist)
                {
                    boolean isCurrentRow = playlist.isCurrentIndex(i);
                    playingThisRow = false;
                    if(isCurrentRow)
                        playingThisRow = true;
                }
                boolean redraw;
                if(playingThisRow)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    if(cacheService != null)
                        cacheService.setItemProgress(playlist.getUri(i), 0);
                    redraw = true;
                } else
                if(cacheService != null)
                {
                    cacheService.setItemProgress(playlist.getUri(i), 0);
                    redraw = true;
                } else
                {
                    redraw = false;
                }
                if(redraw)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // Both groups simply start the row.
        case 15: // '\017'
        case 14: // '\016'
            playTrack(i);
            String eventName = getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
            break;

        // Cancels a download only through a held cache service reference; without one, nothing
        // happens.
        case 13: // '\r'
            if(playlist != null && cacheService != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if(audioitem != null)
                    cacheService.cancelDownload(audioitem.uri);
            }
            break;

        // Download and then play: builds a play intent for this row and playlist, wraps it in an
        // immutable PendingIntent, and hands it to the cache as the autoplay intent. A second
        // PendingIntent for reloading the saved playlist file travels inside the play intent. Each
        // PendingIntent gets a fresh request code from IdGenerator, so earlier PendingIntents with
        // matching intents are not reused.
        case 11: // '\013'
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if(audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                {
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioitem.title;
                    Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", i);
                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                    if(currentPlaylist != null)
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97548_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                    Intent loadIntent = Radio97548_PlaylistManager.createLoadIntent(this, "Radio97548_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                    if(playPendingIntent != null)
                    {
                        // With a cache service reference the request goes through it. Otherwise an
                        // explicit DOWNLOAD intent carries the URI, the autoplay flag and the same
                        // PendingIntent.
                        if(cacheService != null)
                            cacheService.downloadItem(audioitem.uri, false, true, playPendingIntent);
                        else
                        {
                            Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        String downloadEventName = getAnalyticsEventName();
                        String downloadActivityTitle = getActivityTitleForAnalytics();
                    } else
                    {
                        Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Queues a plain download with autoplay off. Live streams and items that are not
        // downloadable are skipped.
        case 12: // '\f'
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if(audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                    if(cacheService == null)
                    {
                        Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioitem.uri);
                        downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else
                    {
                        cacheService.requestDownload(audioitem.uri);
                    }
            }
            break;

        // Deletes the cached copy for the row's URI, through the service reference when one is
        // held and otherwise with a DELETE intent.
        case 19: // '\023'
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if(audioitem != null)
                    if(cacheService == null)
                    {
                        Intent deleteIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioitem.uri);
                        startService(deleteIntent);
                    } else
                    {
                        cacheService.deleteItem(audioitem.uri);
                    }
            }
            break;
        }
        return true;
    }

    /**
     * Builds the controls and the list, restores dialog and status state from the bundle, decides
     * on auto-play, and then obtains the playlist. If the manager is idle, an expandable playlist
     * is requested from it and a fixed one is built here. If the manager is busy, its broadcast
     * will deliver the playlist and only the refresh flags are set. Binding to playback waits for
     * onStart.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // All three receivers are registered with this LocalBroadcastManager, so they see only
        // broadcasts sent within the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.galravik.unitedkingdomradio.R.string.Radio97548_activity_title);
        // The stub is replaced by the radio_controls layout, so the play, pause and stop buttons
        // can be found only after inflate.
        ViewStub viewstub = (ViewStub)findViewById(com.galravik.unitedkingdomradio.R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(com.galravik.unitedkingdomradio.R.layout.radio_controls);
            // View.NO_ID keeps the id the inflated view has in its own layout.
            viewstub.setInflatedId(View.NO_ID);
            View view = viewstub.inflate();
            if(view == null)
                viewstub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(com.galravik.unitedkingdomradio.R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.galravik.unitedkingdomradio.R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(com.galravik.unitedkingdomradio.R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(com.galravik.unitedkingdomradio.R.id.recycler);
        // setHasFixedSize declares that content changes do not change the RecyclerView's own size,
        // which lets it skip extra layout passes.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearlayoutmanager = new LinearLayoutManager(this);
        layoutManager = linearlayoutmanager;
        recyclerView.setLayoutManager(linearlayoutmanager);
        // StationNames supplies the id later used for the station name in share text.
        if(toolbarColor == -1)
            toolbarColor = StationNames.getDefaultId(this);
        boolean restoringTrackInfo;
        if(bundle != null)
        {
            // Track info counts as being restored if the dialog was open or if a lookup was
            // pending (trackInfoItem was saved). Either case forces a playlist load with max age 0
            // below.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean openedFromNotification;
        if(intent != null)
        {
            // A recreated activity ignores the intent's AutoPlayTrack, so rotating the screen does
            // not replay the track. The default of -1 means none.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            openedFromNotification = intent.getBooleanExtra("fromNotification", false);
        } else
        {
            openedFromNotification = false;
        }
        boolean autoPlay;
        // Row 0 auto-plays only on a fresh launch that did not come from the notification.
        // Rotation (a bundle is present) or a notification tap both leave it false.
        if(bundle == null && !openedFromNotification)
            autoPlay = true;
        else
            autoPlay = false;
        autoPlayOnStart = autoPlay;
        boolean managerLoading = Radio97548_PlaylistManager.isLoading(this);
        if(!managerLoading)
        {
            // isExpandable judges from the track type and file arrays. An expandable playlist
            // comes from the manager; a fixed one is built right here.
            boolean expandable = Playlist.isExpandable(this, com.galravik.unitedkingdomradio.R.array.Radio97548_track_types, com.galravik.unitedkingdomradio.R.array.Radio97548_track_files);
            playlistExpandable = expandable;
            if(playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge;
                // Restoring track info passes a max age of 0; otherwise the larger constant is
                // used, the same value onRestart passes.
                if(showingTrackInfo || restoringTrackInfo)
                    maxAge = 0L;
                else
                    maxAge = 0x5265c00L;
                loadPlaylist(maxAge);
            } else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97548/radio_playlist_468639_504518_97548";
                int filesId = com.galravik.unitedkingdomradio.R.array.Radio97548_track_files;
                int titlesId = com.galravik.unitedkingdomradio.R.array.Radio97548_track_titles;
                int descriptionsId = com.galravik.unitedkingdomradio.R.array.Radio97548_track_descriptions;
                int typesId = com.galravik.unitedkingdomradio.R.array.Radio97548_track_types;
                // The result of addTracks is configured with repeat OFF and the stored or default
                // shuffle mode, then built and used directly.
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, filesId, titlesId, descriptionsId, typesId);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                Playlist newPlaylist = trackExpander.build();
                playlist = newPlaylist;
                refreshAdapter();
            }
        } else
        {
            // While the manager is busy, a fresh launch still works out the refresh flags; a
            // recreated one already read them from the bundle.
            if(bundle == null)
            {
                boolean expandable = needRefreshAction = Playlist.isExpandable(this, com.galravik.unitedkingdomradio.R.array.Radio97548_track_types, com.galravik.unitedkingdomradio.R.array.Radio97548_track_files);
                playlistExpandable = expandable;
            }
            // An expansion already in progress shows the spinner, which is deferred until the menu
            // exists.
            if(Radio97548_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout linearlayout = (LinearLayout)findViewById(com.galravik.unitedkingdomradio.R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad loads it again into the same
        // container.
        AdManager.loadBanner(this, linearlayout);
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            displayRotationValue = display.getRotation();
        // Passing -1 makes applyToolbarColor use the toolbar theme's text color;
        // onToolbarSwatchReady may call it again with a real color.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info view. It is inflated on each creation and kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState, and both OK and cancel clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog; cancelling it stops the lookup, and it does no
     * cleanup when no task is running.
     */
    @Override
    protected Dialog onCreateDialog(int j)
    {
        Dialog dialog;
        switch(j)
        {
        default:
            dialog = super.onCreateDialog(j);
            break;

        case 2: // '\002'
            trackInfoView = LayoutInflater.from(this).inflate(com.galravik.unitedkingdomradio.R.layout.audio_track_info, null);
            dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int k)
                {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }).create();
            break;

        case 3: // '\003'
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(com.galravik.unitedkingdomradio.R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }

            });
            dialog = progressdialog;
            break;
        }
        return dialog;
    }

    /**
     * When shareMenuVisible is set, the share item is forced into the toolbar with an icon;
     * otherwise it is removed. The refresh item is kept only when needRefreshAction is set. The
     * base overload is called last, with false as its third argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(com.galravik.unitedkingdomradio.R.menu.radio_list_options_menu, menu);
        if(shareMenuVisible)
        {
            MenuItem menuitem = menu.findItem(com.galravik.unitedkingdomradio.R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(com.galravik.unitedkingdomradio.R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(com.galravik.unitedkingdomradio.R.id.share);
        }
        if(needRefreshAction)
        {
            // Keeping a reference lets broadcasts attach or clear the spinner later.
            refreshMenuItem = menu.findItem(com.galravik.unitedkingdomradio.R.id.refresh);
            if(startProgressWhenReady)
                showRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(com.galravik.unitedkingdomradio.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout linearlayout = (LinearLayout)findViewById(com.galravik.unitedkingdomradio.R.id.contentAdLayout);
        AdManager.loadBanner(this, linearlayout);
    }

    /**
     * Cancels any track info lookup and the blink timer and drops the service reference. Unbinding
     * is left to onStop.
     */
    @Override
    public void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if(blinkTimer != null)
            blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows the no_current_track toast. Refresh saves the scroll row and
     * then expands again from resources. The two shuffle entries return false, so the base class
     * sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
        case com.galravik.unitedkingdomradio.R.id.goto_current_track:
            Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case com.galravik.unitedkingdomradio.R.id.refresh:
            saveListPosition();
            expandPlaylist();
            String eventName = getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
            handled = true;
            break;

        case com.galravik.unitedkingdomradio.R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case com.galravik.unitedkingdomradio.R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case com.galravik.unitedkingdomradio.R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        // Builds the share text in three tiers. First comes the service's now-playing text (unless
        // it equals no_track) plus the current item's shareable URI. Next comes this playlist's
        // current row through getNowPlayingText. Last comes listening_to with the station name.
        // For example, service text "Song" and a shareable URI u give listening_to("Song"), a
        // space, and u.
        case com.galravik.unitedkingdomradio.R.id.share:
            String s = "";
            if(audioService != null && audioService.hasCurrentTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.galravik.unitedkingdomradio.R.string.no_track)))
                    s = getString(com.galravik.unitedkingdomradio.R.string.listening_to, new Object[] {
                        nowPlaying
                    });
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.hasShareableUri())
                {
                    if(s.length() > 0)
                        s = s + " ";
                    s = s + currentItem.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
                s = getNowPlayingText(playlist.getCurrentItem());
            if(s.length() == 0)
                s = getString(com.galravik.unitedkingdomradio.R.string.listening_to, new Object[] {
                    StationNames.getName(this, toolbarColor)
                });
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", s);
            startActivity(shareIntent);
            handled = true;
            break;

        case com.galravik.unitedkingdomradio.R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case com.galravik.unitedkingdomradio.R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case com.galravik.unitedkingdomradio.R.id.stop:
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    /**
     * Saving the scroll row here stores it each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Dialog 2 fills the info rows; each heading, rule and text is set to GONE when its value
     * is empty. Dialog 3 starts the lookup for trackInfoItem: a stream task for live items, an
     * asset task for assets and a file task for everything else.
     */
    @Override
    protected void onPrepareDialog(int j, Dialog dialog)
    {
        super.onPrepareDialog(j, dialog);
        if(j == 2)
        {
            // trackInfoView exists only after dialog 2 has been created. While showingTrackInfo is
            // false, the view is left unchanged.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.title_text);
                if(titleText != null)
                {
                    String title;
                    // An empty title falls back to track_has_no_title, whereas every other section
                    // is hidden entirely when its value is empty.
                    if(trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        title = getString(com.galravik.unitedkingdomradio.R.string.track_has_no_title);
                    else
                        title = trackInfoTitle;
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.shoutcast_text);
                if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.description_text);
                if(trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known. It restores the offset captured in onSaveInstanceState.
                        if(scroller != null)
                            scroller.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }

                            });
                    }
                }
            }
        } else
        if(j == 3)
        {
            final AudioItem audioitem = trackInfoItem;
            if(audioitem != null)
            {
                if(audioitem.type.isLiveStream())
                {
                    String url = audioitem.uri;
                    // A stream whose last lookup failed is not queried again; the dialog opens
                    // with just the item's own title and description.
                    if(isTrackDifferent(url))
                    {
                        trackInfoItem = audioitem;
                        StreamInfoResolver streamResolver = new StreamInfoResolver(audioitem);
                        StreamInfoTask streaminfotask = new StreamInfoTask(streamResolver);
                        trackInfoTask = streaminfotask;
                        // The task reports back through StreamInfoResolver, which records failures
                        // and calls showTrackInfo.
                        streaminfotask.execute(new String[] {
                            url
                        });
                        return;
                    }
                    showTrackInfo(audioitem, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = audioitem;
                FileInfoResolver fileResolver = new FileInfoResolver(audioitem);
                if(audioitem.isAsset())
                {
                    AssetInfoTask assetinfotask = new AssetInfoTask(fileResolver);
                    trackInfoTask = assetinfotask;
                    try
                    {
                        String assetPath = audioitem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder when there is one; for
                        // example, folder f and uri a.mp3 open f/a.mp3.
                        if(folder != null && !"".equals(folder))
                            assetPath = (new StringBuilder()).append(folder).append("/").append(assetPath).toString();
                        assetinfotask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(assetPath)
                        });
                    }
                    catch(IOException ioexception)
                    {
                        // openFd failed: the lookup is abandoned, dialog 3 is removed and a long
                        // toast names the track.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    String message = getString(com.galravik.unitedkingdomradio.R.string.error_unable_to_read_track_info, new Object[] {
                                        audioitem.title
                                    });
                                    Toast.makeText(Radio97548.this, message, Toast.LENGTH_LONG).show();
                                }

                            });
                    }
                    return;
                }
                // Any other item is read by FileInfoTask from its URI, using the same resolver as
                // the asset case.
                FileInfoTask fileinfotask = new FileInfoTask(fileResolver);
                trackInfoTask = fileinfotask;
                fileinfotask.execute(new String[] {
                    audioitem.uri
                });
                return;
            }
            // With no item to look up, dialog 3 is removed and an error toast is shown.
            if(handler != null)
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        Toast.makeText(Radio97548.this, com.galravik.unitedkingdomradio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the ringtone request stored in pendingItemId when the storage permission was
     * granted, mapping codes 1, 2 and 3 to types 1, 2 and 4. An empty grantResults counts as
     * denied. The pending state is cleared for every code, including the ones passed on to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int i, String permissions[], int grantResults[])
    {
        switch(i)
        {
        default:
            super.onRequestPermissionsResult(i, permissions, grantResults);
            break;

        case 1: // '\001'
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingItemId, 1);
            break;

        case 2: // '\002'
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingItemId, 2);
            break;

        case 3: // '\003'
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingItemId, 4);
            break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * When a stopped screen comes back, the ad is refreshed and an expandable playlist is synced
     * according to the manager's status. EXPANDED starts a new expansion, SAVED starts a load with
     * the same nonzero max age as onCreate, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio97548_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if(status == PlaylistStatus.SAVED)
                loadPlaylist(0x5265c00L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Sets configChanging; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog fields, flags and status text under the keys onCreate reads.
     * GettingTrackInfo is written only while a lookup item exists.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing. Otherwise
        // the key is absent and onCreate defaults it to 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.scrollview);
            if(scrollview != null)
            {
                int i = scrollview.getScrollY();
                trackInfoScrollY = i;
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
     * Binds to AudioService with a START intent unless a bind is already done or pending. It
     * registers the three local receivers once each, since the null checks skip ones that are
     * already registered. It then refreshes the controls in case the service reference is already
     * known.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
            // The START intent carries player type 3. BIND_AUTO_CREATE creates the service if
            // needed, and onServiceConnected completes the setup.
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter intentfilter;
        if(audioReceiver == null)
        {
            intentfilter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            // A broadcast must carry only categories that the filter lists, so DEFAULT is added to
            // let intents carrying that category match.
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
        }
        if(ringtoneReceiver == null)
        {
            intentfilter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter);
        }
        if(playlistReceiver == null)
        {
            intentfilter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter);
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync task,
     * unbinds, and unregisters every receiver, mirroring onStart. Finally it hides the refresh
     * spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if(playlistExpandable)
        {
            boolean flag = Radio97548_PlaylistManager.isSaving(this);
            if(!flag)
                savePlaylist();
        }
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(serviceBound || bindPending)
        {
            // Unbinding also covers a bind that is still pending, since bindService was already
            // called with this connection.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        // updatePlaybackUi in onStart starts it again while playing.
        if(timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes them be looked up again; because trackTitleView is null,
        // the next updatePlaybackUi rewrites the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * i is a background color for the control bar and is applied unless it is -1. j goes to
     * applyToolbarColor, where -1 again means the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if(i != -1)
        {
            swatchColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(com.galravik.unitedkingdomradio.R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(swatchColor);
        }
        applyToolbarColor(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The layout must contain the music_controls stub, the recycler and the contentAdLayout
     * container that onCreate looks up; the recycler is used without a null check.
     */
    @Override
    protected void setContentView()
    {
        setContentView(com.galravik.unitedkingdomradio.R.layout.audio_main);
    }

    // Receives the result of reading a file's or asset's track info; the tags go to the dialog.
    private class FileInfoResolver implements TrackInfoCallback {
        private final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Each result gets a new TrackInfoCallbackListener built with this activity and the
            // item, and that listener handles the info.
            new TrackInfoCallbackListener(Radio97548.this, item).onTrackInfo(info);
        }

        FileInfoResolver(AudioItem audioitem)
        {
            item = audioitem;
        }
    }

    // Receives the result of querying a live stream's status page.
    private class StreamInfoResolver implements StreamInfoTask.ResolveListener {

            private final AudioItem item;

            @Override
            public final void onResolved(TrackInfo2 info) {
                // A null or empty result records the URL in lastBadHtml before the dialog is
                // shown, so the next request for the same stream skips the lookup.
                if(info == null || info == TrackInfo2.empty())
                    lastBadHtml = item.uri;
                showTrackInfo(item, info);
            }

            // A failed lookup has no result: it is handled as the null result above.
            @Override
            public final void onError(String url, int code) {
                onResolved(null);
            }

            StreamInfoResolver(AudioItem audioitem)
            {
                item = audioitem;
            }
    }

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED both work out whether the service
     * is free or already on this playlist before the field is replaced, because isSamePlaylist is
     * checked against the old instance. Then they adopt the manager's playlist with the stored
     * repeat mode (OFF when none is stored) and the current shuffle mode, sync the service and
     * redraw. SAVED is accepted and ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            action = intent.getAction();
            if("com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean serviceFree = true;
                // serviceFree is false when there is no service, or when the service holds a
                // playlist other than the old one. A service with a null playlist counts as free.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    serviceFree = false;
                SharedPreferences sharedpreferences = getPrefs();
                String storedRepeat = sharedpreferences != null ? sharedpreferences.getString("REPEAT_MODE", null) : null;
                // Enum.valueOf throws if REPEAT_MODE holds a name that is not a RepeatMode
                // constant.
                Playlist.RepeatMode repeatmode = storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist loadedPlaylist = Radio97548_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The expand request already asked the manager to save after expanding, so
                    // only this load path saves explicitly.
                    savePlaylist();
                    if(serviceFree)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // As in onServiceConnected, a service paused on this playlist stops the blink
                    // timer.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                        blinkTimer.stop();
                }
                return;
            }
            // When the manager reports nothing loaded, the playlist is expanded from resources
            // instead, which also shows the spinner.
            if("com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if("com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceFree = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    serviceFree = false;
                SharedPreferences sharedpreferences = getPrefs();
                String storedRepeat = sharedpreferences != null ? sharedpreferences.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatmode = storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist expandedPlaylist = Radio97548_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if(serviceFree)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
                return;
            }
            // Only an ERROR broadcast with status ERROR_EXPANDING has an effect, which is to hide
            // the spinner. Other statuses and a missing status are ignored, and valueOf throws on
            // an unknown status name.
            if(!"com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }

    }

    /**
     * Reconciles the cache record of each playlist row with what is on disk and, when the service
     * holds this playlist, with playback state. Completed items whose file is gone are marked
     * incomplete. DOWNLOADED items become completed if the file exists and NONE otherwise. When
     * caching is not allowed, files count as missing. The task returns whether anything changed,
     * and the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Held for the task's lifetime; onStop cancels the task.
         */
        Radio97548 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object params[])
        {
            boolean changed = false;
            if(activity.playlist == null || activity.cacheService == null)
            {
                if(activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            } else
            {
                // Both network permissions are read once per run, so a change during a run takes
                // effect on the next one.
                boolean cachingAllowed = NetworkState.isCachingAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if(activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if(samePlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int i = activity.playlist.size();
                    boolean anyChanged = false;
                    for(int j = 0; j < i; j++)
                    {
                        // Cancellation is checked once per row; a run stopped partway still
                        // reports the changes made so far.
                        if(isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(j);
                        if(item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);
                        if(activity.cacheService.isItemAvailable(uri))
                        {
                            CacheItem cacheitem = activity.cacheService.getItem(uri);
                            if(cacheitem.completed)
                            {
                                boolean fileFound = false;
                                if(cachingAllowed)
                                {
                                    boolean fileExists = activity.cacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(cacheitem.fileName))).exists();
                                    fileFound = false;
                                    if(fileExists)
                                        fileFound = true;
                                }
                                if(!fileFound)
                                {
                                    activity.cacheService.setItemCompleted(uri, false);
                                    anyChanged = true;
                                }
                            } else
                            if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileFound = false;
                                if(cachingAllowed)
                                {
                                    boolean fileExists = activity.cacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(cacheitem.fileName))).exists();
                                    fileFound = false;
                                    if(fileExists)
                                        fileFound = true;
                                }
                                if(fileFound)
                                    activity.cacheService.setItemCompleted(uri, true);
                                else
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                anyChanged = true;
                            }
                            CacheItem.CacheState cachestate = cacheitem.state;
                            // Queued rows are requested again when downloading is allowed. Rows
                            // marked PLAYING or STREAMING that are not the service's current track
                            // are set to STOPPED.
                            if(downloadAllowed && cachestate == CacheItem.CacheState.QUEUED)
                            {
                                if(item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.requestDownload(item.uri);
                            } else
                            if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                anyChanged = true;
                            }
                        }
                        // The current row's cache state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves the state
                        // unchanged.
                        if(samePlaylist && isCurrent)
                        {
                            boolean stateSet = false;
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                stateSet = true;
                            } else
                            if(activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                stateSet = true;
                            }
                            if(stateSet)
                                anyChanged = true;
                        }
                    }

                    changed = anyChanged;
                } else
                {
                    int k = activity.playlist.size();
                    boolean anyChanged = false;
                    for(int l = 0; l < k; l++)
                    {
                        if(isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(l);
                        if(item == null)
                            continue;
                        String uri = item.uri;
                        if(activity.cacheService.isItemAvailable(uri))
                        {
                            CacheItem cacheitem = activity.cacheService.getItem(uri);
                            if(cacheitem.completed)
                            {
                                boolean fileFound = false;
                                if(cachingAllowed)
                                {
                                    boolean fileExists = activity.cacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(cacheitem.fileName))).exists();
                                    fileFound = false;
                                    if(fileExists)
                                        fileFound = true;
                                }
                                if(!fileFound)
                                {
                                    activity.cacheService.setItemCompleted(uri, false);
                                    anyChanged = true;
                                }
                            } else
                            if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileFound = false;
                                if(cachingAllowed)
                                {
                                    boolean fileExists = activity.cacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(cacheitem.fileName))).exists();
                                    fileFound = false;
                                    if(fileExists)
                                        fileFound = true;
                                }
                                if(fileFound)
                                    activity.cacheService.setItemCompleted(uri, true);
                                else
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                anyChanged = true;
                            }
                        }
                    }

                    changed = anyChanged;
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task never redraws, and neither does a run that changed nothing.
            if(!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        CacheSyncTask(Radio97548 radio97548)
        {
            activity = radio97548;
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
     * Reacts to AudioService broadcasts only while the service holds this playlist. STATE_CHANGED
     * drives the buttons, blink timer, time and title and then redraws the list. POSITION_CHANGED
     * sets the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist())
                return;
            if("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the STATE extra must
                // always be present.
                switch(AudioService.PlaybackState.valueOf(state))
                {
                // Preparing shows the pause button, resets the time to 0:00 and starts the blink
                // timer.
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    if(blinkTimer != null && timeCurrentView != null)
                    {
                        blinkTimer.start();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                // Stopped clears the title unless it already reads no_track; for example, "Song"
                // becomes empty while no_track stays.
                case Stopped:
                    if(seekBar == null)
                        seekBar = (SeekBar)findViewById(com.galravik.unitedkingdomradio.R.id.seekbar);
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if(blinkTimer != null && timeCurrentView != null)
                    {
                        blinkTimer.start();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if(statusText != null && !statusText.equals(getString(com.galravik.unitedkingdomradio.R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if(blinkTimer != null && timeCurrentView != null)
                    {
                        blinkTimer.start();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused is the only state in this switch that stops the blink timer.
                case Paused:
                    updatePlayPauseButtons(false);
                    if(blinkTimer != null)
                        blinkTimer.stop();
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is held only after a Stopped broadcast has looked it up. Either way
                // the time label shows the SEEK_POSITION extra, which defaults to 0.
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else
                {
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                }
                return;
            }
            if("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                if(nowPlaying != null && nowPlaying.length() != 0)
                {
                    // A non-empty now-playing text is blanked while the service is stopped, unless
                    // the title currently reads no_track. An empty or missing text shows no_track.
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.galravik.unitedkingdomradio.R.string.no_track)))
                        nowPlaying = "";
                } else
                {
                    nowPlaying = getString(com.galravik.unitedkingdomradio.R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if(!"com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action) && "com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action);
        }
    }

}
