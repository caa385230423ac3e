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
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private boolean serviceBound;
    private boolean configChanging;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private int displayRotationValue;
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    /**
     * -1 means none; it is read from the "AutoPlayTrack" extra and used once.
     */
    private int autoPlayTrack;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means unset; onCreate fills it from AppInfo.getNameId, and it is later passed to
     * AppInfo.getName.
     */
    int toolbarColor = -1;
    private int swatchColor;
    private ServiceConnection audioConnection;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means no pending request; these carry a ringtone request across the permission prompt and
     * the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    private String statusText;
    /**
     * ARGB white at alpha 0xdf (223 of 255); applyToolbarColor replaces it.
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
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;
    private static boolean sFirstRun = true;
    /**
     * Created with the activity, so posted runnables run on the thread that created it.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * URL of the last stream whose lookup returned nothing; it survives recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    public Radio97548()
    {
        autoPlayTrack = -1;
        displayRotationValue = -1;
        audioConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                ServiceBinder servicebinder = (ServiceBinder)ibinder;
                audioService = (AudioService)servicebinder.serviceRef.get();
                serviceBound = true;
                updatePlaybackUi();
                if(audioService != null && isPlayingThisPlaylist())
                {
                    if(audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinkTimer != null)
                            blinkTimer.stop();
                    }
                }
                // An empty or missing service playlist takes ours; a matching one replaces ours,
                // so that the list and the service share one instance and its position. A
                // different playlist in the service is left untouched until the user picks a
                // track.
                if(playlist != null && audioService != null)
                {
                    Playlist playlist1 = audioService.getPlaylist();
                    if(playlist1 == null || playlist1.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else
                    if(playlist.isSamePlaylist(playlist1))
                    {
                        playlist = playlist1;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(playlistadapter != null)
                            playlistadapter.setPlaylist(playlist1);
                    }
                    // A requested track index wins over plain auto-play. Both are cleared here so
                    // that a later reconnect does not restart playback. As in refreshAdapter, they
                    // play only while the service is stopped, or is paused on another playlist.
                    boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(autoPlayTrack >= 0)
                    {
                        if(audioService.isStopped() || audioService.isPaused() && !flag)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else
                    if(autoPlayOnStart)
                    {
                        if(audioService.isStopped() || audioService.isPaused() && !flag)
                            playTrack(0);
                        autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // Only the flag is cleared; the audioService reference stays until onDestroy, so a
                // stale service can still be used meanwhile.
                serviceBound = false;
            }

        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                ServiceBinder servicebinder = (ServiceBinder)ibinder;
                cacheService = (AudioCacheService)servicebinder.serviceRef.get();
                cacheBound = true;
                // The active cache is set before the per-activity file is merged into it.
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
        // Reschedules itself every 1000 ms only while the service reports playing, so pausing or
        // stopping ends the loop without a cancel. A position of -1 means unknown and shows
        // "0:00".
        progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                if(audioService == null)
                    return;
                // The runnable is posted on the seek bar when there is one and on the time label
                // otherwise. Either one only serves as the handler.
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
            String s1 = audioitem.title;
            if(s1 == null || s1.length() <= 0)
            {
                String s4 = audioitem.uri;
                if(s4 != null && s4.length() > 0)
                    s = audioitem.uri;
            } else
            {
                s = s1;
                String s2 = audioitem.artist;
                String s3 = audioitem.album;
                String s5 = audioitem.year;
                boolean flag = s2 != null && s2.length() > 0;
                boolean flag1 = s3 != null && s3.length() > 0;
                boolean flag2 = s5 != null && s5.length() > 0;
                if(flag || flag1 || flag2)
                {
                    s = s + " (";
                    if(flag)
                    {
                        s = s + s2;
                        if(flag1)
                            s = s + ", " + s3;
                        if(flag2)
                            s = s + ", " + s5;
                    } else
                    if(flag1)
                    {
                        s = s + s3;
                        if(flag2)
                            s = s + ", " + s5;
                    } else
                    if(flag2)
                        s = s + s5;
                    s = s + ")";
                }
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
        return getString(com.galravik.unitedkingdomradio.R.string.listening_to, new Object[] {
            s
        });
    }

    /**
     * Request codes 1, 2 and 3 select ringtone, notification and alarm; they map to
     * RingtoneManager types 1, 2 and 4. The pending fields are set first because the rationale
     * dialog and the permission result both return later and read them.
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
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
            }
        } else
        {
            // Permission is already held: the ringtone is set at once, and the pending pair is
            // cleared because no callback follows.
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
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * The age is in milliseconds; callers pass 0 or 86 400 000 (24 h).
     */
    private void loadPlaylist(long l)
    {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.action.LOAD", null, this, Radio97548_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97548_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Clears the lookup state at once, then does the UI work through the handler, which belongs to
     * the thread that created the activity. Dialog 3 (progress) is removed before dialog 2 (info)
     * is shown.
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
                    // TrackInfo2.none() is compared by identity as the "nothing found" marker; the
                    // title alone is shown then.
                    if(trackinfo2 == null || trackinfo2 == TrackInfo2.empty())
                    {
                        trackInfoTitle = audioitem.title;
                        trackInfoShoutcast = "";
                    } else
                    {
                        // Stream status is built as one line each for online state,
                        // current/capacity listeners, peak, max and bitrate, joined with the
                        // platform line separator.
                        String s = System.getProperty("line.separator");
                        if(trackinfo2.getSongTitle().length() > 0)
                            trackInfoTitle = audioitem.title + s + s + trackinfo2.getSongTitle();
                        else
                            trackInfoTitle = audioitem.title;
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
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those rows for every lookup result.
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
     * Applied to both this list and the service's list, which can be separate instances, then
     * stored under PLAYLIST_MODE; commit writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String s)
    {
        Playlist playlist1 = null;
        if(playlist != null)
            playlist.shuffleMode = shufflemode;

        if(audioService != null)
            playlist1 = audioService.getPlaylist();

        if(playlist1 != null)
            playlist1.shuffleMode = shufflemode;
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
     * Stored under REPEAT_MODE in the same file as the shuffle mode.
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
        boolean flag1 = flag && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(com.galravik.unitedkingdomradio.R.id.play);
        if(playButton != null)
        {
            if(flag1)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.galravik.unitedkingdomradio.R.id.pause);
        if(pauseButton != null)
            if(flag1)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * False for a null URL and for the URL that last returned no info.
     */
    private boolean isTrackDifferent(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Opens the system screen for writing settings for this package. Its result comes back to
     * onActivityResult as request code 50, which retries requestRingtoneSetup with the saved pair.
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
     * One Toast is reused, so a new message replaces the shown one instead of queueing behind it.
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
     * -1 takes the color from the toolbar theme; if no theme is found, defaultColor keeps its
     * previous value. SRC_IN tints only the icon's shape.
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
        ImageView imageview = (ImageView)findViewById(com.galravik.unitedkingdomradio.R.id.play);
        if(imageview != null)
            imageview.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView)findViewById(com.galravik.unitedkingdomradio.R.id.pause);
        if(imageview1 != null)
            imageview1.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(com.galravik.unitedkingdomradio.R.id.track_title);
        if(textview != null)
            textview.setTextColor(defaultColor);
        TextView textview1 = (TextView)findViewById(com.galravik.unitedkingdomradio.R.id.time_current);
        if(textview1 != null)
            textview1.setTextColor(defaultColor);
        ImageView imageview2 = (ImageView)findViewById(com.galravik.unitedkingdomradio.R.id.stop);
        if(imageview2 != null)
            imageview2.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * j is a RingtoneManager type: 1, 2 or 4. The checks run in order: external storage mounted,
     * playlist present, valid index, a non-live item, and telephony for type 1. Each failure shows
     * its own long toast, and only success starts SetRingtoneService.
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
                    if(audioitem.type.isLiveStream())
                    {
                        String s = getString(com.galravik.unitedkingdomradio.R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneTypeName(j)
                        });
                        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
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
            String s1 = getString(com.galravik.unitedkingdomradio.R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(j)
            });
            Toast.makeText(this, s1, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String s)
    {
        if(timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(com.galravik.unitedkingdomradio.R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    /**
     * The playlist position moves before the item lookup, so a null item still leaves the position
     * changed. The playlist is handed to the service before the play intent so that TRACK_INDEX
     * refers to this list.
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
            // Nulling the cached view makes updatePlaybackUi fetch the title again, because it
            // only calls setTrackTitle when this view is null.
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

    private void setTrackTitle(String s)
    {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(com.galravik.unitedkingdomradio.R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Only types 1, 2 and 4 are valid; any other value, including request code 3, throws
     * IllegalArgumentException.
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
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return (new StringBuilder()).append("Radio".toLowerCase()).append("_event").toString();
    }
    /**
     * The playlist registered here is built without track arrays; the service gets the four array
     * ids instead. It saves the result to Radio97548_playlist.json and reports PLAYLIST_EXPANDED
     * or an ERROR status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97548_PlaylistManager.class);
        Playlist.PlaylistExpander expander1 = new Playlist.PlaylistExpander(this);
        expander1.path = "Radio97548/radio_playlist_468639_504518_97548";
        expander1.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander1.shuffleMode = getPlaylistMode();
        expander1.repeatMode = Playlist.RepeatMode.OFF;
        expander1.ownerClassName = getClass().getName();
        Playlist playlist1 = expander1.build();
        Radio97548_PlaylistManager.setCurrentPlaylist(playlist1);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", com.galravik.unitedkingdomradio.R.array.Radio97548_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", com.galravik.unitedkingdomradio.R.array.Radio97548_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.galravik.unitedkingdomradio.R.array.Radio97548_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.galravik.unitedkingdomradio.R.array.Radio97548_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97548_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. The saved scroll
     * position is restored after every swap.
     */
    private void refreshAdapter()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            PlaylistAdapter playlistadapter1 = new PlaylistAdapter(this, this, this, playlist, com.galravik.unitedkingdomradio.R.layout.audio_list_row_radio97548);
            recyclerView.setAdapter(playlistadapter1);
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if(playlist != null && audioService != null)
        {
            // Pending auto-play fires only while the service is preparing, or is paused on another
            // playlist; otherwise it would cut into what is already playing. The request is used
            // up either way.
            if(autoPlayTrack >= 0)
            {
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                if(!autoPlayOnStart)
                    return;
                boolean flag1 = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !flag1)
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

    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        String s = sharedpreferences != null ? sharedpreferences.getString("PLAYLIST_MODE", null) : null;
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
     * Uses the activity's own preferences, not getPrefs; listIndex defaults to 0.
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
            editor.commit();
            return;
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23, write-settings access is granted at install, so it counts as held.
     */
    private boolean canWriteSettings()
    {
        boolean flag = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flag = Settings.System.canWrite(this);
        return flag;
    }

    /**
     * A missing TelephonyManager is treated as having telephony.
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
     * "mounted" is Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * The options menu can be created after the expansion starts. When the item is missing, the
     * request is kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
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
     * Also clears any replay that is still waiting, so a later menu does not start a spinner.
     */
    private void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        startProgressWhenReady = false;
    }

    /**
     * Acts only while the service plays this playlist. The time label shows the position, or
     * "0:00" when the service is inactive or the position is -1, and the progress loop starts only
     * while playing.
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
     * The manager reads the playlist from its static current slot, so the slot is set before the
     * save is started.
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
        if(audioService == null || newPlaylist == null)
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            Playlist.checkState();
            if(!servicePlaylist.equals(playlist))
            {
                if(!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;
                // The service's position is trusted only while it still points at the service's
                // current item. Otherwise the item is searched for in the new list, first as an
                // item and then by URL. Not found gives -1, which isValidIndex rejects, so the new
                // list keeps its own position.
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
            // The player state is copied whenever the service has any playlist, even one unrelated
            // to this activity.
            newPlaylist.playbackState = audioService.getState();
        }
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
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int i)
    {
        if(i < 0)
            return;
        playTrack(i);
        String s = getAnalyticsEventName();
        String s1 = getActivityTitleForAnalytics();
    }

    /**
     * Group ids here are the action codes onContextItemSelected switches on: 6 info, 1 ringtone, 2
     * notification, 3 alarm and 4 share. An invalid index adds nothing.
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
                contextmenu.add(6, i, 0, com.galravik.unitedkingdomradio.R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(com.galravik.unitedkingdomradio.R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well, matching the check in setRingtone.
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

    @Override
    public void onActivityResult(int i, int j, Intent intent)
    {
        // The pending request is retried only if the user actually granted write-settings access,
        // and only if both pending values are still set. Otherwise it is dropped. The result is
        // always passed on to super.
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
     * Play hands this playlist to the service and starts at its position, or at 0 without a
     * playlist. Prev and next go through the service only when it plays this list; otherwise they
     * move the local position and redraw.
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
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent1 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int j = 0;
                if(playlist != null)
                    j = playlist.getCurrentIndex();
                intent1.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", j);
                intent1.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                startService(intent1);
                String s4 = getAnalyticsEventName();
                String s5 = getActivityTitleForAnalytics();
            }
        } else
        if(i == com.galravik.unitedkingdomradio.R.id.pause)
        {
            if(audioService != null)
            {
                Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent2);
            }
        } else
        if(i == com.galravik.unitedkingdomradio.R.id.stop)
        {
            if(audioService != null)
            {
                Intent intent3 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent3);
            }
        } else
        if(i == com.galravik.unitedkingdomradio.R.id.prev)
        {
            if(isPlayingThisPlaylist())
            {
                Intent intent5 = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent5);
            } else
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                if(adapter1 != null)
                    adapter1.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(i == com.galravik.unitedkingdomradio.R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                Intent intent6 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent6);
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
            if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.galravik.unitedkingdomradio.R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.galravik.unitedkingdomradio.R.string.audio_shuffle_is_off));
        } else
        if(i == com.galravik.unitedkingdomradio.R.id.indicator_repeat)
        {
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
     * The item id carries the row index and the group id carries the action; an id of -1 goes to
     * super. Handled groups return true.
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

        // Group 6 only stores the item and shows dialog 3; the lookup starts in onPrepareDialog.
        case 6: // '\006'
            if(playlist != null)
            {
                AudioItem audioitem1 = playlist.getItem(i);
                if(audioitem1 != null)
                {
                    trackInfoItem = audioitem1;
                    showDialog(3);
                }
            }
            break;

        // Write-settings access is obtained first; storage permission follows in
        // requestRingtoneSetup.
        case 1: // '\001'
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

        // Pause (16) and stop (17) reach the service only when it plays this list and the row is
        // playable.
        case 16: // '\020'
            if(audioService != null && playlist != null)
            {
                boolean flag2 = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean flag3 = false;
                if(flag2)
                {
                    boolean flag4 = playlist.isCurrentIndex(i);
                    flag3 = false;
                    if(flag4)
                        flag3 = true;
                }
                if(flag3)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent5 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent5);
                }
            }
            break;

        case 17: // '\021'
            if(audioService != null && playlist != null)
            {
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean flag1 = false;
                if(flag)
                {
                    boolean flag5 = playlist.isCurrentIndex(i);
                    flag1 = false;
                    if(flag5)
                        flag1 = true;
                }
                if(flag1)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent4 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent4);
                }
            }
            break;

        case 18: // '\022'
            if(audioService != null && playlist != null)
            {
                boolean flag6 = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean flag7 = false;
                if(flag6)
                {
                    boolean flag10 = playlist.isCurrentIndex(i);
                    flag7 = false;
                    if(flag10)
                        flag7 = true;
                }
                boolean flag8;
                if(flag7)
                {
                    // Reset (18) rewinds the service only when it is on this row, and always
                    // zeroes the cached progress if the cache service is bound. The list is
                    // redrawn only if something changed.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    if(cacheService != null)
                        cacheService.setItemProgress(playlist.getUri(i), 0);
                    flag8 = true;
                } else
                if(cacheService != null)
                {
                    cacheService.setItemProgress(playlist.getUri(i), 0);
                    flag8 = true;
                } else
                {
                    flag8 = false;
                }
                if(flag8)
                {
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if(adapter2 != null)
                        adapter2.notifyDataSetChanged();
                }
            }
            break;

        case 15: // '\017'
        case 14: // '\016'
            playTrack(i);
            String s1 = getAnalyticsEventName();
            String s2 = getActivityTitleForAnalytics();
            break;

        case 13: // '\r'
            if(playlist != null && cacheService != null)
            {
                AudioItem audioitem3 = playlist.getItem(i);
                if(audioitem3 != null)
                    cacheService.cancelDownload(audioitem3.uri);
            }
            break;

        case 11: // '\013'
            if(playlist != null)
            {
                AudioItem audioitem4 = playlist.getItem(i);
                if(audioitem4 != null && audioitem4.isDownloadable() && !audioitem4.type.isLiveStream())
                {
                    // Each PendingIntent gets its own request code from IdGenerator, because equal
                    // intents with equal codes would be merged into one PendingIntent. The play
                    // intent fires after the download; the load intent lets the service reload
                    // this playlist.
                    int j1 = IdGenerator.next();
                    Playlist playlist1 = playlist;
                    String s3 = audioitem4.title;
                    Intent intent6 = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
                    intent6.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", i);
                    intent6.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                    if(playlist1 != null)
                        intent6.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", playlist1.id);
                    intent6.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97548_PlaylistManager.getActionPrefix());
                    if(s3 != null && !s3.isEmpty())
                        intent6.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", s3);
                    Intent intent7 = Radio97548_PlaylistManager.createLoadIntent(this, "Radio97548_playlist.json");
                    PendingIntent pendingintent1 = PendingIntent.getService(this, IdGenerator.next(), intent7, PendingIntent.FLAG_IMMUTABLE);
                    intent6.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", pendingintent1);
                    PendingIntent pendingintent2 = PendingIntent.getService(this, j1, intent6, PendingIntent.FLAG_IMMUTABLE);
                    if(pendingintent2 != null)
                    {
                        // With the cache service bound, it is called directly; otherwise the same
                        // download goes through an intent carrying the AUTOPLAY extras.
                        if(cacheService != null)
                            cacheService.downloadItem(audioitem4.uri, false, true, pendingintent2);
                        else
                        {
                            Intent intent8 = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent8.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioitem4.uri);
                            intent8.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                            intent8.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", pendingintent2);
                            startService(intent8);
                        }
                        String s4 = getAnalyticsEventName();
                        String s5 = getActivityTitleForAnalytics();
                    } else
                    {
                        Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case 12: // '\f'
            if(playlist != null)
            {
                AudioItem audioitem2 = playlist.getItem(i);
                // Download only (12), and only for downloadable non-live items.
                if(audioitem2 != null && audioitem2.isDownloadable() && !audioitem2.type.isLiveStream())
                    if(cacheService == null)
                    {
                        Intent intent1 = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent1.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioitem2.uri);
                        intent1.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                        startService(intent1);
                    } else
                    {
                        cacheService.requestDownload(audioitem2.uri);
                    }
            }
            break;

        case 19: // '\023'
            if(playlist != null)
            {
                AudioItem audioitem5 = playlist.getItem(i);
                if(audioitem5 != null)
                    if(cacheService == null)
                    {
                        Intent intent3 = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent3.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioitem5.uri);
                        startService(intent3);
                    } else
                    {
                        cacheService.deleteItem(audioitem5.uri);
                    }
            }
            break;
        }
        return true;
    }

    /**
     * The controls stub is inflated before the buttons are looked up, and the recycler is set up
     * before refreshAdapter can run. The bundle is read before the playlist branch, because its
     * flags choose the load age.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.galravik.unitedkingdomradio.R.string.Radio97548_activity_title);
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
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearlayoutmanager = new LinearLayoutManager(this);
        layoutManager = linearlayoutmanager;
        recyclerView.setLayoutManager(linearlayoutmanager);
        if(toolbarColor == -1)
            toolbarColor = StationNames.getDefaultId(this);
        boolean flag1;
        if(bundle != null)
        {
            flag1 = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag1;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A lookup in progress at recreation counts like an open info dialog for choosing the
            // load age.
            if(trackInfoItem != null)
                flag1 = true;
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
            flag1 = false;
        }
        Intent intent = getIntent();
        boolean flag;
        if(intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            flag = intent.getBooleanExtra("fromNotification", false);
        } else
        {
            flag = false;
        }
        boolean flag6;
        // Auto-play only on a fresh launch; restoring from a bundle or opening from the
        // notification does not start playback.
        if(bundle == null && !flag)
            flag6 = true;
        else
            flag6 = false;
        autoPlayOnStart = flag6;
        // When the manager is already loading, no second load starts; its broadcast will deliver
        // the playlist.
        boolean flag7 = Radio97548_PlaylistManager.isLoading(this);
        if(!flag7)
        {
            boolean flag8 = Playlist.isExpandable(this, com.galravik.unitedkingdomradio.R.array.Radio97548_track_types, com.galravik.unitedkingdomradio.R.array.Radio97548_track_files);
            playlistExpandable = flag8;
            if(playlistExpandable)
            {
                needRefreshAction = true;
                long l3;
                // 0x5265c00 ms is 86 400 000 ms, or 24 hours. When an info dialog is open or
                // pending, the age passed is 0 instead.
                if(showingTrackInfo || flag1)
                    l3 = 0L;
                else
                    l3 = 0x5265c00L;
                loadPlaylist(l3);
            } else
            {
                // Non-expandable playlists are built right here from the four resource arrays, and
                // expandPlaylist passes the same arrays.
                Playlist.PlaylistExpander expander1 = new Playlist.PlaylistExpander(this);
                expander1.path = "Radio97548/radio_playlist_468639_504518_97548";
                int j4 = com.galravik.unitedkingdomradio.R.array.Radio97548_track_files;
                int k4 = com.galravik.unitedkingdomradio.R.array.Radio97548_track_titles;
                int l4 = com.galravik.unitedkingdomradio.R.array.Radio97548_track_descriptions;
                int i5 = com.galravik.unitedkingdomradio.R.array.Radio97548_track_types;
                Playlist.PlaylistExpander expander2 = expander1.addTracks(this, j4, k4, l4, i5);
                expander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander2.shuffleMode = getPlaylistMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.ownerClassName = getClass().getName();
                Playlist playlist1 = expander2.build();
                playlist = playlist1;
                refreshAdapter();
            }
        } else
        {
            if(bundle == null)
            {
                boolean flag10 = needRefreshAction = Playlist.isExpandable(this, com.galravik.unitedkingdomradio.R.array.Radio97548_track_types, com.galravik.unitedkingdomradio.R.array.Radio97548_track_files);
                playlistExpandable = flag10;
            }
            if(Radio97548_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout linearlayout = (LinearLayout)findViewById(com.galravik.unitedkingdomradio.R.id.contentAdLayout);
        AdManager.loadBanner(this, linearlayout);
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            displayRotationValue = display.getRotation();
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the "getting track info" progress. Closing
     * either way clears showingTrackInfo so the dialog is not restored.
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
                    // Cancelling the progress dialog cancels the running lookup so that its
                    // resolver is not reached.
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
     * 2 is SHOW_AS_ACTION_ALWAYS. The refresh item is kept only when a refresh action is needed,
     * and a spinner requested earlier is started now that the item exists.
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
     * Cancels a running lookup and drops the service reference; the binding itself is released in
     * onStop.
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
     * Refresh saves the scroll position first, because refreshAdapter restores it when the
     * expanded list arrives. The shuffle items return false so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean flag1;
        switch(menuitem.getItemId())
        {
        case com.galravik.unitedkingdomradio.R.id.goto_current_track:
            Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.no_current_track, Toast.LENGTH_LONG).show();
            flag1 = true;
            break;

        case com.galravik.unitedkingdomradio.R.id.refresh:
            saveListPosition();
            expandPlaylist();
            String s1 = getAnalyticsEventName();
            String s2 = getActivityTitleForAnalytics();
            flag1 = true;
            break;

        case com.galravik.unitedkingdomradio.R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                flag1 = true;
            } else
            {
                flag1 = false;
            }
            break;

        case com.galravik.unitedkingdomradio.R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                flag1 = true;
            } else
            {
                flag1 = false;
            }
            break;

        case com.galravik.unitedkingdomradio.R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                flag1 = true;
            } else
            {
                flag1 = false;
            }
            break;

        case com.galravik.unitedkingdomradio.R.id.share:
            String s = "";
            // The share text comes from the service while it is active, otherwise from the
            // playlist's current item, and falls back to the app name. A stream adds its URL.
            if(audioService != null && audioService.hasCurrentTrack())
            {
                String s4 = audioService.getNowPlayingText();
                if(s4 != null && s4.length() > 0 && !s4.equals(getString(com.galravik.unitedkingdomradio.R.string.no_track)))
                    s = getString(com.galravik.unitedkingdomradio.R.string.listening_to, new Object[] {
                        s4
                    });
                AudioItem audioitem2 = audioService.getCurrentItem();
                if(audioitem2 != null && audioitem2.hasShareableUri())
                {
                    if(s.length() > 0)
                        s = s + " ";
                    s = s + audioitem2.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
                s = getNowPlayingText(playlist.getCurrentItem());
            if(s.length() == 0)
                s = getString(com.galravik.unitedkingdomradio.R.string.listening_to, new Object[] {
                    StationNames.getName(this, toolbarColor)
                });
            Intent intent1 = new Intent("android.intent.action.SEND");
            intent1.setType("text/plain");
            intent1.putExtra("android.intent.extra.TEXT", s);
            startActivity(intent1);
            flag1 = true;
            break;

        case com.galravik.unitedkingdomradio.R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            flag1 = false;
            break;

        case com.galravik.unitedkingdomradio.R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            flag1 = false;
            break;

        case com.galravik.unitedkingdomradio.R.id.stop:
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            flag1 = true;
            break;

        default:
            flag1 = false;
            break;
        }
        return flag1 || super.onOptionsItemSelected(menuitem);
    }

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
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView textview = (TextView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.title_text);
                if(textview != null)
                {
                    String s2;
                    if(trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        s2 = getString(com.galravik.unitedkingdomradio.R.string.track_has_no_title);
                    else
                        s2 = trackInfoTitle;
                    textview.setText(s2);
                }
                View view = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.artist_heading);
                View view1 = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.artist_line);
                TextView textview1 = (TextView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(view != null)
                        view.setVisibility(View.VISIBLE);
                    if(view1 != null)
                        view1.setVisibility(View.VISIBLE);
                    if(textview1 != null)
                    {
                        textview1.setText(trackInfoArtist);
                        textview1.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view != null)
                        view.setVisibility(View.GONE);
                    if(view1 != null)
                        view1.setVisibility(View.GONE);
                    if(textview1 != null)
                        textview1.setVisibility(View.GONE);
                }
                View view2 = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.album_heading);
                View view3 = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.album_line);
                TextView textview2 = (TextView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if(view3 != null)
                        view3.setVisibility(View.VISIBLE);
                    if(textview2 != null)
                    {
                        textview2.setText(trackInfoAlbum);
                        textview2.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view2 != null)
                        view2.setVisibility(View.GONE);
                    if(view3 != null)
                        view3.setVisibility(View.GONE);
                    if(textview2 != null)
                        textview2.setVisibility(View.GONE);
                }
                View view4 = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.year_heading);
                View view5 = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.year_line);
                TextView textview3 = (TextView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(view4 != null)
                        view4.setVisibility(View.VISIBLE);
                    if(view5 != null)
                        view5.setVisibility(View.VISIBLE);
                    if(textview3 != null)
                    {
                        textview3.setText(trackInfoYear);
                        textview3.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view4 != null)
                        view4.setVisibility(View.GONE);
                    if(view5 != null)
                        view5.setVisibility(View.GONE);
                    if(textview3 != null)
                        textview3.setVisibility(View.GONE);
                }
                View view6 = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.shoutcast_heading);
                View view7 = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.shoutcast_line);
                TextView textview4 = (TextView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.shoutcast_text);
                if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if(view6 != null)
                        view6.setVisibility(View.GONE);
                    if(view7 != null)
                        view7.setVisibility(View.GONE);
                    if(textview4 != null)
                        textview4.setVisibility(View.GONE);
                } else
                {
                    if(view6 != null)
                        view6.setVisibility(View.VISIBLE);
                    if(view7 != null)
                        view7.setVisibility(View.VISIBLE);
                    if(textview4 != null)
                    {
                        textview4.setText(trackInfoShoutcast);
                        textview4.setVisibility(View.VISIBLE);
                    }
                }
                View view8 = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.description_heading);
                View view9 = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.description_line);
                TextView textview5 = (TextView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.description_text);
                if(trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if(view8 != null)
                        view8.setVisibility(View.GONE);
                    if(view9 != null)
                        view9.setVisibility(View.GONE);
                    if(textview5 != null)
                        textview5.setVisibility(View.GONE);
                } else
                {
                    if(view8 != null)
                        view8.setVisibility(View.VISIBLE);
                    if(view9 != null)
                        view9.setVisibility(View.VISIBLE);
                    if(textview5 != null)
                    {
                        textview5.setText(trackInfoDescription);
                        textview5.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.scrollview);
                        // Scrolling is posted so that it runs after the new text is laid out;
                        // trackInfoScrollY is restored after rotation.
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
                    String s3 = audioitem.uri;
                    // A URL that last returned no info, as recorded in lastBadHtml, is not queried
                    // again; it shows just the title.
                    if(isTrackDifferent(s3))
                    {
                        trackInfoItem = audioitem;
                        TrackInfo7Resolver trackinfo7resolver = new TrackInfo7Resolver(audioitem);
                        StreamInfoTask streaminfotask = new StreamInfoTask(trackinfo7resolver);
                        trackInfoTask = streaminfotask;
                        streaminfotask.execute(new String[] {
                            s3
                        });
                        return;
                    }
                    showTrackInfo(audioitem, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = audioitem;
                TrackInfo8Resolver trackinfo8resolver = new TrackInfo8Resolver(audioitem);
                if(audioitem.isAsset())
                {
                    AssetInfoTask assetinfotask = new AssetInfoTask(trackinfo8resolver);
                    trackInfoTask = assetinfotask;
                    try
                    {
                        String s = audioitem.uri;
                        String s1 = playlist != null ? playlist.folder : null;
                        // A non-empty audio folder prefixes the asset path, so folder "music" and
                        // URL "a.mp3" open "music/a.mp3".
                        if(s1 != null && !"".equals(s1))
                            s = (new StringBuilder()).append(s1).append("/").append(s).toString();
                        assetinfotask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(s)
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
                                    String s4 = getString(com.galravik.unitedkingdomradio.R.string.error_unable_to_read_track_info, new Object[] {
                                        audioitem.title
                                    });
                                    Toast.makeText(Radio97548.this, s4, Toast.LENGTH_LONG).show();
                                }

                            });
                    }
                    return;
                }
                FileInfoTask fileinfotask = new FileInfoTask(trackinfo8resolver);
                trackInfoTask = fileinfotask;
                fileinfotask.execute(new String[] {
                    audioitem.uri
                });
                return;
            }
            // No item to look up, for example after recreation without a saved item: the progress
            // dialog is removed and an error shown.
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
     * Codes 1 to 3 come from requestRingtoneSetup. An empty grant array, seen when the request is
     * interrupted, counts as denied. The pending pair is cleared for every code, including ones
     * handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[])
    {
        switch(i)
        {
        default:
            super.onRequestPermissionsResult(i, as, ai);
            break;

        case 1: // '\001'
            if(ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingItemId, 1);
            break;

        case 2: // '\002'
            if(ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingItemId, 2);
            break;

        case 3: // '\003'
            if(ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingItemId, 4);
            break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Coming back to the activity: an expanded but unsaved playlist is expanded again, and a saved
     * one is reloaded with a 24 hour maximum age.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the ones read in onCreate, including "LastBad7Html" and "GettingTrackInfo".
     * The scroll offset is read from the live view only while the info dialog shows; otherwise the
     * last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
     * Binds once: bindPending blocks a repeat before onServiceConnected runs. The receivers use
     * LocalBroadcastManager, so only broadcasts from this process arrive, and each is paired with
     * an unregister in onStop.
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
     * Saves an expandable playlist unless a save is already running, then cancels the cache sync.
     * It releases the binding and receivers started in onStart, and drops cached views so the next
     * start reads the title again.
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
            // bindPending is cleared together with the binding so that onStart binds afresh.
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        // -1 means no swatch, so the controls background stays as it is.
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

    @Override
    protected void setContentView()
    {
        setContentView(com.galravik.unitedkingdomradio.R.layout.audio_main);
    }

    // Receives the result of reading a file's or asset's track info; the tags go to the dialog.
    private class TrackInfo8Resolver implements TrackInfoCallback {
        private final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo info) {
            new TrackInfoCallbackListener(Radio97548.this, item).onTrackInfo(info);
        }

        TrackInfo8Resolver(AudioItem audioitem)
        {
            item = audioitem;
        }
    }

    // Receives the result of querying a live stream's status page.
    private class TrackInfo7Resolver implements StreamInfoTask.ResolveListener {

            private final AudioItem item;

            @Override
            public final void onResolved(TrackInfo2 info) {
                if(info == null || info == TrackInfo2.empty())
                    lastBadHtml = item.uri;
                showTrackInfo(item, info);
            }

            // A failed lookup has no result: it is handled as the null result above.
            @Override
            public final void onError(String url, int code) {
                onResolved(null);
            }

            TrackInfo7Resolver(AudioItem audioitem)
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
            String s;
            s = intent.getAction();
            if("com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
            {
                boolean flag = true;
                // The flag stays true when no playlist is loaded in the service yet (a null
                // playlist counts as free). It is false when the service is missing or is playing
                // some other playlist, and then the service is left alone.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    flag = false;
                SharedPreferences sharedpreferences = getPrefs();
                String s2 = sharedpreferences != null ? sharedpreferences.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatmode1 = s2 != null ? Playlist.RepeatMode.valueOf(s2) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode1 = getPlaylistMode();
                Playlist playlist2 = Radio97548_PlaylistManager.getCurrentPlaylist();
                if(playlist2 != null)
                {
                    playlist = playlist2;
                    playlist.repeatMode = repeatmode1;
                    playlist.shuffleMode = shufflemode1;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Only the LOADED path saves again here; EXPANDED relies on
                    // SAVE_AFTER_EXPANDING set in expandPlaylist.
                    savePlaylist();
                    if(flag)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                        blinkTimer.stop();
                }
                return;
            }
            if("com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
            {
                // No saved copy could be loaded, so the playlist is rebuilt from the resource
                // arrays; PLAYLIST_EXPANDED follows.
                expandPlaylist();
                return;
            }
            if("com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
            {
                boolean flag2 = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    flag2 = false;
                SharedPreferences sharedpreferences = getPrefs();
                String s2 = sharedpreferences != null ? sharedpreferences.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatmode = s2 != null ? Playlist.RepeatMode.valueOf(s2) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist playlist1 = Radio97548_PlaylistManager.getCurrentPlaylist();
                if(playlist1 != null)
                {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if(flag2)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
                return;
            }
            if(!"com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s) && "com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.broadcast.ERROR".equals(s))
            {
                String s1 = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if(s1 != null)
                {
                    // valueOf throws IllegalArgumentException for a status name the enum lacks.
                    // Only ERROR_EXPANDING has any effect, which is to clear the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(s1);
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
     * Reconciles cache entries with files on disk and with what the service is playing. It returns
     * true only if some entry changed, so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask
    {

        Radio97548 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            boolean flag = false;
            if(activity.playlist == null || activity.cacheService == null)
            {
                if(activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            } else
            {
                // File existence is checked only when NetworkState.isWifiAllowed() is true;
                // otherwise every entry counts as having no file.
                boolean flag1 = NetworkState.isCachingAllowed();
                boolean flag2 = NetworkState.isDownloadAllowed();
                if(activity.audioService != null)
                {
                    boolean flag3 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioitem;
                    if(flag3)
                        audioitem = activity.audioService.getCurrentItem();
                    else
                        audioitem = AudioItem.empty();
                    int i = activity.playlist.size();
                    boolean flag4 = false;
                    for(int j = 0; j < i; j++)
                    {
                        if(isCancelled())
                            break;
                        AudioItem audioitem1 = activity.playlist.getItem(j);
                        if(audioitem1 == null)
                            continue;
                        String s = audioitem1.uri;
                        boolean flag5 = audioitem1.isSameTrack(audioitem);
                        if(activity.cacheService.isItemAvailable(s))
                        {
                            CacheItem cacheitem1 = activity.cacheService.getItem(s);
                            // Offline entries without a file are marked not completed. Downloaded
                            // entries are marked completed or reset to NONE according to the file
                            // check.
                            if(cacheitem1.completed)
                            {
                                boolean flag6 = false;
                                if(flag1)
                                {
                                    boolean flag7 = activity.cacheService != null && cacheitem1.fileName != null && cacheitem1.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(cacheitem1.fileName))).exists();
                                    flag6 = false;
                                    if(flag7)
                                        flag6 = true;
                                }
                                if(!flag6)
                                {
                                    activity.cacheService.setItemCompleted(s, false);
                                    flag4 = true;
                                }
                            } else
                            if(cacheitem1.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean flag8 = false;
                                if(flag1)
                                {
                                    boolean flag9 = activity.cacheService != null && cacheitem1.fileName != null && cacheitem1.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(cacheitem1.fileName))).exists();
                                    flag8 = false;
                                    if(flag9)
                                        flag8 = true;
                                }
                                if(flag8)
                                    activity.cacheService.setItemCompleted(s, true);
                                else
                                    activity.cacheService.setItemState(s, CacheItem.CacheState.NONE);
                                flag4 = true;
                            }
                            CacheItem.CacheState cachestate = cacheitem1.state;
                            // With caching enabled, queued entries are requested again, but only
                            // downloadable non-live ones. PLAYING or STREAMING marks on anything
                            // but the service's current item become STOPPED.
                            if(flag2 && cachestate == CacheItem.CacheState.QUEUED)
                            {
                                if(audioitem1.isDownloadable() && !audioitem1.type.isLiveStream())
                                    activity.cacheService.requestDownload(audioitem1.uri);
                            } else
                            if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!flag3 || !flag5))
                            {
                                activity.cacheService.setItemState(s, CacheItem.CacheState.STOPPED);
                                flag4 = true;
                            }
                        }
                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // live service state.
                        if(flag3 && flag5)
                        {
                            boolean flag10 = false;
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                    activity.cacheService.setItemState(s, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemState(s, CacheItem.CacheState.PLAYING);
                                flag10 = true;
                            } else
                            if(activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemState(s, CacheItem.CacheState.PAUSED);
                                flag10 = true;
                            }
                            if(flag10)
                                flag4 = true;
                        }
                    }

                    flag = flag4;
                } else
                {
                    int k = activity.playlist.size();
                    boolean flag11 = false;
                    for(int l = 0; l < k; l++)
                    {
                        if(isCancelled())
                            break;
                        AudioItem audioitem2 = activity.playlist.getItem(l);
                        if(audioitem2 == null)
                            continue;
                        String s1 = audioitem2.uri;
                        if(activity.cacheService.isItemAvailable(s1))
                        {
                            CacheItem cacheitem = activity.cacheService.getItem(s1);
                            if(cacheitem.completed)
                            {
                                boolean flag12 = false;
                                if(flag1)
                                {
                                    boolean flag13 = activity.cacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(cacheitem.fileName))).exists();
                                    flag12 = false;
                                    if(flag13)
                                        flag12 = true;
                                }
                                if(!flag12)
                                {
                                    activity.cacheService.setItemCompleted(s1, false);
                                    flag11 = true;
                                }
                            } else
                            if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean flag14 = false;
                                if(flag1)
                                {
                                    boolean flag15 = activity.cacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(cacheitem.fileName))).exists();
                                    flag14 = false;
                                    if(flag15)
                                        flag14 = true;
                                }
                                if(flag14)
                                    activity.cacheService.setItemCompleted(s1, true);
                                else
                                    activity.cacheService.setItemState(s1, CacheItem.CacheState.NONE);
                                flag11 = true;
                            }
                        }
                    }

                    flag = flag11;
                }
            }
            return Boolean.valueOf(flag);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean boolean1 = (Boolean)obj;
            // AsyncTask skips onPostExecute after a cancel; the isCancelled check also covers a
            // cancel that arrives late.
            if(!isCancelled() && boolean1.booleanValue() && activity.recyclerView != null)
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
     * Ignores every broadcast while the service plays another playlist, so this screen never shows
     * another list's state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if(!isPlayingThisPlaylist())
                return;
            if("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(s))
            {
                String s1 = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(s1))
                {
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
                // Stopped resets progress and blanks the title, except when the title is already
                // the no_track text.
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
                // Paused stops the blink timer; Preparing, Stopped and Playing restart it and make
                // the time visible first.
                case Paused:
                    updatePlayPauseButtons(false);
                    if(blinkTimer != null)
                        blinkTimer.stop();
                    break;
                default:
                    break;
                }
                // Every state change redraws the list so the row markers follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(s))
            {
                if(seekBar != null)
                {
                    int k1 = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(k1);
                    setTimeText(TimeFormatter.format(k1));
                } else
                {
                    int j1 = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    String s3 = TimeFormatter.format(j1);
                    setTimeText(s3);
                }
                return;
            }
            if("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
                String s5 = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, incoming text is
                // blanked unless the title currently reads no_track, matching the Stopped case
                // above.
                if(s5 != null && s5.length() != 0)
                {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.galravik.unitedkingdomradio.R.string.no_track)))
                        s5 = "";
                } else
                {
                    s5 = getString(com.galravik.unitedkingdomradio.R.string.no_track);
                }
                setTrackTitle(s5);
                return;
            }
            if(!"com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(s) && "com.galravik.unitedkingdomradio.broadcast.ERROR".equals(s))
            {
                String s7 = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if(s7 != null)
                    setTrackTitle(s7);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if(!"com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(s))
                "com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(s);
        }
    }

}
