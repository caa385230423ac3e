/*
 * Shows one radio station's playlist and drives playback through AudioService, which it binds in
 * onStart and releases in onStop. The track list comes from Radio97562_PlaylistManager:
 * loadPlaylist or expandPlaylist sends a request, and the result comes back as a local broadcast
 * to PlaylistManagerReceiver. That receiver installs the list, reconciles it with the service
 * through syncServicePlaylist and refreshes the list view. Playback changes arrive the same way
 * through AudioServiceReceiver and update the title, time, seek bar and play/pause buttons.
 * Context menu entries lead to ringtone setting behind two permission steps, to sharing, to cache
 * actions and to a track info dialog filled by background lookups.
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

import com.galravik.unitedkingdomradio.AudioService.PlaybackState;
import com.galravik.unitedkingdomradio.CacheItem.CacheState;
import com.galravik.unitedkingdomradio.Playlist.RepeatMode;
import com.galravik.unitedkingdomradio.Playlist.ShuffleMode;
import com.galravik.unitedkingdomradio.PlaylistAdapter.ContextMenuListener;
import com.galravik.unitedkingdomradio.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for PlaylistAdapter. Every row therefore reports to onItemClick,
 * onCreateItemContextMenu and onContextItemSelected here.
 */
public class Radio97562 extends AndromoActivity implements
        View.OnClickListener, ItemClickListener, ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set in onCreate and needed by onStart and onStop to register and unregister the three
     * receivers. It delivers only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Filled by playerServiceConnection when the bind completes and cleared only in onDestroy.
     * Before the first connection it is null, which is why nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once onServiceConnected has run. serviceBinding is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending. onStop
     * unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set only by cacheServiceConnection. When it is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with a DOWNLOAD or DELETE
     * intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop, so a reconciliation pass does not outlive the visible
     * activity.
     */
    private PlaylistLoadTask cacheTask;
    /**
     * Each receiver is created and registered in onStart and set back to null in onStop; the null
     * checks keep repeated onStart calls from registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlayerType playerMode = PlayerType.STREAM;

    // Permission request code waiting for the user's answer.
    private int permissionRequestCode = -1;
    // Track index waiting for the user's answer.
    private int permissionTrackType = -1;

    /**
     * -1 means no station id has been chosen yet; onCreate replaces it with
     * StationNames.getDefaultId, and the share paths pass it to StationNames.getName for the
     * fallback text.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Starting colors only; onCreate calls applyToolbarColor, which overwrites both before the
     * controls are shown.
     */
    private int toolbarIconColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;
    private View infoView;
    /**
     * These flags gate each context menu entry twice: onCreateItemContextMenu adds the entry only
     * when its flag is true, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in onSaveInstanceState and compared with the no_track string by AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Flipped by the blinkHandler runnable on each tick so the time view alternates between
     * visible and invisible while paused.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity object is built, so posts run on the main thread; task callbacks
     * use it to touch dialogs and fields safely from the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Contents of the track info dialog. They are filled just before
     * showDialog(TRACK_INFO_DIALOG), read in onPrepareDialog, and carried across recreation
     * through the saved instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched. A non-null value is saved as GettingTrackInfo,
     * and onCreate treats it as a lookup in progress when restoring.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; it is cancelled in onDestroy and when the user cancels the wait
     * dialog.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last stream whose status lookup failed with a request or not-a-status-page error.
     * hasNewBadHtml compares against it so the same failing address is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager. It decides between
     * loadPlaylist and a static list in onCreate, whether onStop saves, and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Auto-play requests from the launch intent. They are consumed once, by whichever of
     * refreshPlaylistView or onServiceConnected first runs with both a playlist and a service, and
     * are then reset.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu. refreshInProgress remembers a spinner
     * requested before the menu existed, and refreshNeeded says whether the refresh item is kept
     * in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    /**
     * True from the moment the track info dialog is shown until the user closes it with OK or
     * cancels it; the saved state uses it to reopen the dialog after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHandle cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Ids for the managed-dialog API: showDialog, onCreateDialog and onPrepareDialog switch on
     * these, and removeDialog discards the wait dialog so it is rebuilt each time.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_WAIT_DIALOG = 3;

    /**
     * Created lazily by showToast and reused afterwards, so quick successive messages update one
     * toast instead of queuing several.
     */
    private Toast toast = null;

    /**
     * Builds the share text for one item. A title with artist A and year 1999 but no album gives
     * "Song (A, 1999)", and a title with no tags gives "Song". A shareable URI is appended after a
     * space. An item without a title falls back to its URI alone, whether or not that URI is
     * shareable.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        String trackName = "";
        if (audioItem != null)
        {
            String name = audioItem.title;
            if (name != null && name.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one tag exists, and the tags are
                // joined in artist, album, year order with ", " between the ones present.
                if (haveArtist || haveAlbum || haveYear)
                {
                    trackName = name + " (";
                    if (haveArtist)
                    {
                        trackName += artist;
                        if (haveAlbum)
                        {
                            trackName += ", " + album;
                        }
                        if (haveYear)
                        {
                            trackName += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        trackName += album;
                        if (haveYear)
                        {
                            trackName += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        trackName += year;
                    }
                    trackName += ")";
                }
                else
                {
                    trackName = name;
                }
                if (audioItem.hasShareableUri()) {
                    if (trackName.length() > 0)
                    {
                        trackName += " ";
                    }
                    trackName += audioItem.uri; // add the stream address.
                }
            }
            else
            {
                String stream = audioItem.uri;
                if (stream != null && stream.length() > 0) {
                    trackName = audioItem.uri;
                }
            }
        }
        // A non-empty result passes through the listening_to format; a null item, or one with
        // neither title nor URI, gives an empty string.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Second permission step for setting a sound, after write-settings access. The request code
     * and track are stored first so that the rationale dialog, onRequestPermissionsResult and
     * onActivityResult can finish the job later. When storage access is already granted it acts at
     * once, mapping request codes 1, 2 and 3 to the sound types 1, 2 and 4 that ringtoneTypeName
     * labels as ringtone, notification and alarm.
     */
    private void saveToStorage(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackType = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user sees the explanation first,
            // and the system request is made only from the OK button using the stored request
            // code.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain to the user why storage access is needed.
                String message = this
                        .getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog wires both the OK and Cancel buttons to this listener,
                        // so the which value is what tells them apart; anything but OK drops the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat
                                        .requestPermissions(
                                                Radio97562.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Radio97562.this.permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio97562.this.permissionRequestCode = -1;
                                Radio97562.this.permissionTrackType = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio97562.this.permissionRequestCode = -1;
                        Radio97562.this.permissionTrackType = -1;
                    }
                };
                showConfirmDialog(message, yesListener, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                requestCode);
            }
        } else {
            // Permission already held: the pending request is completed now and then cleared, so a
            // later onActivityResult does not repeat it.
            switch (requestCode) {
                case 1:
                    this.setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setAsRingtone(trackIndex, 4);
                    break;
                default:
            }
            this.permissionRequestCode = -1;
            this.permissionTrackType = -1;
        }
    }

    // Load the playlist and specify how old the load file can be (0 to ignore age).
    private void loadPlaylist(long maxAgeMillis) {
        // Starts the playlist manager's LOAD action. Its answer comes back asynchronously as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the second answer
        // triggers expandPlaylist.
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97562.PlaylistManager.action.LOAD", null,
                this, Radio97562_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97562_"
                + "playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    // Request write system settings permission.
    private void requestWriteSettings(int requestCode, int trackType) {
        // First permission step for setting a sound. After confirmation it opens the system screen
        // that grants this package write access to system settings. onActivityResult then receives
        // request code 50 and continues with saveToStorage using the values stored here.
        String message = this
                .getString(R.string.write_settings_permission_request);
        this.permissionRequestCode = requestCode;
        this.permissionTrackType = trackType;
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri
                                .parse("package:com.galravik.unitedkingdomradio"));
                        Radio97562.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio97562.this.permissionRequestCode = -1;
                        Radio97562.this.permissionTrackType = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Radio97562.this.permissionRequestCode = -1;
                Radio97562.this.permissionTrackType = -1;
            }
        };

        showConfirmDialog(message, yesListener, cancelListener);
    }

    private void showToast(String message) {
        // Empty and null messages are ignored, which lets setShuffleMode and setRepeatMode pass
        // null when they are driven from the options menu.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Applies the icon color (or the theme's, for -1) to the player controls.
    private void applyToolbarColor(int iconColor)
    {
        // With -1 the text color of the toolbar theme is used when that theme attribute resolves;
        // otherwise the previous toolbarIconColor stays. Any other value is taken as the icon
        // color directly.
        if (iconColor == -1)
        {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarIconColor = iconColor;
            }
        }
        else
        {
            toolbarIconColor = iconColor;
        }
        // The tint starts from the icon color and is then replaced by the toolbar theme's accent
        // color, with the icon color passed as the fallback.
        toolbarTint = toolbarIconColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarIconColor);
        }

        // Each control is looked up and tinted separately, so a layout that lacks one of them is
        // simply skipped.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(toolbarIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(toolbarIconColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null)
        {
            stopIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the index must
     * be valid, the item must not be a live stream, and a ringtone needs telephony. Only then is
     * SetRingtoneService started with the item, the playlist folder and the sound type. Each
     * failed check shows its own long toast.
     */
    private void setAsRingtone(int trackIndex, int ringToneType) {
        if (Radio97562.isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                this.getString(
                                        R.string.unable_to_set_live_stream,
                                        this.ringtoneTypeName(ringToneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringToneType == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE",
                                ringToneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            this.ringtoneTypeName(ringToneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily because it lives in the inflated controls stub; the cached
     * reference survives onStop, unlike the title view and the seek bar.
     */
    private void setTimeText(String message) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(message);
        }
   }

	/**
	 * The index is set on the playlist before the service is told to play, and the item is read
	 * from the adapter, so refreshPlaylistView must already have installed an adapter. Clearing
	 * trackTitleView makes the next updatePlayerUi fetch the view again and take the now-playing
	 * text from the service. Without a bound service nothing is played.
	 */
	private void playTrack(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", trackIndex);
				this.startService(intent);
				trackTitleView = null;
				// If the connection was lost, a new bind is made, and onServiceConnected will
				// refresh the controls; otherwise they are refreshed immediately.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

    /**
     * Only the type values 1, 2 and 4 have labels; any other value throws
     * IllegalArgumentException, so callers must pass one of the values produced by saveToStorage
     * or onRequestPermissionsResult.
     */
    private String ringtoneTypeName(int item) {
        String typeName = null;
        switch (item) {
            case 1:
                typeName = this.getString(R.string.ringtone);
                break;
            case 2:
                typeName = this.getString(R.string.notification_sound);
                break;
            case 4:
                typeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(item));
        }
        return typeName;
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String eventName() {
        String eventName = "Radio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Gives the manager a playlist built with the same path, modes and owner as the static list in
     * onCreate before sending the EXPAND request. The request carries the resource arrays for
     * files, titles, descriptions and types, plus the file to save afterwards. The spinner started
     * here is stopped by the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
		Intent intent = new Intent(
				"com.galravik.unitedkingdomradio.Radio97562.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio97562_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97562/radio_playlist_468639_504518_97562";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        Radio97562_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
						R.array.Radio97562_track_files);
        intent.putExtra(
                "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
        		R.array.Radio97562_track_titles);
        intent.putExtra(
                "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        		R.array.Radio97562_track_descriptions);
        intent.putExtra(
                "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        		R.array.Radio97562_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
						"Radio97562_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
		this.startService(intent);
        this.showRefreshAction();
	}

    /**
     * Creates the adapter on first use and only swaps its playlist afterwards, so scroll state and
     * listeners are kept. It then restores the saved scroll position and consumes any pending
     * auto-play request.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            // Create the recyclerView adapter if necessary.
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this, this.playlist,
                        R.layout.audio_list_row_radio97562);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist; a service paused on this same list is left paused. For example,
                // AutoPlayTrack=2 with a stopped service plays track 2. Both request fields are
                // cleared whether or not playback started, so each request is tried once.
                if (this.autoPlayTrack >= 0) {
                    boolean playlistChanged = !this.playlist.isSamePlaylist(this.audioService
                            .getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && playlistChanged)) {
                        this.playTrack(autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    boolean playlistChanged = !this.playlist.isSamePlaylist(this.audioService
                            .getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && playlistChanged)) {
                        this.playTrack(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE values written by
     * setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored preference wins; without one, the mode comes from the activity's playlist, then
     * from the service, and finally defaults to SEQUENTIAL. A stored name that is not a
     * ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode ret = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (ret == null) {
            if (this.playlist != null) {
                ret = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                ret = this.audioService.getShuffleMode();
            } else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    /**
     * With no stored value the repeat mode is OFF, whatever the playlist or service currently
     * uses.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        String stored = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return stored != null ? Playlist.RepeatMode.valueOf(stored) : Playlist.RepeatMode.OFF;
    }

    /**
     * Reads the listIndex written by savePlaylistState from this activity's own preferences,
     * defaulting to the top row.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, with -1 (no row fully visible, or an empty list) stored
     * as 0, together with the playlist's playback state and current index. It runs in onPause and
     * before a refresh, and commit writes synchronously so the values exist when the list is
     * rebuilt.
     */
    private void savePlaylistState()
    {
        if (this.layoutManager != null) {
            int position;
            position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if(this.playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

    // True when the audio service is working on this activity's playlist.
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API level 23 there is no runtime check for writing system settings, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; if the manager
     * cannot be obtained, the device is treated as a phone.
     */
    private boolean hasTelephony() {
        boolean ret = true;
        TelephonyManager manager = (TelephonyManager)this
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Only the fully mounted state counts; read-only or removed storage makes setAsRingtone
     * refuse.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    // Shows the refresh progress now, or once the menu item exists.
    private void showRefreshAction() {
        // When the menu item already exists the progress view is applied now and the pending flag
        // is left false; otherwise the flag stays true so onCreateOptionsMenu applies it later.
        boolean start = true;
        if (this.refreshMenuItem != null) {
            start = false;
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
        }
        this.refreshInProgress = start;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.refreshInProgress = false;
    }

    /**
     * Does nothing unless the service is bound and working on this activity's playlist. The title
     * is filled only when the cached title view was dropped, by playTrack or onStop. A position of
     * -1 is shown as "0:00".
     */
    private void updatePlayerUi() {
        if (this.audioService == null || !isCurrentPlaying()) {
            return;
        }
        if (this.audioService.hasCurrentTrack()) {
            if (this.trackTitleView == null) {
                setTrackTitle(this.audioService.getNowPlayingText());
            }
            int position = this.audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            // removeCallbacks before postDelayed keeps a single pending progress tick, so repeated
            // calls do not start parallel one-second loops.
            if (this.audioService.isPlaying() && this.currentTimeView != null) {
                this.currentTimeView.removeCallbacks(this.progressRunnable);
                this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
            }
        } else {
            setTimeText("0:00");
        }
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                if (!oldPlaylist.equals(this.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(
                            oldPlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem trackItem = this.audioService.getCurrentItem();
                        if (trackItem != null) {
                            index = newPlaylist.indexOf(trackItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list is not applied, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the hand-over,
                // so the rows show the right state at once.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Update the service with the new playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Receives AudioService's local broadcasts and drops every one of them while the service works
     * on another activity's playlist, so one station's screen does not show another's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio97562.this.isCurrentPlaying()) {
				return;
			}
			if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
				String temp = intent
						.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
				int type = intent.getIntExtra(
						"com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
				// The state extra is the name of a PlaybackState constant; after each state is
				// applied, the adapter is notified so rows redraw with the new state.
				PlaybackState state = PlaybackState.valueOf(temp);
				switch (state) {
					// Preparing shows the pause button right away and resets the seek bar and
					// time, so a new track does not start with the previous track's position.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Paused starts the blinking of the time display; Preparing, Playing and
					// Stopped stop it and force the view visible, because a stop can fall on an
					// invisible tick.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;
					case Playing:
						// updatePlayerUi restarts the one-second progress loop that the paused or
						// stopped state let lapse.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// The seek bar may have been dropped in onStop, so it is looked up again here
					// before being reset.
					case Stopped:
						if (seekBar == null)	{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)	{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stopped player clears the title, except when the title already shows
						// the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra(
							"com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String txt = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
				if (txt != null && txt.length() != 0) {
					if (audioService != null && audioService.getState() == PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						txt = "";
					}
				}
				else {
					txt = getString(R.string.no_track);
				}
				setTrackTitle(txt);
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

    /**
     * Handles the replies to loadPlaylist and expandPlaylist. LOADED and EXPANDED install the
     * manager's playlist, NOT_LOADED starts an expansion, and ERROR_EXPANDING only stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.Radio97562.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the service already plays this playlist and should get the new one.
                boolean playlistChanged = true;
                // Worked out before the new list replaces the old one: false when there is no
                // service or it holds a different playlist, true when it holds nothing or this
                // same playlist.
                if (Radio97562.this.audioService == null
                        || (Radio97562.this.audioService.getPlaylist() != null && !Radio97562.this.audioService
                        .getPlaylist().isSamePlaylist(Radio97562.this.playlist))) {
                    playlistChanged = false;
                }
                // Repeat and shuffle come from the saved preferences, so a freshly loaded list
                // keeps the user's choices instead of the file's values.
                RepeatMode playlistRepeat = Radio97562.this.getRepeatMode();
                ShuffleMode playlistMode = Radio97562.this.getPlaylistMode();
                Playlist newPlaylist = Radio97562_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio97562.this.playlist = newPlaylist;
                    Radio97562.this.playlist.repeatMode = playlistRepeat;
                    Radio97562.this.playlist.shuffleMode = playlistMode;
                    Radio97562.this.syncServicePlaylist(Radio97562.this.playlist);
                    Radio97562.this.refreshPlaylistView();
                    // Only the LOADED path saves right after installing the list; the EXPANDED
                    // path relies on the manager's SAVE_AFTER_EXPANDING flag set in
                    // expandPlaylist.
                    Radio97562.this.savePlaylist();
                    if (playlistChanged) {
                        Radio97562.this.audioService.setPlaylist(Radio97562.this.playlist);
                        Radio97562.this.audioService.playerType = 3;
                    }
                    Radio97562.this.updatePlayerUi();
                    // A list that loads while its playback is paused resumes the blinking time
                    // display that the pause would have started.
                    if (Radio97562.this.audioService != null && Radio97562.this.isCurrentPlaying() && Radio97562.this.audioService.getState() == PlaybackState.Paused)
                    {
                        if (Radio97562.this.blinkHandler != null)
                        {
                            Radio97562.this.blinkHandler.start();
                        }
                    }
                }
            } else if ("com.galravik.unitedkingdomradio.Radio97562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Playlist is either missing or out of date. Expand the files.
                Radio97562.this.expandPlaylist();
            } else if ("com.galravik.unitedkingdomradio.Radio97562.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Whether the service already plays this playlist and should get the new one.
                boolean playlistChanged = true;
                if (Radio97562.this.audioService == null
                        || (Radio97562.this.audioService.getPlaylist() != null && !Radio97562.this.audioService
                        .getPlaylist().isSamePlaylist(Radio97562.this.playlist))) {
                    playlistChanged = false;
                }
                RepeatMode playlistRepeat = Radio97562.this.getRepeatMode();
                ShuffleMode playlistMode = Radio97562.this.getPlaylistMode();
                Playlist newPlaylist = Radio97562_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio97562.this.playlist = newPlaylist;
                    Radio97562.this.playlist.repeatMode = playlistRepeat;
                    Radio97562.this.playlist.shuffleMode = playlistMode;
                    Radio97562.this.syncServicePlaylist(Radio97562.this.playlist);
                    Radio97562.this.refreshPlaylistView();
                    if (playlistChanged) {
                        Radio97562.this.audioService.setPlaylist(Radio97562.this.playlist);
                        Radio97562.this.audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no playlist ready, so the
                // refresh action cannot stay spinning.
                Radio97562.this.hideRefreshAction();
            } else if ("com.galravik.unitedkingdomradio.Radio97562.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.Radio97562.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String temp = intent
                        .getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (temp != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(temp);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio97562.this.hideRefreshAction();
                            break;
                        default:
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Progress loop: it moves the seek bar and time text from the service position and reposts
     * itself every 1000 ms only while the service is playing, so it stops on its own after a pause
     * or stop. onStop removes any pending tick, and updatePlayerUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
                        seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
                        seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
                    int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
                    }
					else {
						setTimeText("0:00");
                    }
					if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
				}
			}
		}
	};

    /**
     * Takes the service from the binder, refreshes the controls and resumes blinking if this list
     * is paused. It then reconciles playlists: an empty service receives this activity's list, and
     * a service already on the same playlist has its list object adopted so both share index and
     * state. A different playlist is left alone.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			// Get the bound AudioService instance from the binder.
			ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null && isCurrentPlaying())
			{
				if (audioService.getState() == PlaybackState.Paused)
				{
					if (blinkHandler != null)
					{
						blinkHandler.start();
					}
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist savedPlaylist = audioService.getPlaylist();
				if (savedPlaylist == null || savedPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(savedPlaylist)) {
					playlist = savedPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(playlist);
					}
				}
				// Like refreshPlaylistView, auto-play here only starts a stopped service, or one
				// paused on another playlist.
				boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canStart = audioService.isStopped()
						|| (audioService.isPaused() && playlistChanged);
				if (autoPlayTrack >= 0)
				{
					if (canStart)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canStart)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
            }
        }

		// Only the bound flag is cleared; the audioService reference stays until onDestroy, so
		// code that checks only for null may still reach it.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	

	/**
	 * When connected it selects the shared cache file and passes this activity's own cache file
	 * name to mergeAndDeleteCache. A disconnect also drops cacheLoader.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Get the bound AudioCacheService instance from the binder.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.setActiveCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio97562_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
    };

	/**
	 * Exactly one of the play and pause buttons is visible. Pause is shown only when playback is
	 * running on this activity's playlist, so playback of another list leaves the play button
	 * showing here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingCurrent = playing && isCurrentPlaying();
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

	// Toggles the time display on and off while playback is paused.
	private BlinkTimer blinkHandler = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility((blinkOn ? View.VISIBLE : View.INVISIBLE));
					blinkOn = !blinkOn;
				}
			}
		}
	);

	/**
	 * Play first hands this playlist to the service, so pressing it takes playback over from any
	 * other list. It then starts at the playlist's current index, or 0 when there is no playlist.
	 * Pause and stop just send the service's actions.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
            if (viewId == R.id.play)
			{
				if (audioService != null)
				{
                    audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			}
            else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					this.startService(intent);
				}
			}
            else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					this.startService(intent);
				}
			}
            else if (viewId == R.id.prev) {
                // Previous and next go through the service only when it plays this list; otherwise
                // they just move the list's current index and redraw the rows, without starting
                // playback.
                if (this.isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			}
            else if (viewId == R.id.next)
			{
                if (this.isCurrentPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			}
            else if (viewId == R.id.indicator_shuffle)
			{
				// Update the playlist and player service with the new shuffle mode.
				ShuffleMode playlistMode = getPlaylistMode();
				// The shuffle toggle reads the effective mode from getPlaylistMode: SEQUENTIAL
				// switches to SHUFFLE, and any other mode switches back to SEQUENTIAL.
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // playlist's own mode (OFF without a playlist). Every branch clears toggled, so
                // the loop body runs once.
                boolean toggled = true;
                RepeatMode playlistRepeat = (this.playlist != null) ? this.playlist.repeatMode : RepeatMode.OFF;
                while (toggled) {
                    switch (playlistRepeat)
                    {
                        case OFF:
                            playlistRepeat = RepeatMode.ONE_TRACK;
                            this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            toggled = false;
                            break;
                        case ONE_TRACK:
                            playlistRepeat = RepeatMode.ALL_TRACKS;
                            this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            toggled = false;
                            break;
                        case ALL_TRACKS:
                            playlistRepeat = RepeatMode.OFF;
                            this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            toggled = false;
                            break;
                        default:
                            toggled = false;
                    }
                }
        	}
        }
    }

	/**
	 * The group id encodes the action and the item id carries the track index, which is how
	 * onContextItemSelected knows both. Group 6 (track info) is offered only for an existing item,
	 * and group 1 (ringtone) also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
			AudioItem audioItem  = this.playlist.getItem(itemIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && hasTelephony())
			{
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative indexes are ignored; any other index is played through playTrack.
	 */
	@Override
	public void onItemClick(int itemIndex) {
		if (itemIndex >= 0) {
			this.playTrack(itemIndex);
            String eventName = Radio97562.eventName();
            String eventType = this.getActivityTitleForAnalytics();
        }
	}

	/**
	 * Builds the screen, restores any saved dialog and refresh state, reads the auto-play request,
	 * and then either asks the manager for the playlist or builds the static one. Binding and
	 * receiver registration are left to onStart.
	 */
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio97562_activity_title);
        ViewStub stub = (ViewStub)this
                .findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is inflated with the radio controls layout; if inflation returns nothing,
            // the stub is hidden so no empty control bar takes up space.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // themeColor starts at -1, so on creation it always takes the default station id.
        if(this.themeColor == -1) {
            this.themeColor = StationNames.getDefaultId(this);
        }
        // Set when track info was showing or being fetched before the restart.
        boolean resuming = false;
        // Restoring a track info dialog or a pending lookup makes resuming true, which later loads
        // the playlist whatever the age of its file.
        if (b != null) {
            resuming = b.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = resuming;
            this.lastBadHtml = b.getString("LastBad7Html");
            this.pendingItem = (AudioItem) b.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                resuming = true;
            }
            this.trackInfoTitle = b.getString("TrackInfoTitle");
            this.trackInfoAlbum = b.getString("TrackInfoAlbum");
            this.trackInfoArtist = b.getString("TrackInfoArtist");
            this.trackInfoYear = b.getString("TrackInfoYear");
            this.trackInfoShoutcast = b.getString("TrackInfoShoutcast");
            this.trackInfoDescription = b.getString("TrackInfoDescription");
            this.trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
            this.statusText = b.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshInProgress = b.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = b.getBoolean("NeedRefreshAction");
            this.playlistExpandable = b.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            resuming = false;
        }
		Intent intent = this.getIntent();
		boolean fromFeature = false;
		if (intent != null) {
			// Auto-play is read only on a fresh creation (no bundle); a recreated activity never
			// replays. A launch from a notification suppresses the play-first-track fallback.
			autoPlayTrack = (b == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromFeature = intent.getBooleanExtra("fromNotification", false);
		}
        this.autoPlayPending = (b == null && !fromFeature);
        // When the manager is not already loading, a fresh request is made. Restoring track info
        // accepts a saved file of any age (0); otherwise the file may be at most 86400000 ms (24
        // hours) old.
        if (!Radio97562_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist
                    .isExpandable(Radio97562.this,
                            R.array.Radio97562_track_types,
                            R.array.Radio97562_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Request the playlist and specify how old the file can be (0 to ignore age).
                if (this.showingTrackInfo || resuming)
                    this.loadPlaylist(0L);
                else
                    this.loadPlaylist(86400000L);
            } else {
                // no expandable content, so just use static list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The path, modes and owner match expandPlaylist, so isSamePlaylist treats lists built
                // either way as the same list.
                expander.path = "Radio97562/radio_playlist_468639_504518_97562";
                Playlist.PlaylistExpander newPlaylist = expander
                        .addTracks(this,
                                R.array.Radio97562_track_files,
                                R.array.Radio97562_track_titles,
                                R.array.Radio97562_track_descriptions,
                                R.array.Radio97562_track_types);
                newPlaylist.expandMode = Playlist.ExpandMode.AUTOMATIC;
                newPlaylist.shuffleMode = this.getPlaylistMode();
                newPlaylist.repeatMode = Playlist.RepeatMode.OFF;
                newPlaylist.ownerClassName = this.getClass().getName();
                this.playlist = newPlaylist.build();
                this.refreshPlaylistView();
            }
        } else {
            // While the manager is already loading, no second request is sent. A fresh activity
            // only works out whether the refresh item is needed, and a running expansion gets its
            // spinner.
            if (b == null) {
                this.playlistExpandable = Playlist
                        .isExpandable(Radio97562.this,
                                R.array.Radio97562_track_types,
                                R.array.Radio97562_track_files);
                this.refreshNeeded = this.playlistExpandable; // indicates the action menu item should be shown
            }
            if (Radio97562_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Makes the hardware volume keys adjust the media stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The display rotation at creation is kept in lastRotation.
			lastRotation = display.getRotation();
		}

        // -1 tells applyToolbarColor to take the icon color from the toolbar theme.
        int defaultColor = -1;
        this.applyToolbarColor(defaultColor);
	}

	/**
	 * The share item is pinned to the toolbar when sharing is visible, or removed. The refresh
	 * item is kept only when refreshNeeded is set, and a spinner requested before the menu existed
	 * is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshInProgress)
			{
				this.showRefreshAction();
			}
		}
		else
		{
            // Clearing the reference makes showRefreshAction only record the request, since there
            // is no item to attach a spinner to.
            this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Runs when the activity returns from being stopped, and only for expandable lists. The
	 * manager's saved status picks the next step: EXPANDED triggers a fresh expansion, SAVED
	 * reloads a file of up to 24 hours old, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
            AdManager.refresh();

            // Note: The playlist was saved in onStop().
            PlaylistStatus playlistStatus = Radio97562_PlaylistManager.readStatus(this);

            // Check the status flag to determine if reinitialization is requested.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
	}

	/**
	 * The mode is written to the activity's list and, separately, to the service's list, which may
	 * be a different object. It is then saved to the preferences so getPlaylistMode returns it on
	 * the next load. A null or empty toast text shows nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
		}
		Playlist serviceList = null;
		if (this.audioService != null)
		{
			serviceList = this.audioService.getPlaylist();
		}
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
        }
		// Write value to the preferences.
		SharedPreferences prefs = this.getAudioPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			this.showToast(toast);
		}
	}

	/**
	 * The service changes its repeat mode through its own setter, while the activity's list field
	 * is written directly; the value is saved so getRepeatMode restores it on reload.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		// Write value to the preferences.
		SharedPreferences prefs = this.getAudioPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			this.showToast(toast);
		}
	}

	/**
	 * Cases that set handled return true; the others, including both shuffle items, fall through
	 * to the base class after acting.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode playlistMode;
		Playlist.RepeatMode playlistRepeat;
		boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before re-expanding, so restoreScrollPosition returns
            // to the same row once the new list arrives.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    playlistRepeat = RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    playlistRepeat = RepeatMode.OFF;
                    this.setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    playlistRepeat = RepeatMode.ONE_TRACK;
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            // The share text prefers the service's now-playing text (skipped when it is the
            // no_track string), with its URI appended when shareable. This uses the service's
            // track even when it plays another list. Otherwise the label of this list's current
            // item is used, and as a last resort the station name inside the listening_to format.
            case R.id.share: {
                String shareTitle = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // We have title info from the station.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to,
                                trackTitle);
                    }
                    AudioItem playerItem = audioService.getCurrentItem();
                    if (playerItem != null && playerItem.hasShareableUri()) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += playerItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // We don't have title info from the station.
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    shareTitle = buildTrackLabel(audioItem);
                }
                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to,
                            StationNames.getName(this, themeColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                this.startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(playlistMode, null);
                break;
            case R.id.shuffle_mode_on:
                playlistMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(playlistMode, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The item id is the track index. -1, and any group not listed here, go to the base class.
	 * Every handled group returns true, even when its checks stop it from doing anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
        int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (this.ringtoneAllowed) {
					// Sound settings need two grants in order: write access to system settings
					// (requestWriteSettings, then onActivityResult) and then storage access
					// (saveToStorage, then onRequestPermissionsResult), before setAsRingtone
					// finally runs.
					if (this.canWriteSettings()) {
                        this.saveToStorage(1, trackIndex);
					}
					else {
                        this.requestWriteSettings(1, trackIndex);
					}
				}
				break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.saveToStorage(2, trackIndex);
                    }
                    else {
                        this.requestWriteSettings(2, trackIndex);
                    }
                }
                break;
			case 3:
				if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.saveToStorage(3, trackIndex);
                    }
					else {
                        this.requestWriteSettings(3, trackIndex);
					}
				}
				break;
			case 4:
				// Share
				if (this.shareAllowed) {
					Intent intent = null;
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String shareTitle = buildTrackLabel(audioItem);
							if (shareTitle.length() == 0)
							{
								shareTitle = getString(R.string.listening_to,
										StationNames.getName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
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
					if (null != intent) {
						this.startActivity(intent);
					}
				}
				break;
			// Track info only records the item and shows the wait dialog; the lookup itself is
			// started by onPrepareDialog for TRACK_INFO_WAIT_DIALOG.
			case 6:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						this.pendingItem = audioItem;
						this.showDialog(TRACK_INFO_WAIT_DIALOG);
					}
				}
				break;
            // Download-then-play: a PLAY intent for AudioService carries the track, playlist id,
            // manager prefix, title and a pending load intent for the playlist file. It is wrapped
            // in a PendingIntent and given to the cache service, or to a DOWNLOAD intent with
            // AUTOPLAY set. Live streams and non-downloadable items are skipped.
            case 11:
                // Play after Cache
                if (this.playlist != null)
                {
                    AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                    {
                        int id = IdGenerator.next();
                        String name = trackItem.title;
                        Playlist clonePlaylist = this.playlist;
                        // Create an intent to play the playlist after it is loaded.
                        Intent createIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
                        createIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", trackIndex);
                        createIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                        if (clonePlaylist != null) {
                            createIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", clonePlaylist.id);
                        }
                        createIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97562_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            createIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", name);
                        }
                        // Create an intent to return and load the playlist and run createIntent.
                        Intent loadIntent = Radio97562_PlaylistManager.createLoadIntent(this, "Radio97562_playlist.json");
                        // Each PendingIntent gets its own IdGenerator request code, so the load
                        // intent and the play intent do not match or replace each other or those
                        // of earlier requests.
                        createIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent intent = PendingIntent.getService(
                                this, id, createIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (intent != null)
                        {
                            // Download the track and play after downloading.
                            if (cacheService != null) {
                                cacheService.downloadItem(trackItem.uri, false, true, intent);
                            } else {
                                // Create an intent to download the track and return and play the playlist.
                                Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", intent);
                                this.startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
			// Plain caching asks the bound service to download, or starts AudioCacheService with a
			// DOWNLOAD intent and AUTOPLAY false when it is not bound.
			case 12:
				// Cache
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.requestDownload(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the request is silently
			// dropped.
			case 13:
				// Cancel download
				if (this.playlist != null && cacheService != null)
				{
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
            case 14:
            case 15:
                this.playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;
			// Pause and stop act only when the row is the service's current track on this same
			// playlist; any other row does nothing.
			case 16:
				// These actions can only by performed on the active track.
				if (audioService != null && this.playlist != null) {
					boolean active = this.playlist.isSamePlaylist(audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(trackIndex);
					if (active) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						this.startService(intent);
					}	
				}
				break;
			case 17:
				// These actions can only by performed on the active track.
				if (audioService != null && this.playlist != null) {
					boolean active = this.playlist.isSamePlaylist(audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(trackIndex);
					if (active) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			// Resetting progress resets playback and zeroes the cached position for the active
			// track. For any other track it only zeroes the cached position, and only when the
			// cache service is bound. The rows are redrawn whenever something changed.
			case 18:
				if (audioService != null && this.playlist != null) {
					boolean active = this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
					if (active) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null)
						{
							cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
						}
						handled = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
						handled = true;
					}
					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deleting goes through the bound cache service, or through a DELETE intent to
			// AudioCacheService when it is not bound.
			case 19:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Cancels any running lookup, stops the blinking and drops the service reference. Unbinding
	 * and receiver removal have already happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		if (this.blinkHandler != null) {
			this.blinkHandler.stop();
		}
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * The scroll position and playback state are saved on every pause, so they are current when
	 * the activity is stopped or destroyed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.savePlaylistState();
		this.configChanging = false;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

	/**
	 * Binds AudioService unless a bind is already made or pending, and registers the receivers for
	 * the service, the ringtone service and the playlist manager. It then refreshes the controls;
	 * until the connection completes, the refresh does nothing when no service reference is held.
	 */
	@Override
	public void onStart() {
		super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
			Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
			this.bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Create a receiver for AudioService broadcasts.
		if (this.audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.audioReceiver = new AudioServiceReceiver();
	        if (this.audioReceiver != null) {
	        	this.broadcastManager.registerReceiver(this.audioReceiver, filter);
	        }
		}
		// Create a receiver for SetRingtoneService broadcasts.
		if (this.ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.ringtoneReceiver = new SetRingtoneReceiver();
	        if (this.ringtoneReceiver != null) {
	        	this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
	        }
		}
		// Create a receiver for Radio97562_PlaylistManager broadcasts.
		if (this.playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97562.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.galravik.unitedkingdomradio.Radio97562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.galravik.unitedkingdomradio.Radio97562.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.galravik.unitedkingdomradio.Radio97562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.galravik.unitedkingdomradio.Radio97562.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.playlistReceiver = new PlaylistManagerReceiver();
	        if (this.playlistReceiver != null) {
	        	this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
	        }
		}
		this.updatePlayerUi();
	}
	
	/**
	 * Saves an expandable list unless the manager is already saving. It then cancels the cache
	 * pass, unbinds, unregisters all receivers and stops the progress loop. Dropping the title
	 * view and seek bar makes later code look them up again, and also lets updatePlayerUi refill
	 * the title.
	 */
	@Override
	public void onStop() {
		super.onStop();
        if (this.playlistExpandable && !Radio97562_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.serviceBound || this.serviceBinding) {
			// Unbind from the service.
			this.unbindService(playerServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		// Stop receiving updates from the service.
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		// Stop receiving updates from the service.
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		// Stop receiving updates from the playlist manager.
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// The progress loop stops here; onStart starts it again.
		if (this.seekBar != null) {
			this.seekBar.removeCallbacks(this.progressRunnable);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.removeCallbacks(this.progressRunnable);
		}
		this.trackTitleView = null;
		this.seekBar = null;
        this.hideRefreshAction();
    }

	// Fills the track info fields from stream metadata and shows the track info dialog.
	void showTrackInfo(final AudioItem pendingItem, final TrackInfo2 info)
	{
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public void run() {
					Radio97562.this.removeDialog(TRACK_INFO_WAIT_DIALOG);
					// A result identical to TrackInfo2.empty(), passed when the address already
					// failed once, shows only the item's title and description.
					if (info != null && info != TrackInfo2.empty()) {
						String newLine = System.getProperty("line.separator");
						Radio97562.this.trackInfoTitle = pendingItem.title;
						if (info.getSongTitle().length() > 0) {
							Radio97562.this.trackInfoTitle += newLine + newLine + info.getSongTitle();
						}
						String stats = Radio97562.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
						stats += Radio97562.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
						stats += Radio97562.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
						stats += Radio97562.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
						stats += Radio97562.this.getString(R.string.metadata_bitrate, info.bitrate);
						Radio97562.this.trackInfoShoutcast = stats;
					} else {
						Radio97562.this.trackInfoTitle = pendingItem.title;
						Radio97562.this.trackInfoShoutcast = "";
					}
					Radio97562.this.trackInfoArtist = "";
					Radio97562.this.trackInfoAlbum = "";
					Radio97562.this.trackInfoYear = "";
					Radio97562.this.trackInfoDescription = pendingItem.description;
					Radio97562.this.trackInfoScrollY = 0;
					Radio97562.this.showingTrackInfo = true;
					Radio97562.this.showDialog(TRACK_INFO_DIALOG);
					Radio97562.this.hasNewBadHtml(pendingItem.uri);
				}
			});
		}
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Both buttons go to yesListener, which tells them apart by their which value, while back or
	 * an outside tap goes to cancelListener; the callers use all three paths to clear the pending
	 * permission request.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener yesListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, yesListener).setNegativeButton(android.R.string.cancel, yesListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	protected void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Radio97562.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio97562_activity_title);
    }

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A swatch of -1 means none is available, so the controls keep their background; titleColor
	 * goes on to applyToolbarColor, where -1 again means the theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		if (swatchColor != -1)
		{
			this.toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColor(titleColor);
	}

	/**
	 * Loads the banner again into the same layout once the base class reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Reconciles the cache state of every playlist track with the files and the player.
	final class PlaylistLoadTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... v) {
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				// With caching disallowed, every completed entry loses its completed flag even if
				// its file exists. Downloads of queued entries start only when downloading is
				// allowed.
				boolean keepUnloadedFiles = NetworkState.isCachingAllowed();
				boolean loadNeededFiles = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another list, so no item
					// counts as the current track.
					AudioItem audioItem = (isPlaying ? audioService.getCurrentItem() : AudioItem.empty());
					int numTracks = playlist.size();
					for (int index = 0; index < numTracks && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String audioUri = item.uri;
							boolean isCurrentTrack = item.isSameTrack(audioItem);
							// Update the cache.
							if (cacheService.isItemAvailable(audioUri)) {
								CacheItem cacheItem = cacheService.getItem(audioUri);
								// A completed entry stays completed only when caching is allowed
								// and its file exists. A DOWNLOADED entry becomes completed under
								// the same test, or is reset to NONE; both outcomes count as a
								// change.
								if (cacheItem.completed) {
									if (keepUnloadedFiles && cacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(cacheService.getItemPath(cacheItem.fileName)).exists()) {
										// file exists, keep in map.
									} else {
										// file does not exist, remove from map.
										cacheService.setItemCompleted(audioUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (keepUnloadedFiles && cacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(cacheService.getItemPath(cacheItem.fileName)).exists()) {
										// file exists, keep in map.
										cacheService.setItemCompleted(audioUri, true);
									} else {
										// file does not exist, remove from map.
										cacheService.setItemState(audioUri, CacheState.NONE);
									}
									changed = true;
								}
								CacheState state = cacheItem.state;
								if (loadNeededFiles && state == CacheState.QUEUED) {
									// Start downloading the queued file.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.requestDownload(item.uri);
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									// The player is not on this list or the item is not the current track.
									if (!isPlaying || !isCurrentTrack) {
										cacheService.setItemState(audioUri, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, depending on isStreaming, and PAUSED while
							// paused.
							if (isPlaying && isCurrentTrack) {
								// The file in the cache is the current track.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setItemState(audioUri, CacheState.STREAMING);
										changed = true;
									} else {
										cacheService.setItemState(audioUri, CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setItemState(audioUri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int numTracks = playlist.size();
					for (int index = 0; index < numTracks && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String audioUri = item.uri;
							// Update the cache.
							if (cacheService.isItemAvailable(audioUri)) {
								CacheItem cacheItem = cacheService.getItem(audioUri);
								if (cacheItem.completed) {
									if (keepUnloadedFiles && cacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(cacheService.getItemPath(cacheItem.fileName)).exists()) {
										// file exists, keep in map.
									} else {
										// file does not exist, remove from map.
										cacheService.setItemCompleted(audioUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (keepUnloadedFiles && cacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(cacheService.getItemPath(cacheItem.fileName)).exists()) {
										// file exists, keep in map.
										cacheService.setItemCompleted(audioUri, true);
									} else {
										// file does not exist, remove from map.
										cacheService.setItemState(audioUri, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * A cancelled task redraws nothing, and an unchanged cache does not trigger a redraw.
		 */
		@Override
		protected void onPostExecute(Boolean changed) {
			if (!isCancelled()) {
				if (changed && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

    /**
     * The info dialog's scroll offset is read from its scroll view only while the dialog is
     * showing; otherwise no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        if (this.pendingItem != null)
		{
			b.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		b.putString("LastBad7Html", this.lastBadHtml);
		b.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && infoView != null)
		{
			View sv = infoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
                this.trackInfoScrollY = sv.getScrollY();
                b.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		b.putString("TrackInfoTitle", this.trackInfoTitle);
		b.putString("TrackInfoAlbum", this.trackInfoAlbum);
		b.putString("TrackInfoArtist", this.trackInfoArtist);
		b.putString("TrackInfoYear", this.trackInfoYear);
		b.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		b.putString("TrackInfoDescription", this.trackInfoDescription);
        b.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        b.putBoolean("NeedRefreshAction", this.refreshNeeded);
        b.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        b.putString("StatusText", this.statusText);
    }

    /**
     * True for a non-null URI that differs from the last failing one. Before any failure,
     * lastBadHtml is null, so every non-null URI passes; a null URI returns false.
     */
    private boolean hasNewBadHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

    /**
     * The wait dialog is an indeterminate progress dialog; cancelling it stops the lookup and
     * clears the pending item, but only when a task exists. The info dialog inflates a new
     * infoView each time it is created, and its OK button and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_WAIT_DIALOG: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_WAIT_DIALOG);
                        }
                    }
                });
                break;
            }
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(
                                infoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it copies the stored
     * fields into infoView. For the wait dialog it starts the lookup that fills those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (this.showingTrackInfo && this.infoView != null)
                {
                    TextView text = (TextView)this.infoView.findViewById(R.id.title_text);
                    if (text != null)
                    {
                        String title = this.trackInfoTitle;
                        // A null or empty title shows the track_has_no_title text instead.
                        if (title == null || title.length() <= 0)
                        {
                            title = this.getString(R.string.track_has_no_title);
                        }
                        text.setText(title);
                    }
                    TextView atext = null;
                    View label = this.infoView.findViewById(R.id.artist_heading);
                    View line = this.infoView.findViewById(R.id.artist_line);
                    atext = (TextView)this.infoView.findViewById(R.id.artist_text);
                    // Each section, with its heading, divider line and text, is shown only when
                    // its field is non-empty and hidden with GONE otherwise, so empty sections
                    // take no space.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (atext != null)
                        {
                            atext.setText(this.trackInfoArtist);
                            atext.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (atext != null)
                        {
                            atext.setVisibility(View.GONE);
                        }
                    }
                    atext = null;
                    label = this.infoView.findViewById(R.id.album_heading);
                    line = this.infoView.findViewById(R.id.album_line);
                    atext = (TextView)this.infoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (atext != null)
                        {
                            atext.setText(this.trackInfoAlbum);
                            atext.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (atext != null)
                        {
                            atext.setVisibility(View.GONE);
                        }
                    }
                    atext = null;
                    label = this.infoView.findViewById(R.id.year_heading);
                    line = this.infoView.findViewById(R.id.year_line);
                    atext = (TextView)this.infoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (atext != null)
                        {
                            atext.setText(this.trackInfoYear);
                            atext.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (atext != null)
                        {
                            atext.setVisibility(View.GONE);
                        }
                    }
                    atext = null;
                    label = this.infoView.findViewById(R.id.shoutcast_heading);
                    line = this.infoView.findViewById(R.id.shoutcast_line);
                    atext = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (atext != null)
                        {
                            atext.setText(this.trackInfoShoutcast);
                            atext.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (atext != null)
                        {
                            atext.setVisibility(View.GONE);
                        }
                    }
                    atext = null;
                    label = this.infoView.findViewById(R.id.description_heading);
                    line = this.infoView.findViewById(R.id.description_line);
                    atext = (TextView)this.infoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (atext != null)
                        {
                            atext.setText(this.trackInfoDescription);
                            atext.setVisibility(View.VISIBLE);
                            // The saved scroll offset is restored only in the description branch,
                            // and the scroll is posted so that it runs after the dialog has laid
                            // out its content.
                            final ScrollView scrollView = (ScrollView)this.infoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(
                                        new Runnable()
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
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (atext != null)
                        {
                            atext.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case TRACK_INFO_WAIT_DIALOG:
                // Without a pending item, for example after recreation without a lookup, the wait
                // dialog is removed on the next main-thread turn and no info is shown.
                if (this.pendingItem != null)
                {
                    final AudioItem pendingItem = this.pendingItem;
                    // Live streams query their status page unless the address already failed.
                    // Other items read tags from an asset or from a file. Every path ends by
                    // removing the wait dialog and showing the info dialog, except a stream error,
                    // which shows a toast instead.
                    if (pendingItem.type.isLiveStream())
                    {
                        if (this.hasNewBadHtml(pendingItem.uri))
                        {
                            this.pendingItem = pendingItem;
                            StreamInfoTask.ResolveListener listener = new StreamInfoTask.ResolveListener()
                            {
                                @Override
                                public void onResolved(final TrackInfo2 info)
                                {
                                    Radio97562.this.showTrackInfo(pendingItem, info);
                                }

                                // Only the request and not-status-page errors record the address
                                // in lastBadHtml; other codes clear the pending lookup without
                                // blocking a retry.
                                @Override
                                public void onError(String url, int code)
                                {
                                    // A failing URI (codes -1 and -3) is not queried again; the
                                    // error toast replaces the wait dialog.
                                    if (code == StreamInfoTask.ERROR_REQUEST || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) Radio97562.this.lastBadHtml = url;
                                    Radio97562.this.infoTask = null;
                                    Radio97562.this.pendingItem = null;
                                    new Radio97562ToastTask(Radio97562.this).run();
                                }
                            };
                            this.infoTask = new StreamInfoTask(listener);
                            ((StreamInfoTask)this.infoTask).execute(pendingItem.uri);
                        }
                        else
                        {
                            this.showTrackInfo(pendingItem, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        this.pendingItem = pendingItem;
                        TrackInfoCallback trackInfoListener = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                Radio97562.this.infoTask = null;
                                Radio97562.this.pendingItem = null;
                                if (Radio97562.this.handler != null)
                                {
                                    Radio97562.this.handler.post(new Runnable()
                                    {
                                        public void run() {
                                            removeDialog(TRACK_INFO_WAIT_DIALOG);
                                            // A failed lookup (null) leaves the tags empty and
                                            // the item's own title.
                                            trackInfoTitle = info != null ? info.title : pendingItem.title;
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = pendingItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };
                        if (pendingItem.isAsset())
                        {
                            this.infoTask = new AssetInfoTask(trackInfoListener);
                            try
                            {
                                // Asset items are opened relative to the playlist folder when one
                                // is set, so folder "music" with URI "a.mp3" opens "music/a.mp3".
                                String assetFilePath = pendingItem.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder))
                                {
                                    assetFilePath = assetFolder + "/" + assetFilePath;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(assetFilePath);
                                ((AssetInfoTask)this.infoTask).execute(afd);
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null)
                                {
                                    // item takes the local pendingItem, which still holds the item
                                    // even though the field was just cleared, so the fallback can
                                    // show the item's own title, album, artist and year.
                                    final AudioItem item = pendingItem;
                                    this.handler.post(
                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    Radio97562.this.removeDialog(TRACK_INFO_WAIT_DIALOG);
                                                    trackInfoTitle = item.title;
                                                    trackInfoAlbum = item.album;
                                                    trackInfoArtist = item.artist;
                                                    trackInfoYear = item.year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(TRACK_INFO_DIALOG);
                                                }
                                            });
                                }
                            }
                        }
                        else
                        {
                            this.infoTask = new FileInfoTask(trackInfoListener);
                            ((FileInfoTask)this.infoTask).execute(pendingItem.uri);
                        }
                    }
                }
                else if (this.handler != null)
                {
                    this.handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(TRACK_INFO_WAIT_DIALOG);
                            showingTrackInfo = false;
                        }
                    });
                }
                break;
        }
    }

    /**
     * Request codes 1, 2 and 3 are mapped to sound types 1, 2 and 4 again, using the track stored
     * by saveToStorage. A cancelled request arrives with an empty result array and does nothing.
     * The stored request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    this.setAsRingtone(this.permissionTrackType, 1);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    this.setAsRingtone(this.permissionTrackType, 2);
                }

                break;
            case 3:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    this.setAsRingtone(this.permissionTrackType, 4);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackType = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen opened by requestWriteSettings. The
     * result code is not used; the grant is re-checked directly, and the stored sound request then
     * continues to the storage permission step or is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean allowed = this.canWriteSettings();
            if (allowed) {
                if (this.permissionRequestCode != -1
                        && this.permissionTrackType != -1) {
                    this.saveToStorage(this.permissionRequestCode,
                            this.permissionTrackType);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The current playlist is handed to the manager through the static setLoadedPlaylist before
     * the SAVE request, and it is written to the same file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97562.PlaylistManager.action.SAVE", null,
                this, Radio97562_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97562_"
                + "playlist.json");
        Radio97562_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }
}
