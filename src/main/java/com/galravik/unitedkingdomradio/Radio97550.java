/*
 * Shows one station's playlist in a list with play, pause and stop controls, and drives playback
 * by sending action intents to AudioService while bound to it for status queries. The playlist
 * comes from one of two paths. If the resource arrays do not make it expandable, it is built at
 * once from them. If they do, Radio97550_PlaylistManager loads or expands it, hands the result
 * over through its static current-playlist slot, and announces it by local broadcast. Receivers
 * registered in onStart and removed in onStop react to service state, position and now-playing
 * changes only while the service holds this activity's playlist. The playlist and audioService
 * fields are kept in step on connect and on each load, and pending permission, auto-play and
 * track-info state lives in fields that dialogs, permission results and saved instance state read
 * back.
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

/**
 * Registers itself as click listener for the control buttons and, through the adapter, receives
 * row taps and context-menu creation; in that menu the group id names the action and the item id
 * carries the row position.
 */
public class Radio97550 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Static, so one checker serves every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * True only for a fresh launch not opened from a notification; refreshPlaylistView or
     * onServiceConnected clears it once acted on, so plain auto-play is tried at most once per
     * launch.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when the binding connects and cleared in onDestroy; nearly every use checks it for null
     * because commands can arrive before the connection exists.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters and nulls it, so registrations stay
     * paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means no station chosen yet; onCreate then takes StationNames' default id, and both share
     * actions use it for their fallback text.
     */
    int sourceId = -1;

    /**
     * The activity's copy of the playlist; it can be swapped for the service's own object when
     * both hold the same playlist, or for the manager's loaded or expanded playlist.
     */
    private Playlist playlist;
    private CacheHandle cacheHelper;
    /**
     * Row to play once the service is bound, read from the AutoPlayTrack extra on a fresh launch;
     * -1 means none, and when set it takes priority over shouldAutoPlay.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Last text given to setTrackTitle, kept even if the title view is missing so it survives
     * recreation through the saved state.
     */
    private String statusText;
    private int swatchColor;

    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold what the track-info dialog shows; showTrackInfo or the tag
     * callback fill them, onPrepareDialog reads them, and onSaveInstanceState keeps them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null while the progress dialog is up, and saved so
     * a recreated activity can restart the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup failed; isNewBadHtml reports that uri as not new,
     * so asking again shows empty details without another network attempt. Volatile because the
     * stream callbacks write it.
     */
    volatile String lastBadHtml;
    protected RecyclerView playlistView;
    /**
     * -1 when nothing is pending; otherwise 1, 2 or 3 for ringtone, notification or alarm, the
     * same values as the context-menu group ids, and also used as permission request codes.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist row the pending sound request applies to, or -1.
     */
    private int pendingItemIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private Toast toast = null;
    /**
     * Icon tint and text colour for the controls; applyToolbarTheme replaces both colours.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeAccentColor = 0xDFFFFFFF;
    /**
     * audioServiceBound turns true in onServiceConnected; bindingPending marks a bindService call
     * still in flight so onStart does not bind twice, and onStop unbinds when either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean bindingPending = false;
    /**
     * These flags decide which entries the row context menu offers and which selections act; the
     * three sound flags start false and sharing starts allowed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share action is forced onto the toolbar; when false onCreateOptionsMenu
     * removes it.
     */
    private boolean showShareAction = true;

    protected LinearLayoutManager layoutManager;

    /**
     * Current phase of the blink, flipped on each tick of blinkHandler.
     */
    private boolean blinkState = false;

    // Toggles the current time text so that it blinks while paused.
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks are ignored until the time view has been found.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Created with the activity, so posted work runs on the thread that built it; showTrackInfo
     * and onPrepareDialog route dialog changes through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation read once in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * For example, title "Song" with artist "A" and genre "Rock" gives "Song (A, Rock)". The
     * parentheses appear only when some detail exists. Items that show their url get a space and
     * the url after it. With no title, the url alone is used. A non-empty result is wrapped in the
     * listening_to text; a null item, or one with neither title nor url, gives an empty string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                // The third detail is read from item.year.
                String genre = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                // The opening parenthesis is added once, before whichever details follow, and
                // closed below under the same test.
                if (hasArtist || hasAlbum || hasGenre)
                    title += " (";
                // Details are joined with comma and space in artist, album, year order; for
                // example album "B" and year "1999" with no artist give "Song (B, 1999)".
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title = title + ", " + album;
                    }
                    if (hasGenre) {
                        title += (", " + genre);
                    }
                }
                else if (hasAlbum) {
                    title += album;
                    if (hasGenre) {
                        title += (", " + genre);
                    }
                }
                else if (hasGenre) {
                    title += genre;
                }
                if (hasArtist || hasAlbum || hasGenre)
                    title += ")";
                if (item.hasShareableUri()) {
                    // The title is non-empty in this branch, so the ternary takes its first arm
                    // and exactly one space separates title and uri.
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    description = title;
                }
            }
            else {
                // Without a title the uri is used whether or not it is shareable.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    description = item.uri;
            }
        }
        // Only a non-empty description is wrapped, so callers can test for an empty result and
        // supply their own fallback.
        if (description.length() > 0)
            description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Sets the chosen row as ringtone (1), notification sound (2) or alarm (3) once storage write
     * permission is held; without it, it records the request and asks, and the rationale dialog or
     * onRequestPermissionsResult finishes or drops it. For example type 2 at row 5 with permission
     * already granted calls setRingtoneFromItem(5, TYPE_NOTIFICATION).
     */
    private void setAsSound(final int type, int position) {
        // Stored first so the dialog listeners and the permission result can read back what was
        // asked.
        pendingPermissionRequest = type;
        pendingItemIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, the request is made only after the user presses
            // OK in the explanatory dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener, so which tells OK from Cancel;
                        // anything other than OK drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored type, letting
                                // onRequestPermissionsResult map it back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio97550.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    okListener, cancelListener);
                // Returns with the pending fields still set; the dialog or the permission result
                // clears them.
                return;
            }
            // No rationale needed: the permission is requested directly, with the type as request
            // code.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Reached only with permission held; values other than 1 to 3 do nothing.
        switch (type) {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a direct run, since no permission result will follow.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than the
     * given age; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
     * PlaylistManagerReceiver. Callers pass 0 to force a reload or 24*60*60*1000 = 86,400,000 ms
     * for one day.
     */
    private void startPlaylistLoad(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97550.PlaylistManager.action.LOAD",
            null, this, Radio97550_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
            "Radio97550_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Called from the stream lookup callbacks with the result; it clears the lookup state at once
     * and posts the dialog swap to uiHandler so the dialog calls run on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Clearing these first means the progress dialog's cancel listener and onSaveInstanceState
        // no longer see a lookup in progress.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        Handler handler = uiHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    String newInfoBlock;
                    // With no result the dialog shows the item title alone and no status block.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        newInfoBlock = "";
                        trackInfoTitle = item.title;
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        String information;
                        // A song title is appended after a blank line; for example item "Station"
                        // and song "Tune" give "Station", an empty line, then "Tune".
                        if (trackInfo.getSongTitle().length() > 0) {
                            information = item.title + lineSeparator + lineSeparator +
                                trackInfo.getSongTitle();
                        }
                        else {
                            information = item.title;
                        }
                        trackInfoTitle = information;
                        // The status block has five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each ended by
                        // the platform line separator.
                        information = getString(
                            trackInfo.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator;
                        information += getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners,
                            trackInfo.uniqueListeners);
                        information += lineSeparator;
                        information += getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners);
                        information += lineSeparator;
                        information += getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners);
                        information += lineSeparator;
                        information += getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);
                        newInfoBlock = information;
                    }
                    // Tag sections are blanked because a stream result carries none, and the
                    // scroll returns to the top for the new content.
                    trackInfoShoutcast = newInfoBlock;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the view rather than leaving
                    // its previous content.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Looks the view up once and caches it; if the layout lacks it the call does nothing.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Reuses a single Toast, so a new message replaces the previous one instead of queueing behind
     * it; null or empty messages are ignored.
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
    }

    /**
     * True for any non-null uri other than the last failed one; with lastBadHtml null every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * OK and Cancel share one click listener, which must tell them apart by its button argument;
     * the cancel listener covers dismissal by back or an outside touch.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service is playing this activity's own playlist;
        // while it plays another playlist this screen keeps offering play.
        boolean playingCurrent = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used on API 23 and later when the app may not change system settings: after the user agrees,
     * opens the system screen for this package with request code 50, and onActivityResult rechecks
     * and continues through setAsSound, which still checks storage permission.
     */
    private void requestWriteSettingsAndSet(final int type, int position) {
        pendingPermissionRequest = type;
        pendingItemIndex = position;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri limits the settings screen to this app.
                        intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            okListener, cancelListener);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist object, which may
     * be a different instance, then stores its name as PLAYLIST_MODE for getPlaylistMode to read
     * back with valueOf; the toast shows only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets repeat on the service through its setter and on the activity's playlist, then stores
     * the name as REPEAT_MODE, which PlaylistManagerReceiver applies to each loaded or expanded
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid item, a non-live item and,
     * for ringtones only, a phone radio; the first failure shows a long toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the ringtone type, and reports
     * back by RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // isValidIndex also rejects the -1 that pendingItemIndex holds when nothing is pending.
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are allowed without a phone radio; only ringtones need
        // one.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Makes the row current, hands the playlist to the service and starts the play action with the
     * row index. The item comes from the adapter, so nothing plays until refreshPlaylistView has
     * installed one, and nothing plays without a connected service.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ?
            adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Started as well as bound, so playback keeps running after the activity unbinds in
            // onStop.
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi look it up again and write the
            // new now-playing text.
            trackTitleView = null;
            // If the connection is not up yet, binds with the same intent; onServiceConnected then
            // refreshes the controls.
            if (!audioServiceBound) {
                bindingPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing so it survives into saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Request codes 1 to 3 come from setAsSound and select the ringtone type for the row kept in
     * pendingItemIndex; an empty grant array, as on an interrupted request, sets nothing. The
     * pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; other values throw, and the
     * callers pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                    Integer.toString(ringtoneType));
        }
        return getString(resourceId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() +
            "_event";
    }

    /**
     * Rebuilds the playlist from resources through the manager service: a playlist carrying the
     * path, the stored shuffle mode, repeat OFF and the owner class is placed in the manager's
     * static slot before the intent starts, and the intent names the resource arrays for files,
     * titles, descriptions and types. The manager saves after expanding and answers with
     * PLAYLIST_EXPANDED or ERROR, both of which can stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97550.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio97550_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio97550/radio_playlist_468639_504518_97550";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio97550_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio97550_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio97550_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio97550_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio97550_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
            "Radio97550_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Installs the playlist in the list, restores the saved scroll row and then handles any
     * pending auto-play. A requested row wins over plain auto-play, which starts row 0; either
     * starts only when the service is stopped, or is paused on another playlist. For example with
     * the service paused on this playlist and autoPlayTrackIndex 4, nothing plays and the index is
     * still cleared.
     */
    private void refreshPlaylistView() {
        if (playlistView == null)
            return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio97550));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // Returning here keeps both auto-play requests, so onServiceConnected can act on them once
        // the service is bound.
        if (playlist == null || audioService == null)
            return;
        if (autoPlayTrackIndex >= 0) {
            boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so this reads as isStopped() || (isPaused() &&
            // !playingCurrent).
            if (audioService.isStopped() ||
                    audioService.isPaused() && !playingCurrent) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        }
        else {
            // Returns without reaching the reset below; shouldAutoPlay is already false on this
            // path.
            if (!shouldAutoPlay)
                return;
            boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    audioService.isPaused() && !playingCurrent) {
                playTrackAt(0);
            }
        }
        shouldAutoPlay = false;
    }

    /**
     * Separate from getPreferences, which holds the list position; this file keeps PLAYLIST_MODE
     * and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored mode name wins; without one the activity's playlist, then the service, then
     * SEQUENTIAL supplies the mode. A stored name that is not an enum constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            String mode = settings.getString("PLAYLIST_MODE", null);
            if (mode != null)
                shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by savePlayerState, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's state
     * name and current index; nothing is saved before the layout manager exists.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and the service holds the same playlist, judged by
     * isSamePlaylist rather than identity.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 no runtime write-settings check exists, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return (Settings.System.canWrite(this));
        else
            return true;
    }

    /**
     * Counts a phone radio as present unless the TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager also counts as present.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasPhoneService = false;
        }
        return hasPhoneService;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before the options menu exists there is no item to animate, so the request is remembered in
     * startProgressWhenReady and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this activity's playlist. With a current track it
     * writes the position, 0:00 for -1, and while playing schedules the next progress tick one
     * second later; a pending tick is removed before posting so repeated calls do not stack ticks.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    // The title is written only when the view is not cached, which playTrackAt and
                    // onStop force by clearing it.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String currentTime;
                int position = audioService.getPosition();
                if (position != -1) {
                    currentTime = TimeFormatter.format(position);
                }
                else {
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist over through the manager's static slot before the SAVE intent starts; the
     * manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97550.PlaylistManager.action.SAVE",
            null, this, Radio97550_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
            "Radio97550_playlist.json");
        Radio97550_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        String event = getEventName();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * Context-menu group ids; 1 to 3 double as setAsSound types and permission request codes, so
     * they must stay equal to the values handled there.
     */
    private static final int CONTEXT_MENU_RINGTONE_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_ID = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ID = 4;

    /**
     * Download and cache actions handled in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ID = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;

    private static final int CONTEXT_MENU_RESET_ID = 18;
    private static final int CONTEXT_MENU_DELETE_ID = 19;

    private static final int CONTEXT_MENU_PLAY_ID = 14;
    private static final int CONTEXT_MENU_PLAY_AUDIO_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_AUDIO_ID = 16;
    private static final int CONTEXT_MENU_STOP_AUDIO_ID = 17;

    private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configurationChanging;
    /**
     * The toolbar refresh item, or null before the menu exists or when refresh is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before the menu item exists; saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists; otherwise onCreateOptionsMenu removes the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Whether the resource arrays describe a playlist the manager must expand; onRestart and
     * onStop act on the manager only then.
     */
    private boolean playlistIsExpandable;
    /**
     * One progress tick: writes the service position, with -1 shown as 0:00, and reposts itself
     * one second later only while the service is playing, so the chain ends on pause or stop. It
     * posts on the seek bar when one is cached, otherwise on the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String currentDuration;
                    if (position != -1) {
                        currentDuration = TimeFormatter.format(position);
                    }
                    else {
                        currentDuration = "0:00";
                    }
                    seekBar.setProgress(position);
                    setCurrentTimeText(currentDuration);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    String currentDuration;
                    if (position != -1) {
                        currentDuration = TimeFormatter.format(position);
                    }
                    else {
                        currentDuration = "0:00";
                    }
                    setCurrentTimeText(currentDuration);
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the long-press menu for one row: the group id names the action and the item id
     * carries the row position, which onContextItemSelected reads back. Invalid rows get no
     * entries; the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO_ID, position, 0,
                R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(CONTEXT_MENU_RINGTONE_ID, position, 0,
                R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_ID, position, 0,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(CONTEXT_MENU_ALARM_SOUND_ID, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_MENU_SHARE_ID, position, 0,
                R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97550_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The candidate parent activities come from a string-array resource.
     */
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

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(
            this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen; if the grant now holds and a request
     * is pending, setAsSound resumes it, otherwise the pending request is dropped. The base class
     * receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        setAsSound(pendingPermissionRequest, pendingItemIndex);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons; each branch returns after handling, so ids are tested in order.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Hands this playlist to the service first, so the play action applies to it
                // rather than to whatever the service held.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action,
                    null, this, audioService.getClass());
                // Starts from the playlist's current row, or 0 without a playlist.
                int currentTrack = 0;
                if (playlist != null)
                    currentTrack = playlist.getCurrentIndex();
                intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                String event = getEventName();
                String category = getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (id == R.id.prev) {
            // While the service plays this playlist it does the stepping; otherwise only the local
            // current index moves and the list is redrawn, with no playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                    null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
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
                Intent intent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.indicator_shuffle) {
            // Two-state toggle using the stored mode: SEQUENTIAL becomes SHUFFLE, and anything
            // else becomes SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the cycle
            // starts from OFF.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            switch (repeatMode) {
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
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the row position taken from
     * the item id. Handled groups return true even when their guards skip the action; unknown
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Called when an item from the long-press context menu
        // for the playlist is selected.
        AudioItem item = null;
        int index = menuItem.getItemId();
        // -1 is not a row position, so the item did not come from the row menu.
        if (index == -1)
            return super.onContextItemSelected(menuItem);
        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_RINGTONE_ID:
                if (ringtoneAllowed) {
                    // With write-settings access the sound is set at once; otherwise the user is
                    // sent to the system screen first.
                    if (canWriteSettings())
                        setAsSound(CONTEXT_MENU_RINGTONE_ID, index);
                    else
                        requestWriteSettingsAndSet(CONTEXT_MENU_RINGTONE_ID, index);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND_ID:
                if (notificationSoundAllowed) {
                    if (canWriteSettings())
                        setAsSound(CONTEXT_MENU_NOTIFICATION_SOUND_ID, index);
                    else
                        requestWriteSettingsAndSet(CONTEXT_MENU_NOTIFICATION_SOUND_ID, index);
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND_ID:
                if (alarmSoundAllowed) {
                    if (canWriteSettings())
                        setAsSound(CONTEXT_MENU_ALARM_SOUND_ID, index);
                    else
                        requestWriteSettingsAndSet(CONTEXT_MENU_ALARM_SOUND_ID, index);
                }
                break;
            case CONTEXT_MENU_SHARE_ID:
                if (shareAllowed) {
                    String subject;
                    String message;
                    Intent intent;
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // describeItem returns empty when the item has neither title nor uri;
                            // the station name then fills both subject and text.
                            message = describeItem(audioItem);
                            subject = message;
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to,
                                    StationNames.getName(this, sourceId));
                                message = subject;
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_MENU_TRACK_INFO_ID:
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        // The lookup itself starts in onPrepareDialog, which reads this field when
                        // the progress dialog is shown.
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID:
                if (playlist != null) {
                    item = playlist.getItem(index);
                    // Only downloadable, non-live items qualify.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // play and load intents do not share an identity.
                        int requestCode = IdGenerator.next();
                        Playlist audioPlaylist = playlist;
                        String title = item.title;

                        // This play intent is wrapped in a PendingIntent and handed to the cache
                        // service as the autoplay intent; it carries the row, player type 3, the
                        // playlist id, the manager prefix, the title when present and a load
                        // intent for the saved playlist.
                        Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY",
                            null, this, AudioService.class);
                        intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
                        intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                        if (audioPlaylist != null)
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID",
                                audioPlaylist.id);
                        intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio97550_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                        Intent loadIntent = Radio97550_PlaylistManager.createLoadIntent(this, "Radio97550_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                            pendingLoadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                            intent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                                startService(cacheIntent);
                            }
                            String event = getEventName();
                            String category = getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_ID:
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Plain download: AUTOPLAY is false and no autoplay intent is attached.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.requestDownload(item.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD_ID:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case CONTEXT_MENU_RESET_ID:
                if (playlist != null && audioService != null) {
                    boolean refresh = false;
                    // For the row the service is currently on, playback is reset and its saved
                    // progress zeroed; for other rows only the progress is zeroed, which needs the
                    // cache service. The list redraws only if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                playlist.getUri(index), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                            playlist.getUri(index), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_ID:
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        else
                            audioCacheService.deleteItem(item.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_ID:
            case CONTEXT_MENU_PLAY_AUDIO_ID: {
                playTrackAt(index);
                String event = getEventName();
                String category = getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_PAUSE_AUDIO_ID:
                // Pause and stop act only on the row the service is currently on in this playlist;
                // other rows are ignored.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_STOP_AUDIO_ID:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up controls and list, restores saved dialog and title state, decides auto-play, then
     * obtains the playlist. When the manager is idle, an expandable playlist is loaded through it
     * and arrives by broadcast, while a fixed one is built from the resource arrays and shown at
     * once; when the manager is busy the activity waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97550_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Swaps the stub for the radio controls layout before the button lookups below.
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id given in its layout.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            // If nothing was inflated, the stub is hidden instead.
            if (view == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        playlistView.setLayoutManager(layoutManager);

        if (sourceId == -1)
            sourceId = StationNames.getDefaultId(this);

        boolean isLoading = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                "ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(
                "LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(
                "GettingTrackInfo");
            // A lookup saved while in progress makes isLoading true, which forces a fresh playlist
            // load below.
            isLoading = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(
                "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The title view is restored at once from the saved text.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                "NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play row is read only on a fresh launch, so recreation after rotation does
            // not start playback again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Plain auto-play applies only to a fresh launch that did not come from a notification.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        if (!Radio97550_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                R.array.Radio97550_track_types, R.array.Radio97550_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Max age 0 forces a reload when track-info state is being restored; otherwise a
                // saved playlist up to one day old (86,400,000 ms) is accepted.
                startPlaylistLoad(showingTrackInfo || isLoading ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio97550/radio_playlist_468639_504518_97550";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Radio97550_track_files,
                    R.array.Radio97550_track_titles, R.array.Radio97550_track_descriptions,
                    R.array.Radio97550_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                // A fixed playlist needs no manager; it is shown at once, and auto-play waits in
                // refreshPlaylistView or onServiceConnected for the service.
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // After recreation these flags come from the saved state read above; only a fresh
            // launch recomputes them.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio97550_track_types, R.array.Radio97550_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // An expansion already running keeps its refresh animation going on this instance.
            if (Radio97550_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Volume buttons are for media.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 selects the toolbar theme's text colour until a palette swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Managed dialogs: the track-info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and its OK and cancel both clear showingTrackInfo;
     * the progress dialog's cancel stops a running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled together with the pending item and the
                        // dialog record; with no task they are left as they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options, forces share onto the toolbar with its icon or removes it, and keeps
     * refresh only for expandable playlists, remembering the item so a requested animation can
     * start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts an animation requested before the menu existed.
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * A swatch of -1 means none and leaves the controls background; vibrant passes to
     * applyToolbarTheme, where -1 falls back to the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int vibrant) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(vibrant);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference; unbinding
     * happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items report unhandled, so after the mode changes the base class also receives them;
     * repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.share:
            {
                String subject;
                String message;
                message = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, plus
                // the current item's uri when shareable; without a current service track the
                // playlist's current item is described instead. If both give nothing, the station
                // name fills the message.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    subject = audioService.getNowPlayingText();
                    if (subject != null && subject.length() > 0 &&
                            !subject.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, subject);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = describeItem(audioItem);
                    }
                }
                if (message.length() == 0) {
                    subject = StationNames.getName(this, sourceId);
                    message = getString(R.string.listening_to, subject);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt, so
                // refreshPlaylistView can scroll back to it.
                savePlayerState();
                expandPlaylist();
                handled = true;
                String event = getEventName();
                String category = getActivityTitleForAnalytics();
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves list position and playback state on every pause and ends the configuration-change
     * window.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlayerState();
        configurationChanging = false;
    }

    /**
     * Fills the track-info dialog from the stored fields, or starts the lookup behind the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String textString = trackInfoTitle;
                    // An empty or missing title falls back to the track_has_no_title text.
                    if (textString == null || textString.length() == 0)
                        textString = getString(R.string.track_has_no_title);
                    textView.setText(textString);
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View separatorView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows heading, separator and text together only when its
                // field is non-empty, otherwise all three are gone; artist, album, year, the
                // stream block and description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (separatorView != null)
                        separatorView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (separatorView != null)
                        separatorView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                separatorView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (separatorView != null)
                        separatorView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (separatorView != null)
                        separatorView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                separatorView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (separatorView != null)
                        separatorView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (separatorView != null)
                        separatorView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (separatorView != null)
                        separatorView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (separatorView != null)
                        separatorView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                separatorView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (separatorView != null)
                        separatorView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll applies after the dialog has laid out its text;
                            // the offset survives rotation through TrackInfoScrollY.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returning here ends preparation after the last section.
                        return;
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (separatorView != null)
                        separatorView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams are queried over the network unless their uri is the last one that
                // failed; a repeated failing uri shows empty details at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.ResolveListener streamCallback = new StreamInfoTask.ResolveListener() {
                            @Override
                            public void onResolved(TrackInfo2 info) {
                                // A success clears the failure record, so the next stream lookup
                                // is attempted again.
                                lastBadHtml = null;
                                showTrackInfo(item, info);
                            }
                            @Override
                            public void onError(String url, int code) {
                                lastBadHtml = item.uri;
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(streamCallback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // Non-live items have their tags read from the asset or the file by a background
                // task.
                pendingTrackInfoItem = item;
                // The tags (artist, album, year) go to the dialog through the callback.
                TrackInfoCallback callback = new Radio97550TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task =
                        new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try
                    {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String source;
                        // A non-empty playlist folder is prefixed; for example folder "tracks" and
                        // uri "a.mp3" open "tracks/a.mp3" in the assets.
                        if (folder != null && !"".equals(folder))
                            source = folder + "/" + url;
                        else
                            source = url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(source)});
                    }
                    catch (IOException e)
                    {
                        // On failure the lookup state is cleared and the progress dialog removed
                        // through a post, which runs after this prepare call has returned.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                }
                            });
                        }
                    }
                    return;
                }
                FileInfoTask task =
                    new FileInfoTask(callback);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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
     * For expandable playlists only: an EXPANDED status expands again, SAVED reloads with the
     * one-day age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                Radio97550_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The scroll offset is saved only while the
     * track-info dialog shows; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(
                "GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString(
            "LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo",
            showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean(
            "StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean(
            "NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean(
            "PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The stored preference replaces the STREAM default on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor waiting; the START intent carries player type 3.
        if (!audioServiceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Local broadcasts only, so only senders in this process reach these receivers.
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                    intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                    intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97550.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97550.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97550.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                    intentFilter);
            }
        }
        // Before the connection exists this does nothing; onServiceConnected repeats it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistIsExpandable &&
                !Radio97550_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding on a pending bind as well keeps bindService and unbindService paired.
        if (audioServiceBound || bindingPending) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingPending = false;
        }
        // onServiceConnected starts the blinking again while this playlist is paused.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // updatePlaybackUi in onStart starts the progress ticks again while playing.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // Fields are nulled so the next onStart registers fresh receivers.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again, which also lets updatePlaybackUi
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Picks the control colour: -1 uses the toolbar theme's text colour when the theme attribute
     * resolves and otherwise keeps the previous colour, and any other value is used as given. It
     * then tints the play, pause and stop icons with SRC_IN, which keeps their shape but replaces
     * their colour, and colours the title and time text.
     */
    private void applyToolbarTheme(int vibrant) {
        if (vibrant == -1) {
            int themeId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            themeColor = vibrant;
        }

        // The accent starts from the control colour and is derived from the toolbar theme when one
        // resolves.
        themeAccentColor = themeColor;
        int themeId = ThemeUtils.getThemeResId(this,
            R.attr.toolbar_theme);
        if (themeId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId),
                themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(themeColor,
                PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor,
                PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(themeColor,
                PorterDuff.Mode.SRC_IN);
    }

    /** Defines callbacks for service binding, passed to bindService()  */
    {
        // Instance initializers run while the activity is constructed, so both connections exist
        // before onStart first binds.
        audioServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                    IBinder binder) {
                // We've bound to AudioService, cast the IBinder and get
                // AudioService instance
                ServiceBinder serviceBinder = (ServiceBinder) binder;
                // The binder exposes the service through serviceRef; the audioService checks below
                // cover a null result.
                audioService = (AudioService) serviceBinder.serviceRef.get();
                audioServiceBound = true;

                updatePlaybackUi();
                // A paused service on this playlist starts the blink here, since the pause may
                // have happened while no receiver was registered.
                if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null)
                        blinkHandler.start();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service takes this playlist; when both hold the same playlist the
                    // activity adopts the service's object so both share one current index and
                    // state; a service on another playlist is left alone.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // set the playlist on the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // favor the service's playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // autoPlayTrackIndex takes priority over plain auto-play, and both are
                    // consumed here so refreshPlaylistView does not start playback a second time.
                    // As there, playback starts only if the service is stopped, or is paused on
                    // another playlist.
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (autoPlayTrackIndex >= 0) {
                        if (audioService.isStopped() ||
                                audioService.isPaused() && !playingCurrent) {
                            playTrackAt(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        shouldAutoPlay = false;
                    }
                    else if (shouldAutoPlay) {
                        if (audioService.isStopped() ||
                                audioService.isPaused() && !playingCurrent) {
                            playTrackAt(0);
                        }
                        shouldAutoPlay = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the bound flag is cleared; audioService keeps the last instance.
                audioServiceBound = false;
            }
        };

        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                    IBinder binder) {
                // We've bound to AudioCacheService, cast the IBinder and get
                // AudioCacheService instance
                ServiceBinder serviceBinder = (ServiceBinder) binder;
                audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
                cacheBound = true;
                audioCacheService.setActiveCache("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache("Radio97550_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                cacheHelper = null;
            }
        };
    }

    /**
     * Off the UI thread, reconciles the cache records of every playlist item with the files on
     * disk and with the service's playback, and reports whether anything changed so onPostExecute
     * can redraw the list. activity must be set before execute, as doInBackground dereferences it;
     * the loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Radio97550 activity = null;

        @Override
        protected final Boolean doInBackground(final Object... params) {
            boolean updateNeeded = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When caching is not allowed every cached file counts as missing, so completed
                // items lose their completed flag.
                boolean cacheEnabled = NetworkState.isCachingAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        // isSameTrack decides which row the service is on; only that row may keep
                        // a playing or streaming cache state.
                        boolean isItemCurrent = item.isSameTrack(currentItem);
                        // see if the item's present in the cache, if so, make
                        // sure that the completed and queued status is correct
                        if (activity.audioCacheService.isItemAvailable(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            String localPath;

                            // Completed items are checked for their file, and a missing file
                            // clears the completed flag; for example a null file name gives
                            // hasFile false and so setItemCompleted(url, false).
                            if (cacheItem.completed) {
                                boolean hasFile;
                                if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    localPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                    File file = new File(localPath);
                                    hasFile = file.exists();
                                }
                                else {
                                    hasFile = false;
                                }
                                if (!hasFile) {
                                    activity.audioCacheService.setItemCompleted(url, false);
                                    updateNeeded = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile;
                                if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    localPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                    File file = new File(localPath);
                                    hasFile = file.exists();
                                }
                                else {
                                    hasFile = false;
                                }
                                if (hasFile) {
                                    activity.audioCacheService.setItemCompleted(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                updateNeeded = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are requested again only when auto-download is allowed,
                            // and only for downloadable, non-live items.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.requestDownload(item.uri);
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // A row recorded as playing or streaming that is not the service's
                                // current row in this playlist is marked STOPPED.
                                if (!isCurrentPlaylist || !isItemCurrent) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                        }
                        // The current row's state follows the service: playing while streaming
                        // gives STREAMING, other playing gives PLAYING, paused gives PAUSED; in
                        // any other state the row is left as recorded.
                        if (isCurrentPlaylist && isItemCurrent) {
                            AudioCacheService audioCacheService;
                            CacheItem.CacheState itemState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    audioCacheService = activity.audioCacheService;
                                    itemState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    audioCacheService = activity.audioCacheService;
                                    itemState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                audioCacheService = activity.audioCacheService;
                                itemState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }
                            audioCacheService.setItemState(url, itemState);
                            updateNeeded = true;
                        }
                    }
                }
                else {
                    // Without a service only the completed and downloaded checks run; queue and
                    // playing states are left untouched.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        // see if the item's present in the cache, if so, make
                        // sure that the completed status is correct
                        if (activity.audioCacheService.isItemAvailable(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            String localPath;

                            if (cacheItem.completed) {
                                boolean hasFile;
                                if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    localPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                    File file = new File(localPath);
                                    hasFile = file.exists();
                                }
                                else {
                                    hasFile = false;
                                }
                                if (!hasFile) {
                                    activity.audioCacheService.setItemCompleted(url, false);
                                    updateNeeded = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile;
                                if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    localPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                    File file = new File(localPath);
                                    hasFile = file.exists();
                                }
                                else {
                                    hasFile = false;
                                }
                                if (hasFile) {
                                    activity.audioCacheService.setItemCompleted(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return updateNeeded;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean updateNeeded) {
            // Redraws only when the task ran to completion, something changed and the list still
            // exists.
            if (!isCancelled() && updateNeeded && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the manager's broadcasts: loaded and expanded playlists replace the activity's, a
     * missing saved playlist triggers expansion from resources, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        /** Handle intents that are broadcast by the PlaylistManagerService. */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.Radio97550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist;
                // Computed before the playlist is replaced: true when the service holds no
                // playlist or holds this activity's one.
                boolean sameAsActivePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                SharedPreferences settings = getPlayerPreferences();
                String storedRepeat = settings != null ? settings.getString("REPEAT_MODE", null) : null;
                // Stored repeat mode, or OFF when none is stored; a stored name that is not a
                // RepeatMode constant makes valueOf throw.
                Playlist.RepeatMode repeatMode = storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                loadedPlaylist = Radio97550_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's position into the new object when the service holds
                    // the same playlist: the service list's current index is kept if its item is
                    // the service's current item, else that item is looked up in the loaded list,
                    // first as an item and then by uri. For example a current item found at 5
                    // makes row 5 current, while -1 leaves the index unchanged. A service on
                    // another playlist is not given the new list.
                    if (audioService != null && loadedPlaylist != null) {
                        boolean syncService = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.checkState();
                            // A service playlist equal to the new one needs no index carried over
                            // but still takes the service's playback state.
                            if (!servicePlaylist.equals(playlist)) {
                                if (servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                                    int currentIndex = servicePlaylist.getCurrentIndex();
                                    if (currentIndex == -1 || !AudioItem.areSame(
                                            servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            currentIndex = loadedPlaylist.indexOf(currentItem);
                                            if (currentIndex == -1)
                                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                                        }
                                        else {
                                            currentIndex = -1;
                                        }
                                    }
                                    if (loadedPlaylist.isValidIndex(currentIndex))
                                        loadedPlaylist.setCurrentIndex(currentIndex);
                                }
                                else {
                                    syncService = false;
                                }
                            }
                            // Playback state is copied so the new playlist reflects what the
                            // service is doing.
                            if (syncService)
                                loadedPlaylist.playbackState = audioService.getState();
                        }
                        if (syncService) {
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.playerType = 3;
                        }
                    }
                    refreshPlaylistView();
                    // The loaded playlist is written back through the manager.
                    savePlaylist();
                    // Hands the playlist to the service again when, before the load, it held none
                    // or held this one.
                    if (sameAsActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the controls and resumes blinking when the service is paused on
                    // this playlist.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null)
                            blinkHandler.start();
                    }
                }
            }
            else if ("com.galravik.unitedkingdomradio.Radio97550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // get the track files and titles arrays and send to the manager
                // to build the playlist
                expandPlaylist();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED, without saving or updating the controls.
                Playlist loadedPlaylist;
                boolean sameAsActivePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                SharedPreferences settings = getPlayerPreferences();
                String storedRepeat = settings != null ? settings.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                loadedPlaylist = Radio97550_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null && loadedPlaylist != null) {
                        boolean syncService = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.checkState();
                            if (!servicePlaylist.equals(playlist)) {
                                if (servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                                    int currentIndex = servicePlaylist.getCurrentIndex();
                                    if (currentIndex == -1 || !AudioItem.areSame(
                                            servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            currentIndex = loadedPlaylist.indexOf(currentItem);
                                            if (currentIndex == -1)
                                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                                        }
                                        else {
                                            currentIndex = -1;
                                        }
                                    }
                                    if (loadedPlaylist.isValidIndex(currentIndex))
                                        loadedPlaylist.setCurrentIndex(currentIndex);
                                }
                                else {
                                    syncService = false;
                                }
                            }
                            if (syncService)
                                loadedPlaylist.playbackState = audioService.getState();
                        }
                        if (syncService) {
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.playerType = 3;
                        }
                    }
                    refreshPlaylistView();
                    if (sameAsActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops whether or not a playlist arrived.
                stopRefreshAnimation();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.galravik.unitedkingdomradio.Radio97550.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                    "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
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

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        /** Handle intents that are broadcast by the SetRingtoneService. */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        /** Handle intents that are broadcast by the AudioCacheService. */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this activity's playlist, so
     * another station's playback does not change these controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        /** Handle intents that are broadcast by the AudioService. */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState playbackState;
                String stateString = intent.getStringExtra(
                    "com.galravik.unitedkingdomradio.extra.STATE");
                int playerType = intent.getIntExtra(
                    "com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf and must name a PlaybackState constant.
                playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Preparing shows pause, stops the blink and resets time and seek bar to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null &&
                                currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped looks the seek bar up if needed, resets to 0:00, shows play and
                        // blanks the title unless it already shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // Playing schedules the progress ticks through updatePlaybackUi and ends
                        // the blink.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows play and blinks the time.
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null)
                            blinkHandler.start();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each can show the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition;
                    // A missing position extra counts as 0 and shows 0:00.
                    seekPosition = intent.getIntExtra(
                        "com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTime);
                }
                else {
                    int seekPosition = intent.getIntExtra(
                        "com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTime);
                }
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action)) {
                String nowPlaying = intent.getStringExtra(
                    "com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while stopped, any other new text is
                // blanked when the title does not already show no_track, matching the Stopped
                // handling.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".
                    equals(action)) {
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                    "com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                // Errors replace the title text; a missing message leaves the title as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

}
