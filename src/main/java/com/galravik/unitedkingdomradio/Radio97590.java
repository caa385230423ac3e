/*
 * Runs a radio and playlist screen. It builds or loads a playlist of audio items, shows it in a
 * RecyclerView, and controls playback by sending action intents to a bound AudioService, then
 * mirrors the service's state into play/pause buttons, a track title and an elapsed-time label.
 * Playlists come either straight from track resource arrays or from a playlist manager service,
 * whose load, expand and save results arrive as local broadcasts. onStart binds the service and
 * registers the receivers, and onStop unbinds, unregisters and stops the timers, so every update
 * path checks the service and the views for null. Row context menus offer track info, sharing and
 * ringtone setting, and track info is fetched asynchronously into two managed dialogs whose
 * content survives recreation through the saved-instance bundle.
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps on rows come back through onItemClick and long-presses through
 * onCreateItemContextMenu.
 */
public class Radio97590
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids of the two managed dialogs used by showDialog and removeDialog. onCreateDialog and
     * onPrepareDialog both switch on them. DIALOG_TRACK_INFO displays the collected track details,
     * while preparing DIALOG_GET_TRACK_INFO is what actually starts the info lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Static, so every instance of this screen reports the same value from isToolbarEnabled.
     */
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet chosen; onCreate replaces it with StationNames.getDefaultId, and the share
     * paths pass it to StationNames.getName for the fallback "listening to" text.
     */
    int defaultColor = -1;
    /**
     * Scroll offset of the track-info dialog. It is read from the live view in onSaveInstanceState
     * and reapplied by a posted scrollTo when the dialog is prepared, so the reader's place
     * survives a rotation.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the track-info dialog. showTrackInfo or the file-tag
     * callback fills them, onPrepareDialog reads them, and they are saved and restored under
     * "TrackInfo…" keys so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, set before DIALOG_GET_TRACK_INFO is shown. It is non-null
     * only while a lookup is pending. It is saved as "GettingTrackInfo", and onPrepareDialog
     * closes the progress dialog when it finds it null.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup. The progress dialog's cancel listener and onDestroy cancel it, and each
     * completion path sets it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose info lookup failed. isNewFailure compares against it, so
     * asking again for the same stream shows the dialog with empty metadata instead of querying.
     * Being volatile, a write from any thread is visible to readers on others.
     */
    volatile String lastFailedHtml;
    /**
     * Both are -1 when no ringtone request is waiting; pendingItemIndex holds the list
     * position.
     */
    private int pendingPermissionRequest = -1;
    /**
     * pendingPermissionRequest also serves as the requestPermissions request code: 1 for ringtone,
     * 2 for notification sound, 3 for alarm sound, matching the cases in
     * onRequestPermissionsResult and in runWithStoragePermission.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerSource = PlayerType.STREAM;
    /**
     * The playlist shown in the list. It is replaced whenever the playlist manager broadcasts a
     * loaded or expanded playlist, and after onServiceConnected it may be the very object the
     * service holds, so changes to its index or modes are shared.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in onCreateOptionsMenu and only when refreshNeeded. While it is null,
     * showRefreshItem can only remember the request in progressWhenReady.
     */
    private MenuItem refreshItem;
    private CacheHandle cacheLoader;
    /**
     * Both services are obtained from binders in the connection callbacks and stay null until
     * those run, which is why nearly every use is guarded.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Views are looked up lazily with findViewById. trackTitleView and seekBar are reset to null
     * in onStop, and trackTitleView also in playTrack, so the next update looks them up again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A single Toast is reused so a new message replaces the text of the one on screen rather than
     * queueing another.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting colors until applyToolbarTheme replaces them. themeColor tints the controls, and
     * textThemeColor holds the accent derived from it.
     */
    private int themeColor = -536870913;
    private int textThemeColor = -536870913;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind still in progress is released too, and
     * onStart binds only when both are false.
     */
    private boolean serviceBound    = false;
    private boolean serviceBinding  = false;
    private boolean cacheBound;
    /**
     * Gate the context-menu entries. Both building the menu and handling a selection check them,
     * so a stale menu cannot trigger a disabled action.
     */
    private boolean ringtoneAllowed     = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed        = false;
    private boolean shareAllowed        = true;
    private boolean shareMenuVisible    = true;

    /**
     * Visibility the blinker applies on its next tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;

    // Toggles the elapsed time on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // On each tick the elapsed-time label is shown or hidden, so it is visible every other
        // tick while paused. Callers that stop the blinker set the label VISIBLE afterwards,
        // because the timer may stop in a hidden phase.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so it is bound to the main looper and posted runnables run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * autoPlayPending asks for track 0 and autoPlayTrack (≥ 0) for a specific track once both the
     * playlist and the service exist. Whichever of onServiceConnected or setupPlaylistList gets
     * there first consumes the flags.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * onCreate loads asynchronously and whether onStop and onRestart save or reload the playlist.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when a configuration-change instance is being retained, cleared in onPause.
     */
    private boolean retaining;
    /**
     * The last text given to setTrackTitle. It is saved as "StatusText", restored in onCreate, and
     * compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Set when the refresh spinner was requested before the menu existed, so onCreateOptionsMenu
     * can start it later; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh menu item is kept at all. It is true for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * True while the track-info dialog is meant to be up. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog only fills the view while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation recorded in onCreate; -1 if no display was available.
     */
    private int rotation = -1;
    /**
     * Cancelled and dropped in onStop so a cache reconciliation never outlives the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;


    /**
     * Receives the audio service once bound. It adopts or hands over the playlist so that screen
     * and service agree, then performs any pending one-time auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. get() may yield null, so every step
            // below that needs the service checks audioService first.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Called first so the title, time and buttons reflect whatever the service is already
            // playing before any playlist changes.
            updateNowPlaying();

            if (audioService != null) {
                // A paused service resumes the blinking time label that onStop switched off.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist == null || audioService == null) {
                return;
            }

            // If the service already holds the same playlist, the screen adopts the service's
            // instance so both share one current index and playback state. When the service has
            // none or an empty one, it receives ours. A different, non-empty service playlist is
            // left alone.
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null && audioPlaylist.size() != 0) {
                if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
            }
            else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }

            // A track index from the launching intent wins over plain auto-play of track 0. Both
            // flags are cleared, so auto-play happens once per launch. As in setupPlaylistList, it
            // starts only when the service is stopped, or paused on another playlist.
            boolean canStart = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
            if (autoPlayTrack >= 0) {
                if (canStart) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                if (canStart) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connects to the audio cache service. On connection it makes "audio_cache.dat" the active
     * cache and merges this screen's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Order matters: the active cache is set before the merge, so the merged entries have
            // a target.
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97590_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Refreshes the seek bar and the elapsed time once a second. It reposts itself only while the
     * service is playing, so the chain ends by itself on pause or stop. A position of -1 means
     * there is none: "0:00" is shown and -1 is passed to the seek bar.
     */
    private final Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // The chain is posted on whichever view exists, so it is removed through the
                    // same view; updateNowPlaying and onStop remove it via timeCurrentView.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Syncs the title, time and buttons with the service, but only when the service plays this
     * screen's playlist. The title is reread only when trackTitleView is null, which is after
     * onStop or playTrack cleared it, so a steady view is not overwritten on each call.
     */
    void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // The existing callback is removed before posting so repeated calls never
                    // start a second one-second chain.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the shared toast is created on first use and
     * reused after that.
     */
    private void showToast(String toastText) {
        if (toastText == null || toastText.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(toastText);
            toast.show();
        }
    }

    /**
     * Tints the play, pause and stop icons and colors the title and time text. An argument of -1
     * derives the color from the toolbar theme's text color, and any other value is used as given.
     * textThemeColor is computed from the theme's accent, but the five views use themeColor.
     */
    private void applyToolbarTheme(int textColor) {
        // -1 derives the control color from the toolbar theme.
        if (textColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            themeColor = textColor;
        }

        textThemeColor = themeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            textThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 means no toolbar color was found, so the controls keep their background and
     * only the text and icon colors are applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Looks up the label lazily, because onStop does not clear it but the layout may not have been
     * ready on the first call; a missing view simply drops the text.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Selects the track locally, hands the playlist to the service and starts playback with the
     * index in an extra. startService runs before binding, so the service keeps playing after the
     * screen unbinds in onStop. Nothing happens if the adapter has no item at the position or the
     * service is not connected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);

            startService(intent);

            // Cleared so the next updateNowPlaying looks the view up again and rewrites the title
            // with the new track's text.
            trackTitleView = null;

            // When not yet bound, binding now makes onServiceConnected do the UI refresh;
            // otherwise it is done immediately.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text is still saved and restored
     * with the instance state.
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
     * Runs its checks in order and stops with a toast at the first that fails: external storage
     * must be mounted, a playlist must exist, the index must be valid, the item must not be a live
     * stream, and setting a ringtone (but not a notification or alarm sound) needs telephony. Only
     * then are the item, the playlist folder and the type passed to SetRingtoneService.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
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
     * Only the three RingtoneManager types have names; any other value throws, and the callers
     * here pass only those three.
     */
    private String ringtoneTypeName(int type) {
        String name;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }

        return name;
    }

    /**
     * For example, title "Song" with album "Alb", artist "Art" and year "Yr" gives "Song (Alb,
     * Art, Yr)". Without an album it gives "Song (Art, Yr)". Remote items get a space and their
     * URI appended. An untitled item uses its URI. A non-empty text is wrapped in listening_to;
     * an item without title and URI, or a null item, yields "".
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // In the branch without an album, a comma comes before the year only when there is
                // an artist, e.g. title "Song" with only year "Yr" gives "Song (Yr)", and with
                // artist "Art" too it gives "Song (Art, Yr)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            title = title + artist;
                        }

                        if (hasYear) {
                            title = title + (hasArtist ? ", " : "") + year;
                        }
                    }

                    title = title + ")";
                }

                if (item.hasShareableUri()) {
                    // The title is non-empty on this branch, so the space is always added before
                    // the URI.
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                trackDescription = title;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                trackDescription = item.uri;
            }
        }

        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Stores the request before checking, because the answer may come later in
     * onRequestPermissionsResult, which reads pendingItemIndex. If permission is already granted
     * the ringtone is set at once and the pending state is cleared; otherwise the system request
     * runs, with a rationale dialog first when Android asks for one.
     */
    private void runWithStoragePermission(int ringtoneTypeRequest, int position) {
        pendingPermissionRequest = ringtoneTypeRequest;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int btn) {
                                switch (btn) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request type is used as the request code, so
                                        // onRequestPermissionsResult knows which ringtone type to
                                        // set.
                                        ActivityCompat.requestPermissions(
                                                Radio97590.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    // Any answer but OK, and cancelling the dialog, forgets the
                                    // pending request so a later result cannot act on it.
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlg) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });

                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneTypeRequest);
        }
        else {
            // Maps the request type to a RingtoneManager type: 1 to ringtone, 2 to notification, 3
            // to alarm; any other value sets nothing.
            switch (ringtoneTypeRequest) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens the system screen for modifying system settings for this
     * package with request code 50. onActivityResult checks the permission again and, if granted,
     * continues with the stored request through runWithStoragePermission.
     */
    private void requestWriteSettingsPermission(int ringtoneTypeRequest, int position) {
        pendingPermissionRequest = ringtoneTypeRequest;
        pendingItemIndex = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button argument;
     * dismissing with back goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A pause button requested for a playlist the service is not playing is turned into a play
     * button. Exactly one of the two is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (!showPause || !isPlayingCurrentPlaylist()) {
            showPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file, accepting a copy no older than
     * maxAge milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.galravik.unitedkingdomradio.Radio97590.PlaylistManager.action.LOAD",
                null, this, Radio97590_PlaylistManager.class);

        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97590_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies the mode to the service and the local playlist and persists its enum name under
     * "REPEAT_MODE", which currentRepeatMode reads back with valueOf. commit writes synchronously
     * before the toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A null URI is never a new failure, and the URI that failed last is not either; any other URI
     * is.
     */
    private boolean isNewFailure(String html) {
        return (html != null && !html.equals(lastFailedHtml));
    }

    /**
     * True only with the cache service bound and a non-empty name whose path, as resolved by that
     * service, exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null &&
                fileName != null && fileName.length() > 0 &&
                (new File(audioCacheService.getItemPath(fileName))).exists();
    }

    /**
     * Fills the dialog fields from a stream lookup and shows the dialog. The work is posted to
     * uiHandler, so it runs on the main thread whichever thread calls. infoTask and
     * pendingInfoItem are cleared at once, so a cancel arriving now finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem target, final TrackInfo2 trackInfo) {
        infoTask = null;
        pendingInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    String title;
                    String metadata;
                    String newline = System.getProperty("line.separator");

                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // TrackInfo2.empty() is compared by reference, so only the shared empty
                    // instance counts as having no metadata.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        // Error or no metadata.
                        title = target.title;
                        metadata = "";
                    }
                    else {
                        if (trackInfo.getSongTitle().length() > 0) {
                            // For example, station title "Radio One" and song "Hit" give "Radio
                            // One", two line separators, then "Hit" as the dialog title.
                            title = target.title + newline + newline + trackInfo.getSongTitle();
                        }
                        else {
                            title = target.title;
                        }

                        metadata =
                                getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = metadata;
                    // The tag fields are blanked so artist, album or year from an earlier file
                    // lookup do not show up under a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = target.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewFailure(target.uri);
                }
            });
        }
    }

    /**
     * When the menu does not exist yet, progressWhenReady records the request and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        progressWhenReady = false;
    }

    /**
     * The playlist object travels through the manager's static setCurrentPlaylist; the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.galravik.unitedkingdomradio.Radio97590.PlaylistManager.action.SAVE",
                null, this, Radio97590_PlaylistManager.class);

        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97590_playlist.json");
        Radio97590_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the mode on the local playlist and directly on the service's playlist object, then
     * persists it under "PLAYLIST_MODE" for currentPlaylistMode to read first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist counts as this screen's. Most UI
     * updates and the audio receiver depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return
            audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands a reloaded playlist to the service while keeping the service's track selected in it.
     * If the service plays a different playlist, nothing changes. If the service has no playlist,
     * the new one is handed over directly.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();
                if (!audioPlaylist.equals(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the track the service is on selected in the reloaded playlist.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = newPlaylist.indexOf(playingItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes over the service's playback state, so the list shows
                // playing or paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Publishes a skeleton playlist with the path and modes through the manager's static field,
     * and sends the resource ids of the track arrays so the manager can expand them and save the
     * result. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.galravik.unitedkingdomradio.Radio97590.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97590_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97590/radio_playlist_468639_504518_97590";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Radio97590_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97590_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97590_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97590_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97590_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97590_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * The stored preference comes first, then the local playlist's mode, then the service's, and
     * SEQUENTIAL when none exists. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * With no stored value the repeat mode is OFF. Unlike shuffle, there is no fallback to the
     * playlist or the service.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        String storedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * A fixed preferences name holds the shuffle and repeat choices. The list position uses
     * getPreferences instead, which is tied to this activity.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, so scroll state and
     * listeners stay. It then restores the saved scroll position and, once both the playlist and
     * the service exist, performs the one-time auto-play under the same rule as
     * onServiceConnected.
     */
    private void setupPlaylistList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio97590));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
            // Starting is allowed only when the service is stopped, or paused on another playlist,
            // so reopening the screen never interrupts or restarts playback of this playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending) {
            boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the stored first fully visible row, or row 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, falling back to 0 when none is fully visible, together
     * with the playlist's playback state name and current index.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    prefEditor.putString("playerState", playlist.playbackState.name());
                    prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                prefEditor.commit();
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only a device reporting
     * PHONE_TYPE_NONE is refused a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage reports the MEDIA_MOUNTED state; a read-only mount does not
     * count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /*
     * AndromoActivity handlers
     */

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97590_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return enabled;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Loads the banner into the same layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Request codes 1 to 3 come from runWithStoragePermission. The ringtone is set only when the
     * first result is a grant. The pending request is cleared in every case, including codes
     * passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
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
     * Request code 50 comes back from the write-settings screen. Since its result code does not
     * say whether permission was given, canWriteSettings is checked again; on success the stored
     * request moves on to the storage permission step, and otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    runWithStoragePermission(pendingPermissionRequest, pendingItemIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls, the list and the restored dialog state, records a one-time auto-play
     * request, then builds or requests the playlist. The service is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97590_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID as the inflated id, the inflated controls keep the id from their own
            // layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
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

        // recyclerView is used without null checks elsewhere, so the layout must provide
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultId(this);
        }

        // showingInfo is true when a track-info dialog was open or a lookup was pending. In that
        // case the playlist is requested with a maximum age of 0 instead of a day.
        boolean showingInfo = false;
        if (savedInstance != null) {
            showingInfo = savedInstance.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastFailedHtml = savedInstance.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstance.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            trackInfoYear = savedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);

            statusText = savedInstance.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstance.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The intent's track index applies only to a fresh start; a restored instance must not
            // replay it.
            autoPlayTrack = (savedInstance == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // We auto-play if we're not restoring a state or being reactivated from a notification.
        autoPlayPending = savedInstance == null && !fromNotification;

        // If the manager is not already loading or expanding, an expandable playlist is requested
        // asynchronously, while a fixed one is built here and shown at once. If the manager is
        // busy, its result arrives by broadcast, so only the flags and the spinner are set up.
        if (!Radio97590_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97590_track_types, R.array.Radio97590_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = showingInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
            else {
                // Build the playlist straight from the track resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97590/radio_playlist_468639_504518_97590";
                expander = expander.addTracks(
                        this,
                        R.array.Radio97590_track_files,
                        R.array.Radio97590_track_titles,
                        R.array.Radio97590_track_descriptions,
                        R.array.Radio97590_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                setupPlaylistList();
            }
        }
        else {
            if (savedInstance == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio97590_track_types,
                        R.array.Radio97590_track_files
                );

                refreshNeeded = playlistExpandable;
            }

            if (Radio97590_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes the control colors come from the toolbar theme until a swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the info dialog around a freshly inflated view and the lookup progress dialog.
     * Closing the info dialog clears showingTrackInfo, and cancelling the progress dialog stops
     * the lookup and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int btn) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dlg) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            }

            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlg) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingInfoItem = null;

                                    removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Preparing the progress dialog starts the lookup for pendingInfoItem; preparing the info
     * dialog fills its view from the stored fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem item = pendingInfoItem;
                if (item == null) {
                    // The removal is posted so it happens after the current showDialog call
                    // returns, not in the middle of preparing.
                    if (uiHandler != null) {
                        uiHandler.post(
                                new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                });
                    }
                    break;
                }

                // A live stream is queried only if it is not the URI that failed last; a repeat
                // shows the dialog at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewFailure(item.uri)) {
                        // Save as pending again as the callback will need it.
                        pendingInfoItem = item;

                        StreamInfoTask.ResolveListener callback =
                                new StreamInfoTask.ResolveListener() {

                            // showTrackInfo posts to the UI thread itself, so the result can be
                            // handed on directly.
                            public void onResolved(TrackInfo2 result) {
                                showTrackInfo(item, result);
                            }

                            public void onError(String url, int code) {
                                // Recording the URI makes the next request for this stream skip
                                // the query.
                                lastFailedHtml = item.uri;
                                if (uiHandler != null) {
                                    uiHandler.post(
                                            new Runnable() {
                                                public void run() {
                                                    infoTask = null;
                                                    pendingInfoItem = null;
                                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                                }
                                            });
                                }
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingInfoItem = item;

                    TrackInfoCallback callback =
                            new TrackInfoCallback() {

                        public void onTrackInfo(TrackInfo result) {
                            if (result == null) {
                                // A file that could not be read only closes the progress dialog.
                                uiHandler.post(
                                        new Runnable() {
                                            public void run() {
                                                infoTask = null;
                                                pendingInfoItem = null;
                                                removeDialog(DIALOG_GET_TRACK_INFO);
                                            }
                                        });
                                return;
                            }
                            // The tags go to the dialog's artist, album and year.
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            infoTask = null;
                            pendingInfoItem = null;
                            trackInfoTitle = item.title;
                            trackInfoArtist = result.artist;
                            trackInfoAlbum = result.album;
                            trackInfoYear = result.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            updateNowPlaying();
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Assets are opened through the AssetManager, with the playlist folder
                    // prefixed, e.g. folder "music" and URI "a.mp3" open "music/a.mp3". If the
                    // file cannot be opened, the dialog still appears with the title and
                    // description only.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;

                        try {
                            String fileName = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !folderName.equals("")) {
                                fileName = folderName + "/" + fileName;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                            task.execute(assetFd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(
                                        new Runnable() {
                                            public void run() {
                                                showTrackInfo(item, TrackInfo2.empty());
                                            }
                                        });
                            }
                        }
                    }
                    else {
                        FileInfoTask task = new FileInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }

                break;
            }

            // Each of the five sections, with its heading, separator line and text, is shown only
            // when its text is non-empty, so an item with no tags shows just the title and, if
            // present, the description.
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView details = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (details != null) {
                            details.setText(trackInfoArtist);
                            details.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (details != null) {
                            details.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    details = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (details != null) {
                            details.setText(trackInfoAlbum);
                            details.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (details != null) {
                            details.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    details = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (details != null) {
                            details.setText(trackInfoYear);
                            details.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (details != null) {
                            details.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    details = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (details != null) {
                            details.setText(trackInfoShoutcast);
                            details.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (details != null) {
                            details.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    details = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (details != null) {
                            details.setText(trackInfoDescription);
                            details.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling earlier could be limited by the old content
                                // height.
                                scrollView.post(
                                    new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (details != null) {
                            details.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * Saves the dialog content, lookup state and refresh flags that onCreate reads back. The
     * scroll offset is read from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
    }

    /**
     * Shows the share action as an always-visible icon or removes it. The refresh item is kept
     * only when refreshNeeded, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles share, shuffle, repeat, refresh, jump-to-track and stop. The shuffle cases leave
     * handled false, so the superclass still sees those selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                handled = true;
                // The share text comes from the first source that yields one: the service's
                // now-playing text plus a shareable URI, then describeTrack of the playlist's
                // current item, then the default station name.
                String shareMessage = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String playingTitle = audioService.getNowPlayingText();
                    String noTrackString = getString(R.string.no_track);
                    if (playingTitle != null && playingTitle.length() > 0) {
                        if (!playingTitle.equals(noTrackString)) {
                            shareMessage = getString(R.string.listening_to, playingTitle);
                        }
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (playingItem.hasShareableUri()) {
                            if (shareMessage.length() > 0) {
                                shareMessage += " ";
                            }
                            shareMessage += playingItem.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    int playingIndex = playlist.getCurrentIndex();
                    if (playingIndex != -1) {
                        shareMessage = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);

                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                handled = true;
                // The scroll position is saved first, so the list returns to the same row once the
                // expanded playlist is shown.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The row position is stored as the menu item id and the action as the group id, which
     * onContextItemSelected reads back. The info entry needs a non-null item, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id that onCreateItemContextMenu chose, with the item id as the row
     * position. Handled groups return true; unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            boolean playlistMatches;
            switch (item.getGroupId()) {
                // Ringtone types first need the system-settings write permission, which
                // canWriteSettings always grants below API 23, and then storage permission; each
                // step stores the pending request for the next.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4: {
                    Intent share = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);

                            if (shareItem != null) {
                                String shareMessage = describeTrack(shareItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            }
                            else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            // Setting the item before showDialog matters, because onPrepareDialog
                            // starts the lookup from pendingInfoItem.
                            pendingInfoItem = infoItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }

                case 11:
                    // Download the track and play it once it is cached.
                    if (playlist != null) {
                        AudioItem downloaded = playlist.getItem(position);

                        if (downloaded != null && downloaded.isDownloadable() && !downloaded.type.isLiveStream()) {
                            // Downloads the track and arranges for it to play when cached. A play
                            // intent naming the track index, playlist id and manager prefix is
                            // wrapped in an immutable PendingIntent for the cache service to fire,
                            // and it carries a second PendingIntent that reloads the saved
                            // playlist. Fresh request codes from IdGenerator keep PendingIntents
                            // with equal intents from replacing one another.
                            int playRequestCode = IdGenerator.next();
                            Playlist fromPlaylist = playlist;
                            String fromPlaylistItemTitle = downloaded.title;
                            Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);

                            if (fromPlaylist != null) {
                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", fromPlaylist.id);
                            }

                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97590_PlaylistManager.getActionPrefix());
                            if (fromPlaylistItemTitle != null && !fromPlaylistItemTitle.isEmpty()) {
                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", fromPlaylistItemTitle);
                            }

                            Intent loadIntent = Radio97590_PlaylistManager.createLoadIntent(this, "Radio97590_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent that starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(downloaded.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", downloaded.uri);
                                    cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // Queues a plain download without auto-play, either by intent or
                            // through the bound service.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else {
                                audioCacheService.requestDownload(downloadItem.uri);
                            }
                        }
                    }
                    break;

                case 13: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(position);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so they never affect another playlist.
                case 16:
                    if (audioService != null && playlist != null) {
                        playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistMatches && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistMatches && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Resets the saved progress of the row to 0. For the track the service is playing,
                // playback is reset as well. The list is redrawn only when something was reset.
                case 18: {
                    boolean updateList = false;

                    if (audioService != null && playlist != null) {
                        playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistMatches && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }

                            updateList = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            updateList = true;
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case 19:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            // Deletes the cached copy, by intent when the cache service is not
                            // bound, otherwise directly.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteItem(cacheItem.uri);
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
     * Handles the control buttons. Play hands the current playlist to the service and starts at
     * its current index, or at 0 without a playlist. Previous and next go through the service when
     * it plays this playlist; otherwise they only move the local selection and redraw the list.
     */
    @Override
    public void onClick(View source) {
        if (source != null) {
            int id = source.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(
                            "com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so it flips whatever was last saved even if
                // the playlist object holds something else.
                if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the local
                // playlist's mode or OFF when there is none.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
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

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service and unregisters all three receivers. It then drops the
     * cached title and seek views and stops the progress chain and the blinker, so nothing updates
     * a hidden screen.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio97590_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // onServiceConnected starts the blinking again for a paused service.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        hideRefreshItem();
    }

    /**
     * The list position is saved on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds to the audio service with a START intent, which BIND_AUTO_CREATE creates if needed,
     * and registers the three receivers. Each is created only when missing, so repeated starts
     * never register twice. If the service is not connected yet, updateNowPlaying does nothing
     * here and onServiceConnected repeats it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                        audioReceiver,
                        intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97590.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97590.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97590.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver,
                        intentFilter);
            }
        }

        updateNowPlaying();
    }

    /**
     * On returning to a stopped screen with an expandable playlist, the manager's last recorded
     * status decides the resync: EXPANDED expands again, and SAVED loads the file with a one-day
     * maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio97590_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Cancels any lookup and drops the service reference before the superclass tears the activity
     * down, so late callbacks find nothing to update.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Below API 23 (M) there is no runtime permission for writing system settings, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        return
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    // Reconciles the cache entries of the playlist with the files on disk and the player's state.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Radio97590 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean playlistUpdated = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                return playlistUpdated;
            }

            // With caching not allowed, every completed entry counts as missing below, because a
            // file check is made only when storage is ready.
            boolean storageReady = NetworkState.isCachingAllowed();
            boolean canDownload = NetworkState.isDownloadAllowed();

            if (activity.audioService != null) {
                boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another playlist, AudioItem.empty() stands for the
                // current item, so isCurrent matches no item here.
                AudioItem current = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String itemUri = item.uri;
                    boolean isCurrent = item.isSameTrack(current);

                    if (activity.audioCacheService.isItemAvailable(itemUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                        // A completed entry whose file is missing or unusable is marked
                        // incomplete. A DOWNLOADED entry that is not yet completed becomes
                        // completed if its file exists and NONE otherwise.
                        if (cacheItem.completed) {
                            if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                activity.audioCacheService.setItemCompleted(itemUri, false);
                                playlistUpdated = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setItemCompleted(itemUri, true);
                            }
                            else {
                                activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                            }

                            playlistUpdated = true;
                        }

                        CacheItem.CacheState itemState = cacheItem.state;
                        // Queued entries are handed to the downloader only when downloads are
                        // allowed and the item is a downloadable, non-live track. Entries still
                        // marked playing or streaming that are not the current track become
                        // STOPPED.
                        if (canDownload && itemState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.requestDownload(item.uri);
                            }
                        }
                        else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                            if (!isPlayingThisPlaylist || !isCurrent) {
                                activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                playlistUpdated = true;
                            }
                        }
                    }

                    if (!isPlayingThisPlaylist || !isCurrent) {
                        continue;
                    }

                    CacheItem.CacheState state;
                    AudioCacheService service = activity.audioCacheService;
                    // The current track's entry takes the service's state: STREAMING or PLAYING
                    // while playing, PAUSED when paused; in any other state the entry is left as
                    // it is.
                    if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                            state = CacheItem.CacheState.STREAMING;
                        }
                        else {
                            state = CacheItem.CacheState.PLAYING;
                        }
                    }
                    else if (activity.audioService.isPaused()) {
                        state = CacheItem.CacheState.PAUSED;
                    }
                    else {
                        continue;
                    }

                    service.setItemState(itemUri, state);
                    playlistUpdated = true;
                }
            }
            else {
                // Without a service only the completed flags are reconciled, using the same rules
                // as above; play states are not touched.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String itemUri = item.uri;

                    if (activity.audioCacheService.isItemAvailable(itemUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                        if (cacheItem.completed) {
                            if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                continue;
                            }

                            activity.audioCacheService.setItemCompleted(itemUri, false);
                        }
                        else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }

                            if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setItemCompleted(itemUri, true);
                            }
                            else {
                                activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                            }
                        }

                        playlistUpdated = true;
                    }
                }
            }

            return playlistUpdated;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground, and the list is redrawn only when an
         * entry changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        /**
         * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the
         * local one with the stored repeat and shuffle modes applied, is synced with the service
         * and shown; a missing saved playlist triggers expansion; errors only matter for stopping
         * the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.Radio97590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, so it tells whether the service had
                // no playlist or the old local one; only then does the service receive the new
                // playlist.
                boolean updateStatus = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist loadedPlaylist = Radio97590_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    setupPlaylistList();
                    // The loaded playlist is written back so the stored modes and the service's
                    // current track are saved with it.
                    savePlaylist();

                    if (updateStatus) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.galravik.unitedkingdomradio.Radio97590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the playlist is rebuilt from the track resources.
                expandPlaylist();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateStatus = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist expandedPlaylist = Radio97590_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    // No save follows, because the expand request already asked the manager to
                    // save after expanding.
                    setupPlaylistList();

                    if (updateStatus) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.galravik.unitedkingdomradio.Radio97590.PlaylistManager.broadcast.ERROR".equals(action)) {
                String managerStatus = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (managerStatus != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(managerStatus);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        /**
         * Applies service broadcasts to the controls, but only while the service plays this
         * screen's playlist; anything else is dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or unknown.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    default:
                        break;

                    case Playing:
                        // Playing shows the pause button and stops the blinker, leaving the time
                        // visible; Paused shows play and starts blinking.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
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
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already reads no_track, which
                        // keeps that placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // While preparing, the button already shows pause and the time is reset to
                    // 0:00 before the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                }

                // Each state change redraws the list so the row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing and is used for both
                    // the seek bar and the label.
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newNowPlaying = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and the title shows
                // real text, the new text is replaced by "" so a stale title is cleared rather
                // than updated; when the title is null or already no_track, the new text is kept.
                if (newNowPlaying == null || newNowPlaying.length() == 0) {
                    newNowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {

                        }
                        else {
                            newNowPlaying = "";
                        }
                    }
                }

                setTrackTitle(newNowPlaying);
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

}
