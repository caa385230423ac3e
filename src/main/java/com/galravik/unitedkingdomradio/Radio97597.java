/*
 * Runs a radio station screen: a playlist in a RecyclerView with play, pause and stop controls,
 * while a bound AudioService does the actual playback. The playlist is either built at once from
 * resource arrays or, when expandable, loaded and expanded by the Radio97597_PlaylistManager
 * service, whose local broadcasts PlaylistManagerReceiver applies to the playlist field, the
 * adapter and the service. onStart binds the audio service and registers three local receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so every service-dependent path
 * must cope with audioService being null. Row context menus and the options menu lead to ringtone
 * setting through a two-step permission flow, to sharing, to downloads through AudioCacheService,
 * and to a track info dialog filled by background lookup tasks.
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
 * Acts as the control-button click listener and as the adapter's item click and context menu
 * listener, so PlaylistAdapter reports row taps to onItemClick and long presses to
 * onCreateItemContextMenu in this class.
 */
public class Radio97597 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean logEnabled = true;

    /**
     * Starts at -1 and is replaced in onCreate by StationNames.getDefaultId. It is read only when
     * building share text, as the station name used when no item text is available.
     */
    int stationId = -1;

    // Decides whether the parent activity can be reached:
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * permissionRequestCode holds 1, 2 or 3 (ringtone, notification, alarm), and pendingItemIndex
     * holds the playlist row of a sound request that is waiting on a permission. Both go back to
     * -1 when the request completes, is refused or is cancelled. onActivityResult resumes a
     * request only when neither is -1.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * While this flag and the two below are false, the matching context menu entries are not added
     * and their handlers in onContextItemSelected do nothing. All three start false.
     */
    private boolean alarmSoundEnabled = false;
    /**
     * autoPlayTrack holds the AutoPlayTrack extra on a fresh start and -1 otherwise. autoPlayFirst
     * is true on a fresh start that did not come from a notification. Whichever of
     * onServiceConnected and refreshAdapter first has both a playlist and a service consumes them,
     * so an auto-play happens at most once.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    /**
     * Both are taken from the binder's service reference in the service connections. audioService
     * is nulled in onDestroy, and most uses check for null before calling it.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;

    /**
     * audioServiceBinding is true from bindService until the connection is made, and
     * audioServiceBound is true after it. onStart binds only when both are false, and onStop
     * unbinds when either is true, so a bind still in flight is undone as well.
     */
    private boolean audioServiceBinding = false;

    private boolean audioServiceBound = false;
    private boolean cacheServiceBound;

    private CacheHandle cacheHandle;

    private CacheSyncTask cacheSyncTask;

    /**
     * Rotation of the default display, read in onCreate. It stays -1 if getDefaultDisplay returns
     * nothing.
     */
    private int displayRotation = -1;

    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;

    /**
     * True when the resource arrays describe a playlist the manager service must expand. It
     * decides whether onStop saves the list and whether onRestart reloads or re-expands it, and it
     * is kept in the saved instance state.
     */
    private boolean playlistIsExpandable;

    /**
     * progressWhenReady records a spinner request made before the options menu existed, and
     * onCreateOptionsMenu honours it. needRefreshAction decides whether the refresh item is kept
     * in the menu at all. Both survive recreation through the saved state.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retainingInstance;

    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private Playlist playlist;

    /**
     * Found lazily by setTimeText and used by the blink timer and the one-second progress refresh.
     * Both of those skip their work while it is null.
     */
    private TextView timeCurrentView;

    /**
     * Read and then flipped by each blink tick. It starts false, so the first tick hides the
     * label.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it from lookup callbacks run on the
     * activity's thread, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Looked up lazily by id wherever they are needed, so null only means the lookup has not been
     * done yet or found nothing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Tint for the control icons and labels. applyToolbarTheme replaces the starting value with
     * the theme text colour or with a given swatch icon colour.
     */
    private int iconColor = -536870913;

    private int toolbarColor;

    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart registers
     * only when the field is null, and onStop unregisters and clears it, so repeated starts never
     * register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop. Until
     * then, position updates set only the time text.
     */
    private SeekBar seekBar;

    // Used to check whether the current title is the track title, "No track", or blank:
    private String statusText;

    /**
     * A null value makes setTrackTitle look the view up again. updateNowPlayingUi treats null as a
     * cue to show the service's title again, which is why playTrackAt and onStop clear it.
     */
    private TextView trackTitleView;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /*
     * Formats a string that identifies the media being played.
     * Includes the title with album, artist and year, if known; and the URL, if this is a Shoutcast stream.
     */
    private String formatListeningTo(AudioItem item) {
        // Examples: title "Song", album "LP", artist "Band" and year "1999" give "Song (LP, Band,
        // 1999)". With only artist and year it gives "Song (Band, 1999)". A Shoutcast item then
        // gets a space and its URL appended. Without a title the URL alone is used, and with
        // neither, an empty string is returned.
        String listeningTo = "";
        // A null item, or one with neither a title nor a URL, leaves the result empty.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean has_album = album != null && album.length() > 0;
                boolean has_artist = artist != null && artist.length() > 0;
                boolean has_year = year != null && year.length() > 0;
                if (has_album || has_artist || has_year) {
                    title += " (";
                    if (has_album) {
                        title += album;
                        if (has_artist) title += ", " + artist;
                        if (has_year) title += ", " + year;
                    }
                    else if (has_artist) {
                        title += artist;
                        if (has_year) title += ", " + year;
                    }
                    else if (has_year) {
                        title += year;
                    }
                    title += ")";
                }
                // Only items that report a shareable URI get it appended. The title is never empty
                // in this branch, so a space always separates it from the URI.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                listeningTo = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        // Empty text returns an empty string rather than the formatted listening_to text, so
        // callers test its length to fall back to the station name.
        if (listeningTo.length() == 0) return "";
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * With WRITE_EXTERNAL_STORAGE already granted, maps request code 1, 2 or 3 to the ringtone,
     * notification or alarm type and starts at once; any other code only clears the pending state.
     * Without it, the code and index are stored and the permission is requested, after an
     * explanation dialog when the system asks for a rationale. The answer then arrives in
     * onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        // We need the WRITE_EXTERNAL_STORAGE permission:
        permissionRequestCode = requestCode;
        // Both values are stored before the check because the dialog callbacks and
        // onRequestPermissionsResult run later and must know which request and which row to
        // finish.
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Permission granted.
            switch (requestCode) {
                case 1:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request finished synchronously, so no later callback needs the pending values.
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        } else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation. Then after the user dismisses the message, re-try the request.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Asks again with the stored code, so
                                        // onRequestPermissionsResult can match it and start the
                                        // sound for pendingItemIndex.
                                        ActivityCompat.requestPermissions(Radio97597.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, abandons the pending
                                        // request in the same way as dismissing the dialog does.
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                // Callback onRequestPermissionsResult will be called on result.
            }
        }
    }

    /**
     * Sends a LOAD action to the playlist manager with the playlist file name and a maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver. onCreate passes 0 while the track info dialog is
     * involved and 86,400,000 (24 hours) otherwise.
     */
    private void loadPlaylistIfStale(long maxAgeMilliSex) {
        // Load the saved playlist:
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97597.PlaylistManager.action.LOAD",
                null, this, Radio97597_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97597_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSex);
        startService(intent);
    }

    /**
     * Called by the stream lookup listener in onPrepareDialog, and directly with
     * TrackInfo2.empty() for a URL that failed before. It clears the pending lookup and then, on
     * the handler, swaps the wait dialog for the track info dialog. The text goes into the track
     * fields rather than into the dialog because onPrepareDialog reads them from there and
     * onSaveInstanceState keeps them.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posting moves the dialog calls onto the activity's thread, whichever thread
            // delivered the result.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_INFO_WAIT);

                    String title = "";
                    String artist = "";
                    String album = "";
                    String year = "";
                    String shoutcast = "";
                    String description = "";

                    // TrackInfo2.empty() is compared by identity, so only that instance counts as
                    // "no info".
                    if (info == null || info == TrackInfo2.empty()) {
                        title = item.title;
                    } else {
                        // With info, the song title goes under the item title after two line
                        // breaks, and the Shoutcast block lists status, current and unique
                        // listeners, peak, maximum and bitrate, one per line. Example: item title
                        // "Radio" with song "Tune" gives "Radio", a blank line, then "Tune"; an
                        // empty song title leaves just "Radio".
                        String crlf = System.getProperty("line.separator");
                        description = info.getSongTitle();
                        if(description.length() > 0) title = item.title + crlf + crlf + description;
                        else title = item.title;
                        shoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + crlf;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are always empty strings on this path, so
                    // onPrepareDialog hides their rows. The description comes from the item, not
                    // from the lookup.
                    trackTitle = title;
                    trackArtist = artist;
                    trackAlbum = album;
                    trackYear = year;
                    trackShoutcast = shoutcast;
                    trackDescription = item.description;
                    // A new track's dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, which may be the
     * same object, then stores it under PREF_PLAYLIST_MODE. resolvePlaylistMode reads that value
     * first, so the choice also applies to later builds and loads. A non-empty toast text is shown
     * last.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist playingList = null;
        if (audioService != null) playingList = audioService.getPlaylist();
        if (playingList != null) playingList.shuffleMode = mode;
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Works like setPlaylistMode, except that the service is told through its own setRepeatMode
     * and the value is stored under PREF_REPEAT_MODE. resolveRepeatMode applies that value when a
     * playlist is loaded or expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument.
     * Dismissing the dialog by back or an outside touch reaches the cancel listener instead, so
     * callers pass both listeners to clear their pending state on every path.
     */
    private void showPermissionDialog(String message,
                                      android.content.DialogInterface.OnClickListener onClickListener,
                                      android.content.DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause replaces play only when the service is playing and holds this activity's playlist.
        // While another playlist plays, this screen still shows the play button.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Returns true if the URL is set and differs from the last URL that failed.
     */
    private boolean isNotLastBadUrl(String url) {
        // A null URL returns false, so onPrepareDialog treats a live stream without a URI like a
        // known bad one and shows empty info.
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Used when Settings.System.canWrite is false. It records the pending request, explains why
     * access is needed, and on OK opens the system write-settings screen for this package with
     * request code 50. onActivityResult checks canWriteSettings again and, if it is now allowed,
     * continues with setRingtoneWithPermission for the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                                Radio97597.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Created on first use and then reused, with only its text replaced for each new message.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Set in applyToolbarTheme to the theme accent colour derived from iconColor.
     */
    private int activeIconColor = -536870913;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Only a request that is still pending is resumed; both values are -1 once a
                    // dialog was cancelled or the request ended.
                    if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        // Other request codes, and 50 as well, still reach the superclass afterwards.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Codes 1 to 3 are the sound requests raised by setRingtoneWithPermission, and the row comes
     * from pendingItemIndex stored before asking. An empty result array, as after a cancelled
     * request, starts nothing. The pending state is cleared whatever happened, including for codes
     * handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this activity's playlist to the service before the play action,
                    // so pressing play makes this list the playing one. It starts at the
                    // playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent play = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    play.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", trackIndex);
                    play.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                    startService(play);
                    // Analytics:
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, prev and next go to the service. Otherwise
                // only the local current index moves and the adapter redraws the current-row mark,
                // without starting playback.
                if (isPlayingPlaylist()) {
                    Intent previous = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(previous);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Radio97597.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(next);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Radio97597.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle is based on resolvePlaylistMode, which reads the stored preference
                // before the playlist's own field.
                Playlist.ShuffleMode mode = resolvePlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist it
                // counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items added in onCreateItemContextMenu carry the action in the group id and the playlist
        // row in the item id. An item id of -1 and unknown groups go to the superclass, while
        // every handled group returns true even when its checks stopped it early.
        int id = item.getItemId();
        if (id != -1) {
            id = item.getGroupId();
            int position = item.getItemId();
            switch (id) {
                case 1:
                    // Setting a system sound needs write-settings access first and storage
                    // permission second. Each step that is missing starts its own flow with the
                    // same request code and row, and the flows hand over to each other.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Tell other people what you are listening to:
                                String listeningTo = formatListeningTo(audioItem);
                                // Falls back to the station name when the item has neither a title
                                // nor a URL.
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }
                                // Create the intent
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // Do it:
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Track information:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The lookup itself starts in onPrepareDialog for DIALOG_INFO_WAIT,
                            // which reads pendingItem, so it is set before showDialog.
                            pendingItem = audioItem;
                            showDialog(DIALOG_INFO_WAIT);
                        }
                    }
                    break;
                case 11: {
                    // Download and play:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        break;
                    }
                    if (!audioItem.isDownloadable()) {
                        break;
                    }
                    if (audioItem.type.isLiveStream()) {
                        break;
                    }
                    // Download and play wraps a play request for this row in a PendingIntent that
                    // the cache service fires when the download is complete. A second
                    // PendingIntent that loads the saved playlist travels inside it. Each
                    // PendingIntent gets its own request code from IdGenerator, so they are not
                    // treated as the same intent.
                    int requestId = IdGenerator.next();
                    String title = audioItem.title;
                    // Start playing the item when its download is complete:
                    Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio97597_PlaylistManager.getPackagePrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                    }
                    // Lets the audio service load the playlist:
                    Intent loadPlaylistIntent = Radio97597_PlaylistManager.createLoadIntent(this, "Radio97597_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE);
                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (playPendingIntent != null) {
                        if (audioCacheService != null) {
                            // Through a bound cache service, the file is not kept after the
                            // download and plays when ready. Without a binding, the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true and the play
                            // PendingIntent.
                            boolean keepDownloaded = false;
                            boolean playWhenReady = true;
                            audioCacheService.downloadItem(audioItem.uri, keepDownloaded, playWhenReady, playPendingIntent);
                        } else {
                            Intent download = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                            download.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(download);
                        }
                        // Analytics:
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case 12: {
                    // Download:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        break;
                    }
                    if (!audioItem.isDownloadable()) {
                        break;
                    }
                    if (audioItem.type.isLiveStream()) {
                        break;
                    }
                    // Download only: the same checks as above but no play intent, and the unbound
                    // path sets AUTOPLAY false.
                    if (audioCacheService != null) {
                        audioCacheService.requestDownload(audioItem.uri);
                    }
                    else {
                        Intent download = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                        download.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                        startService(download);
                    }
                    break;
                }
                case 13: {
                    // Cancel pending download:
                    if (playlist == null || audioCacheService == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        break;
                    }
                    audioCacheService.cancelDownload(audioItem.uri);
                    break;
                }
                case 14:
                case 15:
                    // Play:
                    playTrackAt(position);
                    // Analytics:
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: {
                    // Pause:
                    boolean doPause = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop act only when the service is playing this same
                            // playlist and the chosen row is its current index. Autoplay is turned
                            // off before the action is sent.
                            doPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (doPause) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent pause = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(pause);
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop:
                    boolean doStop = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            doStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (doStop) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent stop = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(stop);
                            }
                        }
                    }
                    break;
                }
                case 18: {
                    // Go back to the beginning of the track:
                    if (audioService != null && playlist != null) {
                        // When the row is the service's current track, playback is reset and the
                        // row's cached progress is set to 0. For any other row only the stored
                        // progress is zeroed, and that also counts as a reset so the list redraws.
                        // Without a cache service and with a different row, nothing changes.
                        int progress = 0;
                        boolean doReset = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (doReset) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), progress);
                            }
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), progress);
                            doReset = true;
                        }
                        if (doReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete download:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem item_ = playlist.getItem(position);
                    if (item_ == null) {
                        break;
                    }
                    // Deletes the cached file through the bound service or, failing that, with a
                    // DELETE intent naming the item's URI.
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(item_.uri);
                    }
                    else {
                        Intent delete = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item_.uri);
                        startService(delete);
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;

        } else return super.onContextItemSelected(item);

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97597_activity_title);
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
        // Reachability of the parent screen is decided by the shared parentChecker with the
        // "material" style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the controls stub, wires the three buttons, sets up the list, restores the dialog
     * and status state, and then either builds the playlist from resources at once or asks the
     * playlist manager for it. Services are bound in onStart, not here, so the playlist and the
     * service may arrive in either order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Use Material Design style toolbar:
        setToolbarTitle(R.string.Radio97597_activity_title);

        // Swaps the music_controls stub for the radio_controls layout. With NO_ID the inflated
        // root keeps the id from its own layout, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, so the RecyclerView can skip relayout of the
        // whole list on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // Restore saved state:
        boolean showTrackInfo = false;
        // A saved pendingItem means a lookup was under way, which makes showTrackInfo true and
        // forces a maximum age of 0 for the playlist load below. A saved status text is shown
        // again straight away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) showTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Are we starting fresh? or from a notification?
        boolean playNow = false;
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // The AutoPlayTrack extra is used only on a fresh start, so recreation after rotation
            // does not start the track again. A start marked fromNotification turns off playing
            // the first track.
            autoPlayTrack = (savedInstanceState == null) ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            playNow = startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = (savedInstanceState == null && !playNow);

        // When the manager is not already busy, an expandable playlist is requested from the saved
        // file with an age limit, and a fixed one is built right here from the resource arrays.
        if (!Radio97597_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio97597_track_types, R.array.Radio97597_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                long nMillisecs = 86400000L;
                // Always reload if the track info dialog window is being shown:
                if (showingTrackInfo || showTrackInfo) nMillisecs = 0;
                loadPlaylistIfStale(nMillisecs);
            }
            else {
                // Otherwise, this must come from local resources:
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The builder gets the same path and modes as refreshPlaylist. Repeat starts OFF
                // here even if REPEAT_MODE is stored, because only loaded or expanded playlists
                // take resolveRepeatMode.
                expander.path = "Radio97597/radio_playlist_468639_504518_97597";
                expander = expander.addTracks(this,
                        R.array.Radio97597_track_files, R.array.Radio97597_track_titles,
                        R.array.Radio97597_track_descriptions, R.array.Radio97597_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = resolvePlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy, so no new request is made and its broadcast will deliver the
            // playlist. A fresh start still computes the expandable flag so the refresh item
            // appears, and a running expansion shows the spinner now or once the menu exists.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio97597_track_types, R.array.Radio97597_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio97597_PlaylistManager.isExpanding(this)) startRefreshProgress();
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the orientation of the default display:
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the tint from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * True while the track info dialog should be up. Its OK and cancel clear it, it is saved
     * across recreation, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    private static final int DIALOG_INFO_WAIT = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Scroll offset of the info text. It is read from the view in onSaveInstanceState and applied
     * through a post in onPrepareDialog.
     */
    int trackInfoScrollY;

    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: the info dialog keeps its inflated view in trackInfoView so
        // onPrepareDialog can refill it on each show, and the wait dialog is an indeterminate
        // progress dialog whose cancel stops the lookup.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_INFO_WAIT:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                String message = getString(R.string.getting_track_info);
                dlg.setMessage(message);
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled. When the result already cleared
                        // pendingTask, cancelling does nothing and the result handling removes the
                        // dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_INFO_WAIT);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same content layout as onCreate does.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup task and drops the pending item and the service reference;
        // unbinding and unregistering were already done in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Repeat items count as handled only when a playlist exists; otherwise they go on to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // Shuffle items set the mode but still report unhandled, so the superclass also
                // receives them.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh play list:
                saveListState();
                // Saves the scroll position first, then starts a full expansion that ends with
                // PLAYLIST_EXPANDED or an ERROR broadcast.
                refreshPlaylist();
                // Analytics:
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            case R.id.share:
                String listeningTo = "";
                // Share text prefers the service's now-playing text, skipping the no-track
                // placeholder, plus the current item's shareable URI. Next comes the local current
                // item through formatListeningTo, and last the station name, so the shared text is
                // never empty.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item_ = audioService.getCurrentItem();
                    if (item_ != null && item_.hasShareableUri()) {
                        if (listeningTo.length() > 0) listeningTo += " ";
                        listeningTo += item_.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item_ = playlist.getCurrentItem();
                    listeningTo = formatListeningTo(item_);
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                // Create the intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                // Do it:
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        if (handled) return true;
        else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, and refreshAdapter scrolls back to it.
        saveListState();
        retainingInstance = false;
    }

    /**
     * URL whose status page lookup last failed with a not-status-page or request error. The stream
     * task listener writes it, hence volatile, and it is saved as LastBad7Html. Streams with this
     * URL skip the lookup and show empty info.
     */
    volatile String lastBadUrl;
    /**
     * The running lookup task and its item. pendingItem is saved with the instance state so
     * onCreate knows a lookup was interrupted.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingItem;
    /**
     * Text for the track info dialog, set by showTrackInfoDialog or restored in onCreate. A null
     * or empty field hides its rows, except the title, which shows a placeholder instead.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Runs on every showDialog. For the info dialog it copies the track fields into the views; for
     * the wait dialog it starts the lookup that suits the pending item, so showing the wait dialog
     * is what launches the work.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Skipped once showingTrackInfo is false, and the dialog then keeps its earlier
                // contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView widget;
                    widget = (TextView) trackInfoView.findViewById(R.id.title_text);
                    String title = trackTitle;
                    // An empty title becomes the track_has_no_title string, so the title row is
                    // never hidden.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    if (widget != null) widget.setText(title);

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    widget = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows or hides three views together: its heading, its
                    // separator line and its text.
                    if (trackArtist == null || trackArtist.length() == 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (widget != null) widget.setVisibility(View.GONE);
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (widget != null) {
                            widget.setText(trackArtist);
                            widget.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    widget = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum == null || trackAlbum.length() == 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (widget != null) widget.setVisibility(View.GONE);
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (widget != null) {
                            widget.setText(trackAlbum);
                            widget.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    widget = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear == null || trackYear.length() == 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (widget != null) widget.setVisibility(View.GONE);
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (widget != null) {
                            widget.setText(trackYear);
                            widget.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    widget = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast == null || trackShoutcast.length() == 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (widget != null) widget.setVisibility(View.GONE);
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (widget != null) {
                            widget.setText(trackShoutcast);
                            widget.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    widget = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription == null || trackDescription.length() == 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (widget != null) widget.setVisibility(View.GONE);
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (widget != null) {
                            widget.setText(trackDescription);
                            widget.setVisibility(View.VISIBLE);
                            // Must do the following after the text above is set:
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text has been laid
                                // out, restoring the saved offset rather than a position measured
                                // for the old text.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, Radio97597.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            break;
            case DIALOG_INFO_WAIT: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams query their status page unless that URL failed before. Other
                    // items read their tags with an asset or file task that reports to
                    // Radio97597TrackInfoCallback.
                    if (item.type.isLiveStream()) {
                        if (isNotLastBadUrl(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.ResolveListener receiver = new StreamInfoTask.ResolveListener() {
                                public void onResolved(TrackInfo2 info) {
                                    showTrackInfoDialog(item, info);
                                }
                                public void onError(String url, int code) {
                                    if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST)
                                        lastBadUrl = url;
                                    // The lookup ends here: the progress dialog gives way to the
                                    // error toast.
                                    pendingTask = null;
                                    pendingItem = null;
                                    // Runs the toast task on the current thread once the failed
                                    // lookup has been cleared.
                                    new Radio97597ToastTask(Radio97597.this).run();
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(receiver);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else { // empty TrackInfo2
                            showTrackInfoDialog(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback receiver = new Radio97597TrackInfoCallback(this, item);
                        // Assets are opened by path, prefixed with the playlist folder when one is
                        // set. Example: folder "music" and uri "a.mp3" open "music/a.mp3". A
                        // failure to open clears the pending state and shows a toast naming the
                        // track.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(receiver);
                            pendingTask = assetTask;
                            try {
                                String file = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(file);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_INFO_WAIT);
                                            String message = getString(R.string.unable_to_get_track_info, item.title);
                                            Toast.makeText(Radio97597.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(receiver);
                            pendingTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item, as after an earlier lookup cleared it: the wait dialog is
                    // removed and a toast without a track name is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_INFO_WAIT);
                                String message = getString(R.string.unable_to_get_track_info, "");
                                Toast.makeText(Radio97597.this, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Whether or not this activity's playlist is the one loaded in AudioService.
     */
    private boolean isPlayingPlaylist() {
        // False whenever the service is not connected, so the UI updates that depend on it wait
        // for onServiceConnected.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /*
     * Whether the cached file for the given key exists.
     */
    private boolean cachedFileExists(String key) {
        // Resolves the key to a path through the cache service. It is false without a service and
        // for a null or empty key.
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getItemPath(key)).exists();
    }

    /*
     * Keeps the current track of the service when it plays the same playlist,
     * then hands the loaded playlist to the service.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds the same list as the activity, no index is
                // copied. A service list that is a different playlist is left alone, and the
                // method returns before setPlaylist.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service list's current index is kept unless that slot no longer holds
                    // the service's current item. In that case the item is looked up in the loaded
                    // list first by identity and then by URI. Example: the service is at index 3
                    // but plays item X, and the loaded list has X at 5, so the loaded list's
                    // current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, so the loaded
                // list marks the right row.
                loaded.playbackState = audioService.getState();
            }
            // The loaded list is also handed over when the service had no playlist yet.
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that brings the cache database in line with the files on disk and with the
     * service's playback state for each playlist item. It returns whether anything changed so
     * onPostExecute can redraw the list. The activity field must be set before execute, because
     * every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97597 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Caching and download permissions are read once per pass from NetworkState.
                boolean keepCached = NetworkState.isCachingAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item = null;
                    // When another playlist is active, rows are compared with AudioItem.empty()
                    // instead of the service's current item.
                    if (playlistActive) item = activity.audioService.getCurrentItem();
                    else item = AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean playingItem = audioItem.isSameTrack(item);
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A completed entry is marked incomplete when caching is off or
                                // its file is gone. A DOWNLOADED entry is marked completed when
                                // caching is allowed and the file exists, and reset to NONE
                                // otherwise.
                                if (cacheItem.completed) {
                                    // The file may have been deleted without updating the cache DB:
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are requested again only when downloads are allowed
                                // and the item is a downloadable non-stream. PLAYING or STREAMING
                                // marks on any row other than the service's current item of this
                                // list become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Put back in the download queue:
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) activity.audioCacheService.requestDownload(audioItem.uri);
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistActive || !playingItem) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item then gets STREAMING, PLAYING or PAUSED from the
                            // live service state, overriding whatever the cache held for it.
                            if (playlistActive && playingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; rows needing no change are
                    // skipped by continue, so they do not set changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCompleted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled pass, as cancelled by onStop, leaves the list alone.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause sets this back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a lookup runs, and its presence is what makes onCreate
        // load the playlist with a maximum age of 0.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is read from the live view, so recreation restores where the user had
                // scrolled.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, the manager's stored status decides: EXPANDED starts a new
        // expansion, SAVED a load with the 86,400,000 ms limit, and any other status does nothing.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97597_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
    public void onStart() {
        super.onStart();

        // The preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent that carries player type 3, creating the service if needed.
        // The result arrives in audioServiceConnection.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            // Bind to AudioService:
            Intent start = new Intent("com.galravik.unitedkingdomradio.audio.action.START",
                    null, this, AudioService.class);
            start.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The audio service receiver listens for state, now-playing text, position, track and
            // error broadcasts; the same three receiver blocks below follow the pattern of
            // registering only when unregistered.
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97597.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97597.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97597.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes from a service connection kept from earlier; a new connection calls this again
        // in onServiceConnected.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the current playlist for later use:
        if (playlistIsExpandable && !Radio97597_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Stops the cache pass, so its result never reaches a stopped activity.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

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

        // updateNowPlayingUi in onStart posts the refresh again while playing, and
        // onServiceConnected starts the blinking again for a paused service.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Cleared so they are looked up again, and so updateNowPlayingUi shows the title again
        // after the next start.
        trackTitleView = null;
        seekBar = null;

        // The spinner is dropped here, and a running expansion shows it again only when onCreate
        // or a new refresh starts it.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchIconColor) {
        // -1 means no swatch colour: the control bar keeps its background, and the icons still get
        // the swatch icon colour or the theme tint.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchIconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat modes live in this named file, while list scroll state uses
        // getPreferences, which is kept per activity.
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", MODE_PRIVATE);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored while the service plays another playlist or is not connected.
            if (!isPlayingPlaylist()) return;
            AudioService.PlaybackState state;

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {

                String value = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; valueOf throws on null or on
                // unknown text.
                state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button, stops blinking
                    // and resets the seek bar and time to 0:00.
                    case Preparing: {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped resets the seek bar and time and blanks the title, unless the title
                    // already shows the no-track text.
                    case Stopped: {
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing refreshes the title and time and restarts the one-second refresh
                        // through updateNowPlayingUi.
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }
                    // Paused starts the blinking of the time label; each other state stops it and
                    // leaves the label visible.
                    case Paused: {

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Updates the mark on the currently playing track:
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The same position value drives the seek bar, when one has been found, and
                    // the time text.
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText  = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped, new text
                // is blanked unless the title already shows the no-track string, so a stopped
                // player does not show an old title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors replace the title line rather than raising a dialog.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each tick sets the time label's visibility from timeBlinkVisible and then flips the flag, so
     * successive ticks alternate hidden and shown.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                int visibility = View.INVISIBLE;
                if (timeBlinkVisible) visibility = View.VISIBLE;
                timeCurrentView.setVisibility(visibility);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * On connect, takes the service from the binder's reference and refreshes the now-playing
     * display. An empty service gets this list without autoplay, and a service already holding the
     * same list replaces the local one, so both share one object and the adapter switches to it.
     * Any pending auto-play then runs once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;

            updateNowPlayingUi();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    // The service's playlist replaces the local one when they are the same:
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                if (autoPlayTrack >= 0) {
                    // This reads as isStopped() || (isPaused() && not same): a stopped service
                    // always starts the track, and a paused one only when it was paused on another
                    // playlist. Example: paused on this list means no auto-play, and the paused
                    // position is kept.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !same) {
                        playTrackAt(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference, and
            // playTrackAt uses that case to bind again.
            audioServiceBound = false;
        }
    };

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a missing adapter position, are ignored.
        if (index < 0) return;
        playTrackAt(index);
        // Analytics:
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu with the action in the group id and the row in the item id, which
     * onContextItemSelected decodes. Track info is offered only for an existing item, and ringtone
     * only when the device has a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasCellularPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so saved state and the Stopped
        // checks compare against the text last meant to be shown.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 there is no runtime write-settings grant, so access counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasCellularPhone() {
        TelephonyManager manager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used here have labels; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and that a phone exists for the ringtone type. The first
     * failure shows a toast. Otherwise SetRingtoneService gets the item, the playlist folder and
     * the type, and SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
     */
    private void startSetRingtone(int index, int type) {
        String message;
        if (!isExternalStorageMounted()) {
            // Tell user we can't write to external storage:
            message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)
            );
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item == null) {
                message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                // Tell user you can't set a stream as a ringtone:
                message = getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeLabel(type)
                );
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                // Ringtones are not available on devices without a phone:
                message = getString(R.string.unable_to_set_ringtone_on_wifi);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                // Start a service:
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * Sets the local current index and takes the item from the adapter. Only with both an item and
     * a service does it hand over the playlist with autoplay off and send the play action with the
     * index.
     */
    private void playTrackAt(int track) {
        if (playlist != null) playlist.setCurrentIndex(track);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = adapter.getItem(track);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent play = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            play.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", track);
            startService(play);
            // Cleared so updateNowPlayingUi shows the new track's title.
            trackTitleView = null;
            // After a lost connection the play intent doubles as the bind intent; otherwise the
            // display is refreshed at once.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect, makes audio_cache.dat the active cache and passes Radio97597_cache.dat
            // to mergeAndDeleteCache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97597_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // cacheHandle is dropped with the connection.
            cacheHandle = null;
        }
    };

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Order of sources: the stored preference, then the local playlist, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String saved = preferences != null ? preferences.getString(PREF_PLAYLIST_MODE, null) : null;
        if (saved != null) mode = Playlist.ShuffleMode.valueOf(saved);
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Only the stored preference or OFF; unlike shuffle, the playlist and service are never
     * consulted.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        String saved = preferences != null ? preferences.getString(PREF_REPEAT_MODE, null) : null;
        return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
    }

    private void applyToolbarTheme(int imageColor) {
        // Use the theme's tint color unless one is given:
        if (imageColor == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                imageColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                iconColor = imageColor;
            }
        } else {
            iconColor = imageColor;
        }
        activeIconColor = iconColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            // activeIconColor starts as iconColor and becomes the theme accent only when the
            // toolbar theme attribute resolves.
            activeIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), iconColor);
        }
        // Apply tinting to images:
        ImageView image = null;
        // Only the play, pause and stop icons and the title and time labels are tinted.
        image = (ImageView) findViewById(R.id.play);
        if (image != null) image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView label;
        label = (TextView) findViewById(R.id.track_title);
        if (label != null) label.setTextColor(iconColor);
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) label.setTextColor(iconColor);
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    private void setTimeText(String timeText) {
        // The view is found once and reused; if the layout lacks it, the text is dropped.
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(timeText);
    }

    private void updateNowPlayingUi() {
        if (audioService != null) {
            // Only acts while the service plays this playlist; otherwise the display is left as it
            // was.
            if (isPlayingPlaylist()) {

                if (audioService.hasCurrentTrack()) {
                    // A null trackTitleView marks a title not shown since the view was dropped, as
                    // onStop and playTrackAt do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timerString;
                    // getPosition returns -1 when there is no position, and that shows as 0:00.
                    // Example: a position of 65000 is passed to TimeFormatter.format.
                    if (position != -1) {
                        timerString = TimeFormatter.format(position);
                    }
                    else {
                        timerString = "0:00";
                    }
                    setTimeText(timerString);
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // Starts the one-second refresh, and progressUpdater then keeps posting
                        // itself while playing. A refresh already running is removed first.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }

                // Display play or pause button:
                updatePlayPauseButtons(audioService.isPlaying());

            }
        }
    }

    // Updates the progress display every second while playing:
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // Reposts itself every 1000 ms only while the service is playing, so the loop ends
                // by itself after pause or stop.
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String timerString = TimeFormatter.format(progress);
                        setTimeText(timerString);
                    } else {
                        seekBar.setProgress(progress);
                        String timerString = "0:00";
                        setTimeText(timerString);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        String timerString = TimeFormatter.format(progress);
                        setTimeText(timerString);
                    } else {
                        String timerString = "0:00";
                        setTimeText(timerString);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playing is computed before the field changes: it is true when the service has no
            // playlist or holds the same list as the current local one, and in that case the new
            // object is pushed to the service after syncing.
            if ("com.galravik.unitedkingdomradio.Radio97597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Load complete - refresh the display:
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode defaultRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode defaultMode = resolvePlaylistMode();
                // The list is read through the manager's static getCurrentPlaylist; a null result
                // leaves everything as it was.
                Playlist loaded = Radio97597_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // A loaded list always starts with the resolved repeat and shuffle modes,
                    // whatever was saved in it.
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded list is saved straight back with the new modes.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // A service found paused on this list starts the time label blinking again.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.galravik.unitedkingdomradio.Radio97597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load failed - need to re-expand it:
                refreshPlaylist();
            } else if ("com.galravik.unitedkingdomradio.Radio97597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a load, but no save here, because refreshPlaylist asked the
                // manager to save after expanding.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode defaultRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode defaultMode = resolvePlaylistMode();
                Playlist expanded = Radio97597_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not an expanded list arrived.
                stopRefreshProgress();
            } else if ("com.galravik.unitedkingdomradio.Radio97597.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.Radio97597.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; other statuses are ignored. A status
                // name that is not a PlaylistStatus constant makes valueOf throw.
                String value = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Publishes a playlist built with only the path and modes as the manager's current playlist,
     * then asks the manager to expand the resource arrays and save the result to the playlist
     * file. The spinner starts now and stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void refreshPlaylist() {
        // Reload and expand the playlist:
        Intent intent = new Intent(
                "com.galravik.unitedkingdomradio.Radio97597.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio97597_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97597/radio_playlist_468639_504518_97597";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = resolvePlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio97597_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97597_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97597_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97597_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97597_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97597_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Insert the matching menu resource:
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is kept as a toolbar action with its own icon when enabled and removed otherwise.
        if (shareMenuEnabled) {
            MenuItem share_item = menu.findItem(R.id.share);
            if (share_item != null) {
                share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share_item != null) {
                    share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept so the spinner methods can swap its action view. A spinner
        // requested before the menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Without a menu item yet, only progressWhenReady is set, and onCreateOptionsMenu applies it
     * once the menu exists.
     */
    private void startRefreshProgress() {
        boolean showLater = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            showLater = false;
        }
        progressWhenReady = showLater;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Creates the adapter on the first call, with this activity as its three listeners, or gives
     * the existing adapter the current playlist. It then restores the scroll position and runs a
     * pending auto-play if the service is connected. autoPlayFirst is cleared whenever both a
     * playlist and a service exist, even when no track starts.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio97597
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist shared = audioService.getPlaylist();
                boolean same = playlist.isSamePlaylist(shared);
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                Playlist shared = audioService.getPlaylist();
                boolean same = playlist.isSamePlaylist(shared);
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the row saved as listIndex, or to the top when nothing was saved.
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION when no row is fully visible, stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    // Also remember the player state and the current track:
                    if (playlist != null) {
                        // The playlist's playback state name and current index are stored in the
                        // same commit as the scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list is not placed in the intent: it is handed to the manager through
     * setCurrentPlaylist, and the intent names only the file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.galravik.unitedkingdomradio.Radio97597.PlaylistManager.action.SAVE",
                null, this,
                Radio97597_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97597_playlist.json");
        Radio97597_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
