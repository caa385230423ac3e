/*
 * Drives a radio station screen on Android: it shows a playlist in a RecyclerView, with play,
 * pause and stop controls, and sends playback commands as service intents to a bound AudioService.
 * It gets the playlist in one of two ways. It may build the playlist directly from resource
 * arrays. Otherwise it asks a playlist manager service to load or expand one and takes the result
 * from local broadcasts. The playlist field, audioService and the pending permission request are
 * state shared by the click handlers, the broadcast receivers and the service connections.
 * onCreate prepares views and the playlist. onStart binds the service and registers the receivers,
 * and onStop saves, unbinds and unregisters them in the reverse order. Context-menu actions cover
 * track info lookups, sharing, setting a track as a system sound behind storage and settings
 * permissions, and cache downloads.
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
 * Registered as the click listener of the play, pause and stop buttons, and passed three times to
 * the PlaylistAdapter as item click, context menu and activity argument.
 */
public class Radio97582 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_STREAM_INFO is
     * the progress dialog whose preparation starts the lookup, and DIALOG_TRACK_INFO shows the
     * result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_STREAM_INFO = 3;

    /**
     * Broadcast actions that AudioServiceReceiver handles. onStart registers them through
     * LocalBroadcastManager, so only in-process broadcasts reach the receiver.
     */
    private static final String ACTION_STATE_CHANGED =
            "com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED";
    private static final String ACTION_POSITION_CHANGED =
            "com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED =
            "com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED =
            "com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_ERROR =
            "com.galravik.unitedkingdomradio.broadcast.ERROR";

    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached, passing "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultId. The share actions use it
     * to name the station when no track text is available.
     */
    int stationIndex = -1;
    /**
     * The activity's own playlist. PlaylistManagerReceiver replaces it on a load or expand.
     * onServiceConnected swaps in the service's instance when both describe the same playlist, so
     * both sides then share one object.
     */
    private Playlist playlist;
    /**
     * Together with pendingIndex, remembers which sound request (a group id from 1 to 3) and which
     * track index wait for a permission dialog or the system settings screen. -1 in either means
     * nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Toast toast = null;

    private CacheHandle cacheHandle;

    /**
     * Set from onToolbarSwatchReady when a real color arrives, and used as the background of the
     * music controls bar.
     */
    private int toolbarColor;

    /**
     * Both are replaced by applyToolbarColor, which onCreate calls with -1 to take the text color
     * of the toolbar theme. accentColor is then derived from textColor.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop. The
     * null checks in onStart keep a receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Looked up lazily by id and cleared in onStop, so they are found again after the activity
     * restarts.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Contents of the track info dialog. handleTrackInfo or the metadata callback fill them,
     * onPrepareDialog reads them, and onSaveInstanceState carries them across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView. It is saved while the dialog shows and
     * applied again in onPrepareDialog.
     */
    int trackInfoScrollY;

    private ImageButton stopButton;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Gate the context-menu entries and the share action. These fields are not assigned anywhere
     * else in this class, so the ringtone, notification and alarm entries are left out and share
     * is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, so it
     * can be saved and restored. The Stopped handling compares it with the no_track string.
     */
    private String statusText;

    /**
     * Set when a refresh spinner is asked for before the options menu exists. onCreateOptionsMenu
     * then starts the spinner, and stopRefreshing clears the flag.
     */
    private boolean startProgressWhenReady;

    /**
     * The refresh action from the options menu. It is null until the menu is built, and stays null
     * when no refresh action is needed.
     */
    private MenuItem refreshItem;

    /**
     * Toggled by the blinkTimer runnable to flip the time view between visible and invisible.
     */
    private boolean blinkOn = false;

    /**
     * Taken from the "AutoPlayTrack" intent extra on a fresh start only. It wins over
     * shouldAutoPlay and is reset to -1 once consumed.
     */
    private int autoPlayIndex = -1;
    /**
     * True on a fresh start that did not come from a notification. Consumed by refreshAdapter or
     * onServiceConnected, whichever first has both a playlist and a bound service.
     */
    private boolean shouldAutoPlay;
    /**
     * Decides whether the refresh menu item is kept. It is set in onCreate when the playlist is
     * expandable and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean retainingInstance;

    private int lastRotation = -1;

    boolean showingTrackInfo;
    /**
     * Item whose info lookup is running. The metadata callback compares it by identity to drop
     * results for a lookup that has since been replaced or cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result or an error arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a stream whose status page request failed or returned something that is not a status
     * page. isNewHtml uses it to skip asking again. Being volatile, a write from another thread
     * becomes visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper. Task
     * callbacks use it to move their UI work onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share text for item. Example: title "Song", artist "Band", year "1999" and no
     * album give "Song (Band, 1999)". A stream appends a space and its url. An item without a
     * title gives just its url. A non-empty result is wrapped in listening_to; an item without
     * title and url, or a null item, gives "".
     */
    private String getNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    itemText = title + " (";
                    // With an album, both artist and year follow it. Example: album "A", no
                    // artist, year "2001" give "Song (A, 2001)".
                    if (hasAlbum) {
                        itemText += album;
                        if (hasArtist) {
                            itemText += ", " + artist;
                        }
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasArtist) {
                        itemText += artist;
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasYear) {
                        itemText += year;
                    }
                    itemText += ")";
                } else {
                    itemText = title;
                }
                // The url is appended only for an item with a title. An untitled item falls to the
                // else branch, where the url alone becomes the text.
                if (item.hasShareableUri()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    itemText = item.uri;
                }
            }
        }
        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
    }

    /**
     * Sets the chosen track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE
     * is granted. It stores the request first, because the rationale dialog and
     * onRequestPermissionsResult need the type and index after this method returns.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // The type is a REQUEST_PERMISSION_* value, which equals the context-menu group id.
            // Any other value sets nothing, but the pending request is still cleared.
            switch (type) {
                case REQUEST_PERMISSION_RINGTONE:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
            return;
        }

        // A rationale is shown when the platform asks for one, for example after an earlier
        // denial. Only OK goes on to request the permission, using pendingType as the request code
        // so onRequestPermissionsResult can route by type.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio97582.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                            break;
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            };
            showChoiceDialog(message, listener, cancel);

        } else {
            // The request code is the sound type, so onRequestPermissionsResult knows which
            // RingtoneManager type to apply with pendingIndex.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is not older than
     * maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * second one leads to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.action.LOAD", null,
                this, Radio97582_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97582_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Turns a stream status result into the track info dialog. It is called from the
     * StreamInfoTask listener, and directly with TrackInfo2.empty() when the url is already known
     * to fail. The UI work is posted to the handler so it runs on the handler's thread whatever
     * thread calls in.
     */
    private void handleTrackInfo(final AudioItem item,
                                 final TrackInfo2 info) {
        // Task completed.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_STREAM_INFO);

                    String text;
                    // empty() is compared by identity, so only that shared sentinel (or null)
                    // counts as "no info" and leaves the status text blank.
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        String description = info.getSongTitle();
                        if (description.length() > 0) {
                            // The song title from the status page goes under the item title after
                            // a blank line. Example: "Station", separator, separator, "Artist -
                            // Song".
                            trackTitle = item.title + separator + separator + description;
                        } else {
                            trackTitle = item.title;
                        }
                        // A non-zero status reads as online. Each following getString formats one
                        // statistic, and line separators join the lines; the last line, bitrate,
                        // has no separator after it.
                        text = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
                        text += getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
                        text += getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
                        text += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        text = "";
                    }

                    trackShoutcast = text;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be a
     * different object, then stores it under "PLAYLIST_MODE", where getShuffleMode reads it back
     * first. A null or empty toast string changes the mode silently, as the options menu does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicesPlaylist = null;
        if (audioService != null) {
            servicesPlaylist = audioService.getPlaylist();
        }
        if (servicesPlaylist != null) {
            servicesPlaylist.shuffleMode = mode;
        }
        SharedPreferences playerState = getPlayerPreferences();
        if (playerState != null) {
            SharedPreferences.Editor editor = playerState.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Goes through the service's setter and the playlist field, then stores the mode under
     * "REPEAT_MODE" for getRepeatMode. commit writes synchronously, so a playlist load right after
     * sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences playerState = getPlayerPreferences();
        if (playerState != null) {
            SharedPreferences.Editor editor = playerState.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing by
     * back or outside touch goes to onCancelListener instead, so callers clear pending state in
     * both places.
     */
    private void showChoiceDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(onCancelListener)
                        .create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause for each button found. Pause appears only when hasTrack
     * is true and the service is on this playlist; updatePlaybackUi passes the service's isPlaying
     * as hasTrack.
     */
    private void updatePlayPauseButtons(boolean hasTrack) {

        // The pause button is shown while playing so that the user can pause
        // the playback; the play button is shown otherwise.
        boolean shouldPause = hasTrack && isPlayingPlaylist();

        // Locate the play and pause buttons. The stop button state is not
        // modified.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (shouldPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (shouldPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml, so a stream whose status lookup just
     * failed is not queried again. A different url clears that block.
     */
    private boolean isNewHtml(final String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Before Android 6.0 (API 23) the WRITE_SETTINGS permission is granted at install time, so
     * true is returned without asking.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the request, then offers to open the system screen where the user can let this app
     * modify system settings. The answer returns through onActivityResult with
     * REQUEST_CHANGE_SYSTEM_SETTINGS_PERMISSION. Cancel or dismiss clear the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                        startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS_PERMISSION);
                        break;
                    }
                    default:
                        Radio97582.this.pendingType = -1;
                        Radio97582.this.pendingIndex = -1;
                        break;
                }
            }

        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio97582.this.pendingType = -1;
                Radio97582.this.pendingIndex = -1;
            }
        };

        showChoiceDialog(message, onClickListener, onCancelListener);
    }

    /**
     * A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE, a device without voice
     * radio, returns false, which hides the ringtone menu entry and makes setSound refuse a
     * ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Keeps one Toast instance and replaces its text, so quick repeated messages such as mode
     * toggles update one toast.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Preferences file holding the stored shuffle and repeat modes. It is separate from the
     * activity-private getPreferences file that holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resource arrays and save the
     * result. The skeleton playlist built here is handed over through the static
     * setCurrentPlaylist before the service starts. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97582_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio97582/radio_playlist_468639_504518_97582";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist playlist = expander.build();
        Radio97582_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97582_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97582_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97582_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97582_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97582_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshing();
    }

    /**
     * Order of precedence: stored preference, then the activity's playlist, then the service, then
     * SEQUENTIAL. Example: nothing stored, no playlist and no service yet give SEQUENTIAL. valueOf
     * throws IllegalArgumentException if a stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences playerState = getPlayerPreferences();
        String storedMode = playerState != null ? playerState.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Unlike the shuffle mode, only the stored preference is consulted, with OFF when nothing is
     * stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences playerState = getPlayerPreferences();
        String storedMode = playerState != null ? playerState.getString("REPEAT_MODE", null) : null;
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Creates the adapter the first time and later swaps the playlist into it, then restores the
     * scroll position and handles any pending autoplay. A track starts only when the service is
     * stopped, or is paused on a different playlist; a pause on this playlist is left alone.
     * Without a playlist or a bound service both autoplay flags stay set, so onServiceConnected
     * can consume them.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97582));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!shouldAutoPlay) {
                    return;
                }
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }


    /**
     * Scrolls back to the "listIndex" saved by saveListPosition, defaulting to the top (0).
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int indexToRestore = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(indexToRestore);
            }
        }
    }

    /**
     * Records the first fully visible row. NO_POSITION, for example an empty list or no row fully
     * shown, is stored as 0. It also writes the playlist's playback state and current index.
     * onPause and the refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * The common guard for whether the bound service is playing this activity's playlist.
     * Broadcast handling and the play/pause buttons depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy. Every use checks for
     * null, because commands can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound marks an established connection and bindPending marks a bindService call
     * already made. Together they stop onStart and playTrack from binding twice, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Set by cacheConnection once the cache service connects. Download, delete and progress
     * actions call it directly when present and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION for a row being removed, is
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id, so
     * onContextItemSelected gets both back from the MenuItem. An invalid index adds no entries and
     * no header.
     */
    private void onCreateContextMenuAction(ContextMenu menu, int position) {
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs voice telephony, the same check that setSound
                // repeats.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        onCreateContextMenuAction(menu, position);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97582_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Group id of the track info entry. It is checked before the switch in onContextItemSelected.
     */
    public static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Context-menu group ids. The permission request codes below reuse the first three, so one
     * value names the sound type from the menu through the permission result.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;

    private static final int REQUEST_PERMISSION_RINGTONE = CONTEXT_MENU_GROUP_SET_RINGTONE;
    private static final int REQUEST_PERMISSION_NOTIFICATION = CONTEXT_MENU_GROUP_SET_NOTIFICATION;
    private static final int REQUEST_PERMISSION_ALARM = CONTEXT_MENU_GROUP_SET_ALARM;
    /**
     * Request code for the system settings screen. It differs from the 1 to 3 permission codes
     * because it arrives through onActivityResult instead.
     */
    public static final int REQUEST_CHANGE_SYSTEM_SETTINGS_PERMISSION = 50;

    /**
     * Lower-cases the activity type, giving "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from a resource array, used by the base activity for parent navigation.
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
     * On return from the write-settings screen, a granted permission resumes the stored request
     * through setSoundWithPermission, which still has to pass the storage permission check. A
     * refusal drops the request. Other request codes go only to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHANGE_SYSTEM_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setSoundWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();

            if (id == R.id.play) {

                if (audioService != null) {

                    // Hands this playlist to the service before playing, so the service takes over
                    // this list, possibly replacing another one. A null playlist starts at index
                    // 0.
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {

                // When the service is on this playlist, the service moves to the previous track.
                // Otherwise only the selection in this list moves and the rows are redrawn, with
                // no playback started.
                if (isPlayingPlaylist()) {

                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                } else {
                    // The player is not playing the playlist, so just use the UI.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {

                if (isPlayingPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                } else {
                    // The player is not playing the playlist, so just use the UI.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {

                // Toggle the shuffle mode depending on the current state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                }

            } else if (id == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist it
                // starts from OFF, and setRepeatMode still stores the choice.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id holds the row position set in onCreateContextMenuAction. -1 marks an entry
        // not built there, which goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // The lookup itself runs in onPrepareDialog for DIALOG_STREAM_INFO, which reads
        // pendingItem. So pendingItem must be set before showDialog.
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_STREAM_INFO);
                }
            }
            return true;
        }

        // Set by the cases that need a service started. It is started once after the switch; cases
        // that call a service directly leave it null.
        Intent intent = null;
        switch (groupId) {
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // System sounds need WRITE_SETTINGS first and storage access second. Without
                    // the first, the request waits in pendingType/pendingIndex until
                    // onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String itemText = getNowPlayingText(audioItem);
                            // An item with neither title nor url yields "", so the share falls
                            // back to naming the station.
                            if (itemText.length() == 0) {
                                itemText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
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
            case 14:
            case 15:
                // Play the selected track.
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the selected track.
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;
            case 17:
                // Stop the selected track.
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
            case 18:
                // Reset the playback progress of the selected track.
                if (audioService != null && playlist != null) {
                    boolean updateAdapter = false;
                    // For the service's current track the player itself is reset as well. For
                    // other rows only the stored cache progress is set to 0, which needs a bound
                    // cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        updateAdapter = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        updateAdapter = true;
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 12:
                // Download the selected track for offline use.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and items that are not downloadable are skipped. Without a
                    // bound cache service a DOWNLOAD intent is sent, with AUTOPLAY false.
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.galravik.unitedkingdomradio.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.galravik.unitedkingdomradio.extra.AUTOPLAY",
                                    false);
                        } else {
                            cacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download of the selected track.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 19:
                // Delete the selected track from the cache.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.galravik.unitedkingdomradio.extra.FROM_URI",
                                    audioItem.uri);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            case 11:
                // Download the selected track and play it when it is ready.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Every PendingIntent gets a fresh request code from IdGenerator, because
                        // the platform matches PendingIntents while ignoring extras; a repeated
                        // code would reuse an earlier intent and its track index.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String playTitle = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.galravik.unitedkingdomradio.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97582_PlaylistManager.getActionPrefix());
                        if (playTitle != null && !playTitle.isEmpty()) {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", playTitle);
                        }
                        // The load PendingIntent lets the receiver of the play intent reload this
                        // playlist file, together with the playlist id and manager prefix, before
                        // playing the given index.
                        Intent loadIntent = Radio97582_PlaylistManager.createLoadIntent(this,
                                "Radio97582_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                // The cache service plays the track through pendingIntent once the
                                // download finishes. When it is not bound, the same request goes
                                // as a DOWNLOAD intent with AUTOPLAY true.
                                cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.galravik.unitedkingdomradio.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.galravik.unitedkingdomradio.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Only the pause, stop, unbound download and unbound delete cases fill intent; every
        // handled case returns true.
        if (intent != null) {
            startService(intent);
        }
        return true;
    }

    /**
     * Builds the screen, restores saved dialog and title state, and then either builds the
     * playlist at once or leaves it to the playlist manager. When the manager is busy or loading,
     * the result arrives later through PlaylistManagerReceiver, registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97582_activity_title);

        boolean handleIntent = false;

        // music controls layout.

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated radio_controls layout keeps the id from its own XML
            // instead of taking a new one.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultId(this);
        }

        if (savedInstanceState != null) {

            // Restore pending dialog state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog being restored, or a lookup in progress, makes the playlist load below use
            // a maximum age of 0 instead of one day.
            handleIntent = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState, or the blocked url is
            // lost.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                handleIntent = true;
            }

            // Restore the track info strings.
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The extra is read only on a fresh start, so a rotation does not start the track
            // again.
            autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, no new request is made here; the
        // pending broadcast delivers the playlist.
        if (!Radio97582_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97582_track_types, R.array.Radio97582_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // 86400000 ms is 24 hours. A saved playlist younger than that is loaded; otherwise
                // the manager reports PLAYLIST_NOT_LOADED and the playlist is expanded again.
                long maxAgeMillis = (!showingTrackInfo && !handleIntent) ?
                        86400000L : 0L;
                requestPlaylistLoad(maxAgeMillis);

            } else {

                // Create the play list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97582/radio_playlist_468639_504518_97582";

                expander = expander.addTracks(
                        this,
                        R.array.Radio97582_track_files,
                        R.array.Radio97582_track_titles,
                        R.array.Radio97582_track_descriptions,
                        R.array.Radio97582_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshAdapter();
            }

        } else {

            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97582_track_types, R.array.Radio97582_track_files);
                // After recreation the saved values from the state bundle are kept instead of
                // recomputed.
                needRefreshAction = playlistExpandable;
            }

            if (Radio97582_PlaylistManager.isExpanding(this)) {

                startRefreshing();
            }
        }

        // Set the volume control stream to STREAM_MUSIC.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initialize the tool bar colors.
        applyToolbarColor(-1);
    }

    /**
     * Applies results from the playlist manager service. On a load or expand it adopts the
     * manager's current playlist with the stored repeat and shuffle modes, syncs the service, and
     * refreshes the list. A missing playlist is notified with PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, so it compares with the old list. A
                // service without a playlist counts as playing it, and then receives the new list.
                boolean playlistWasPlaying = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Replace the current playlist. The repeat mode is the stored one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio97582_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Restore the state and currently playing item if possible.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // Only a loaded playlist is written back here. The expand request already asks
                    // the manager to save after expanding.
                    savePlaylist();

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service gets the blinking time display back after the list is
                    // rebuilt.
                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playlistWasPlaying = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Replace the current playlist. The repeat mode is the stored one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio97582_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Restore the state and currently playing item if possible.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshing();

            } else if ("com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusText = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING stops the spinner; other
                    // errors leave it running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:

                            stopRefreshing();

                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Makes the service use currentPlaylist while keeping its place. The service's current index
     * is taken over when it still points to its current item; otherwise the current item is found
     * again by item, then by uri. A service playlist that is not the same playlist stops the sync,
     * and the service keeps its own list.
     */
    private void syncServicePlaylist(Playlist currentPlaylist) {
        if (audioService != null && currentPlaylist != null) {
            Playlist servicesPlaylist = audioService.getPlaylist();
            if (servicesPlaylist != null) {
                Playlist.checkState();
                if (!servicesPlaylist.equals(playlist)) {
                    // Only a playlist equivalent to the service's one is synchronized.
                    if (!servicesPlaylist.isSamePlaylist(currentPlaylist)) {
                        return;
                    }
                    // Set the current index using the item in the services playlist.
                    int currentIndex = servicesPlaylist.getCurrentIndex();
                    // Example: the service playlist has index -1 while playing item X, and X sits
                    // at 4 in the new list. indexOf or indexOfUri finds 4, which becomes the
                    // current index. An index of -1 from both lookups leaves the current index
                    // unchanged.
                    if (currentIndex == -1
                            || !AudioItem.areSame(
                            servicesPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem servicesCurrentItem = audioService.getCurrentItem();
                        if (servicesCurrentItem != null) {
                            currentIndex = currentPlaylist.indexOf(servicesCurrentItem);
                            if (currentIndex == -1) {
                                currentIndex = currentPlaylist.indexOfUri(servicesCurrentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (currentPlaylist.isValidIndex(currentIndex)) {
                        currentPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Save the playing state.
                currentPlaylist.playbackState = audioService.getState();
            }

            // Set the new playlist and player type.
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Publishes the playlist through the manager's static slot before starting SAVE, because the
     * service writes the playlist it finds there, not data from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.action.SAVE", null,
                this, Radio97582_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97582_playlist.json");
        Radio97582_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the controls from audio service broadcasts. Every broadcast is ignored while the
     * service plays some other playlist, so another list's state changes do not show here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if (ACTION_STATE_CHANGED.equals(action)) {
                String stateText = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state text, so the service is expected
                // to send a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // A new track is starting: its title is shown, blinking stops with the time
                    // made visible, and progress goes back to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared after a stop, except when it already shows the
                        // no_track text.
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing restarts the once-a-second progress updates through
                        // updatePlaybackUi.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. Non-empty text is blanked while the
                // service is stopped, unless the title is no_track, which matches the Stopped
                // handling.
                if (!(nowPlayingText != null && nowPlayingText.length() != 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
                String error = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Binds the audio service. On connect it syncs the playlists between the two sides and
     * consumes any pending autoplay; a disconnect only clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service, so the activity calls it directly
            // instead of through intents for state queries.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // Restore the blinking state.
            if (audioService != null
                    && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Sync the service's playlist with this one and handle a
            // requested autoplay.
            if (playlist != null && audioService != null) {

                Playlist newPlaylist = audioService.getPlaylist();

                // A service without tracks gets this playlist. When both hold the same playlist,
                // the activity adopts the service's instance, so index and state changes made by
                // the service show in the list.
                if (newPlaylist == null
                        || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // autoPlayIndex wins over shouldAutoPlay. Both are consumed here, so
                // refreshAdapter does not start the track again. As there, a track starts only if
                // the service is stopped, or is paused on a different playlist.
                boolean canStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayIndex >= 0) {
                    if (canStart) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canStart) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service makes "audio_cache.dat" active and merges the per-activity
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            AudioCacheService cacheService = (AudioCacheService) binder.serviceRef.get();
            Radio97582.this.cacheService = cacheService;
            cacheBound = true;

            cacheService.setActiveCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio97582_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Selects the track and asks the service to play it. playlist.setCurrentIndex runs even when
     * nothing can be played, so the selection moves anyway. The item comes from the adapter, so
     * with no adapter nothing is played.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the view reference makes updatePlaybackUi fetch the view again and set the
            // new now-playing title; it sets the title only when this reference is null.
            trackTitleView = null;

            // While unbound, the same play intent is used to bind. The UI then updates from
            // onServiceConnected, not here.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Polls the service position and shows it. It reposts itself after 1000 ms on the seek bar, or
     * on the time view without a seek bar, while the service reports playing. -1 means no position
     * and shows 0:00. updatePlaybackUi removes earlier posts before starting a new chain, and
     * onStop removes them.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * The view is looked up on first use and kept until onStop clears it.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Checks run in order and each stops with a toast: external storage mounted, a playlist
     * present, a valid index, not a live stream, and a phone for ringtones. SetRingtoneService
     * then receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setSound(int index, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            String string = getSoundName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, string), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService()
                && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundName(int ringtoneType) {
        String title;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                title = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                title = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                title = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return title;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Stores the text even when the view is not found, so it survives recreation through
     * statusText.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Builds the two managed dialogs once; their contents are filled each time in onPrepareDialog.
     * The inflated track info view is kept in trackInfoView, so onPrepareDialog and
     * onSaveInstanceState can reach its fields and scroll view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // shown again after recreation.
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
                dialog = alert;
                break;
            }

            case DIALOG_STREAM_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the lookup and forgets the item, so a late result is
                        // dropped by the pendingItem check. removeDialog discards the progress
                        // dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_STREAM_INFO);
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
     * While paused, the time display flips between visible and invisible on each tick. Callers
     * that stop the timer set the view visible again, so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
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

        // refreshItem exists only from here on. A spinner asked for earlier through
        // startProgressWhenReady is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference. Unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // The shuffle cases leave handled false, so the base class also sees them after the
            // mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                String text = "";
                // Text from the service: "listening_to" with its now-playing text unless that
                // equals no_track, then a space and the item uri when shareable. Without a service
                // track, the playlist's current item is formatted by getNowPlayingText instead.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:

                // The list position is saved first, because the refreshed list restores it in
                // refreshAdapter.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so the saved list position and playback state follow what the user
        // last saw.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For DIALOG_STREAM_INFO this also starts
     * the lookup whose result then opens DIALOG_TRACK_INFO.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped when the dialog was not opened through a lookup or its view is missing,
                // leaving the last contents.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text = "";
                    if (trackTitle != null && trackTitle.length() > 0) {
                        text = trackTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }

                // The artist, album, year, status and description sections repeat one pattern:
                // heading, divider and text are shown when the value is non-empty and hidden with
                // GONE otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling right away would use the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                break;

            case DIALOG_STREAM_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams query a status page. A url that failed before skips the request
                    // and opens the dialog with empty info, showing only the title and
                    // description.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {

                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(
                                    new StreamInfoTask.ResolveListener() {
                                        @Override
                                        public void onResolved(TrackInfo2 info) {
                                            handleTrackInfo(item, info);
                                        }

                                        @Override
                                        public void onError(String url, int code) {
                                            // A failed request or an answer that is no status page is
                                            // not asked again; the lookup ends with the error toast.
                                            if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST) {
                                                lastBadHtml = url;
                                            }
                                            trackInfoTask = null;
                                            pendingItem = null;
                                            new TrackInfoFailedRunnable(Radio97582.this).run();
                                        }
                                    }
                            );

                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            break;
                        }
                        handleTrackInfo(item, TrackInfo2.empty());
                        break;
                    }

                    pendingItem = item;

                    TrackInfoCallback metaListener
                            = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {

                            // Identity check: a cancel or a newer lookup replaces pendingItem, and
                            // the result of the old task is then dropped.
                            if (pendingItem != item) {
                                // This task is obsolete.
                                return;
                            }

                            removeDialog(DIALOG_STREAM_INFO);

                            trackTitle = item.title;
                            // A null info leaves album, artist and year empty, so those sections
                            // are hidden.
                            trackAlbum = info != null ? info.album : "";
                            trackArtist = info != null ? info.artist : "";
                            trackYear = info != null ? info.year : "";
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;

                            // Task completed.
                            trackInfoTask = null;
                            pendingItem = null;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(
                                metaListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder when one is set.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                            String path = (folder != null && !"".equals(folder))
                                    ? folder + "/" + url
                                    : url;

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_STREAM_INFO);
                                        Toast.makeText(
                                                Radio97582.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Tracks that are neither live streams nor assets have their metadata read
                    // from the uri by FileInfoTask.
                    FileInfoTask task = new FileInfoTask(metaListener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    // No pending item, for example after recreation without one, closes the
                    // progress dialog and shows an error.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_STREAM_INFO);
                                Toast.makeText(
                                        Radio97582.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private View trackInfoView;

    @Override
    public boolean onPrepareOptionsMenu(Menu overflowMenu) {
        return super.onPrepareOptionsMenu(overflowMenu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // The request code is the sound type given in setSoundWithPermission, and the track is the
        // stored pendingIndex. A denied or empty result sets nothing.
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        // Cleared after every result, granted or not, so a later permission request starts fresh.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Restarting after a stop checks what the manager last did with an expandable playlist.
     * EXPANDED expands again; SAVED loads the file when it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97582_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate. The scroll offset is written only
     * while the track info dialog shows; otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        if (pendingItem != null) {
            out.putParcelable("GettingTrackInfo", pendingItem);
        }
        out.putString("LastBad7Html", lastBadHtml);

        out.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Capture the scroll position of the track info dialog.
        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        out.putString("TrackInfoTitle", trackTitle);
        out.putString("TrackInfoAlbum", trackAlbum);
        out.putString("TrackInfoArtist", trackArtist);
        out.putString("TrackInfoYear", trackYear);
        out.putString("TrackInfoShoutcast", trackShoutcast);
        out.putString("TrackInfoDescription", trackDescription);

        out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Capture the status text, but not the view for the status.
        out.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a connection exists or a bind is pending, and registers the
     * three receivers on the local broadcast manager. onStop reverses all of it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the current player type.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound
                && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Create the broadcast receivers.

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist receiver must be registered before a load or expand result arrives;
        // onCreate may already have started one.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * -1 means no swatch color, so the controls keep their background. The text color is applied
     * in either case, where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls
                    = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * sync, unbinds, and unregisters the receivers. View references are dropped so onStart and
     * later handlers find fresh ones, and the progress and blink updates end with the time view
     * visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Radio97582_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also when only a bind is pending matches a bindService already issued.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;

        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        stopRefreshing();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 takes the text color of the toolbar theme when one is set; any other value is used as
     * given. The accent color is derived from it, and the play, pause and stop icons, title and
     * time are tinted with SRC_IN, which keeps the icon shapes and replaces their color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int contrastColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = contrastColor;
            }
        } else {
            textColor = color;
        }

        accentColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Brings cache entries back in line with the files on disk and with the player's state, in the
     * background. The activity field must be assigned before execute, because doInBackground reads
     * the playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio97582 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground says whether any entry changed. A cancelled task
            // leaves the list as it is.
            boolean tracksChanged = (Boolean) result;
            if (isCancelled()) {
                return;
            }
            if (tracksChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // Synchronize the tracks' cache entries with the playlist and
            // the player's state.

            boolean tracksChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // When caching is not allowed, no file counts as existing. Downloaded entries are
                // then reset and completed ones marked incomplete.
                boolean cacheAllowed = NetworkState.isCachingAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean inPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so no row of this list matches it.
                    AudioItem currentItem = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int N = activity.playlist.size();
                    for (int i = 0; i < N && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean matchesCurrent = item.isSameTrack(currentItem);
                        if (activity.cacheService.isItemAvailable(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            boolean itemChanged = false;
                            // An incomplete DOWNLOADED entry becomes completed if its file exists
                            // and goes back to NONE if not. A completed entry whose file is gone
                            // is marked incomplete.
                            if (!cacheItem.completed) {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheAllowed) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String filepath = activity.cacheService.getItemPath(cacheItem.fileName);
                                                File file = new File(filepath);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        itemChanged = true;
                                    } else {
                                        activity.cacheService.setItemCompleted(uri, true);
                                        itemChanged = true;
                                    }
                                }
                            } else {
                                boolean fileExists = false;
                                if (cacheAllowed) {
                                    if (activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filepath = activity.cacheService.getItemPath(cacheItem.fileName);
                                            File file = new File(filepath);
                                            fileExists = file.exists();
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    activity.cacheService.setItemCompleted(uri, false);
                                    itemChanged = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are requested again when downloads are allowed. PLAYING
                            // or STREAMING on a row that is not the service's current track
                            // becomes STOPPED.
                            if (state == CacheItem.CacheState.QUEUED
                                    && downloadAllowed) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.requestDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!inPlaylist || matchesCurrent == false)) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                itemChanged = true;
                            }
                            if (itemChanged) {
                                tracksChanged = true;
                            }
                        }

                        // The current track's entry copies the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. Other player states leave it unchanged.
                        if (inPlaylist && matchesCurrent) {
                            // Mirror the player's state on the current track's entry.
                            AudioCacheService service = activity.cacheService;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    service.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    service.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                tracksChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                service.setItemState(uri, CacheItem.CacheState.PAUSED);
                                tracksChanged = true;
                            }
                        }
                    }
                } else {
                    // No player service; only check the downloaded files.
                    int N = activity.playlist.size();
                    for (int i = 0; i < N && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.isItemAvailable(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (!cacheItem.completed) {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheAllowed) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String filepath = activity.cacheService.getItemPath(cacheItem.fileName);
                                                File file = new File(filepath);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemCompleted(uri, true);
                                    }
                                    tracksChanged = true;
                                }
                            } else {
                                boolean fileExists = false;
                                if (cacheAllowed) {
                                    if (activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filepath = activity.cacheService.getItemPath(cacheItem.fileName);
                                            File file = new File(filepath);
                                            fileExists = file.exists();
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    activity.cacheService.setItemCompleted(uri, false);
                                    tracksChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return tracksChanged;
        }
    }

    /**
     * Without the menu item only the wish is recorded; onCreateOptionsMenu starts the spinner
     * later. With the item its action view becomes the progress layout.
     */
    private void startRefreshing() {
        startProgressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
        }
    }

    /**
     * Clears the progress view and any deferred start, so a menu built later shows no spinner.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes title, time and buttons from the service, but only while it plays this playlist.
     * The title is fetched only when trackTitleView is null, which happens after playTrack or
     * onStop. Any running progress loop is removed before a new one starts, so repeated calls keep
     * one chain.
     */
    private void updatePlaybackUi() {
        if (audioService != null
                && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                AudioService service = audioService;
                int seekPosition = service.getPosition();
                String timeText;
                if (seekPosition != -1) {
                    timeText = TimeFormatter.format(seekPosition);
                } else {
                    timeText = "0:00";
                }

                setTimeText(timeText);
                if (service.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
