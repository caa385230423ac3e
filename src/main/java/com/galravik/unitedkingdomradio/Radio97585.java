/*
 * Shows one radio playlist in a RecyclerView, drives playback through a bound AudioService, and
 * keeps the controls in step with the service's local broadcasts. The playlist is built from
 * resource arrays, or is loaded and expanded by the playlist manager service. Its PLAYLIST_LOADED
 * and PLAYLIST_EXPANDED broadcasts replace the `playlist` field, sync it with the service's
 * playlist and refresh the adapter, which may start auto-play. Context menu actions set sounds
 * through a two-step permission chain held in pendingRequestCode and pendingTrackIndex, share,
 * download through AudioCacheService, or run a track-info lookup via a progress dialog and an
 * async task. onStart binds and registers receivers, and onStop undoes both and saves the
 * playlist.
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
 * Implements an audio player activity.
 */
public class Radio97585
    extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /** Name of the preferences file. */
    protected static final String PREFS_NAME                = "com.galravik.unitedkingdomradio.AudioActivity";

    /**
     * The station ID, or -1 if it has not been looked up yet.
     */
    int stationId                                           = -1;

    /**
     * Special ID used for {@link #pendingRequestCode} and {@link #pendingTrackIndex} to indicate
     * them as not being set.
     */
    private static final int REQUEST_NONE                   = -1;
    /**
     * Request code to set the ringtone.
     */
    private static final int REQUEST_SET_RINGTONE           = 1;
    /**
     * Request code to set the notification sound.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    /**
     * Request code to set the alarm sound.
     */
    private static final int REQUEST_SET_ALARM_SOUND        = 3;
    /**
     * Request code used when asking the user for permission to write settings.
     */
    private static final int REQUEST_WRITE_SETTINGS         = 50;

    /** Dialog ID of the track information dialog. */
    private static final int AUDIO_TRACK_INFO               = 2;
    /** Dialog ID of the progress dialog shown while track information is fetched. */
    private static final int AUDIO_PROGRESS                 = 3;

    /* Context menu group IDs. */
    private static final int CONTEXT_MENU_RINGTONE              = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND    = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND           = 3;
    private static final int CONTEXT_MENU_SHARE                 = 4;
    /**
     * Track info is handled apart from the other groups: onContextItemSelected tests for this
     * group before its switch and starts the lookup by showing the progress dialog.
     */
    private static final int CONTEXT_MENU_TRACK_INFO            = 6;
    /**
     * The groups from here down have cases in onContextItemSelected, but onCreateItemContextMenu
     * adds only the track info, ringtone, notification, alarm and share items, using the playlist
     * position as the item ID.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY     = 11;
    private static final int CONTEXT_MENU_DOWNLOAD              = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD       = 13;
    private static final int CONTEXT_MENU_PLAY                  = 14;
    private static final int CONTEXT_MENU_OPEN_WITH             = 15;
    private static final int CONTEXT_MENU_PAUSE                 = 16;
    private static final int CONTEXT_MENU_STOP                  = 17;
    private static final int CONTEXT_MENU_RESET                 = 18;
    private static final int CONTEXT_MENU_DELETE                = 19;

    /**
     * The request code for the request that is pending.
     * @see #REQUEST_SET_RINGTONE
     * @see #REQUEST_SET_NOTIFICATION_SOUND
     * @see #REQUEST_SET_ALARM_SOUND
     */
    private int pendingRequestCode                          = REQUEST_NONE;

    /**
     * The playlist track index for the request that is pending.
     */
    private int pendingTrackIndex                           = REQUEST_NONE;

    /**
     * The audio player mode.
     */
    private PlayerType audioSourceType = PlayerType.STREAM;
    /**
     * Activity helper to determine the parent/up activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean        defaultEnabled    =   true;

    /**
     * A {@link Toast} used to display concise messages to the user.
     */
    private     Toast         toast             =   null;

    /**
     * The color used for the track title, the current time and the play/pause/stop buttons.
     */
    private     int           controlColor      =   0xDFFFFFFF;

    /**
     * A variation of {@link #controlColor} derived from the toolbar theme.
     */
    private     int           controlColorTinted    =   0xDFFFFFFF;

    /**
     * The toolbar background color reported by the toolbar swatch.
     */
    private int  toolbarColor;

    /**
     * The text currently shown in the track title field.
     */
    private String statusText;

    /**
     * Whether the service is bound. {@code true} if the service is bound; otherwise {@code false}.
     */
    private     boolean       serviceBound          =   false;

    /**
     *  Whether bindService() has been called for the audio service.
     */
    private boolean   serviceBindRequested            =   false;

    /**
     * Whether the Set Ringtone context menu item is offered.
     */
    private     boolean       ringtoneEnabled       =   false;
    /**
     * Whether the Set Notification Sound context menu item is offered.
     */
    private     boolean     notificationEnabled     =   false;
    /**
     * Whether the Set Alarm Sound context menu item is offered.
     */
    private     boolean       alarmEnabled          =   false;

    /**
     * Whether the Share context menu item is offered.
     */
    private     boolean     shareEnabled            =   true;

    /**
     * Tells if the Share menu item should be shown or removed.
     */
    private     boolean     shareMenuVisible        =   true;

    /**
     * {@code true} if the current time should be shown at the next blink, {@code false} if it
     * should be hidden.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Used to post work to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation at the time the activity was created.
     */
    private int displayRotation = -1;


    /**
     * Returns a text description of an AudioItem for user display.
     *
     * @param item the AudioItem
     *
     * @return a text description of the AudioItem, or "" when it has no title and no URL
     */
    private String describeItem(final AudioItem item) {
        // Stays empty when the item is null, or has no title and no URI, so the method returns ""
        // and callers fall back to the station name.
        String string = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String  artist    = item.artist;
                String  album     = item.album;
                String  year      = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum  = ((album != null) && (album.length() > 0));
                boolean hasYear   = ((year != null) && (year.length() > 0));

                // Builds a bracketed suffix from the parts present, comma-separated in artist,
                // album, year order; for example title "Song", artist "Band", no album, year
                // "1999" gives "Song (Band, 1999)". With no extra parts the title is left bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += (", " + album);
                        }

                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                string = title;

                // The URI is appended only when the item reports a shareable URI, separated from
                // the title by one space, so "Song (Band)" becomes "Song (Band) " followed by the
                // URI.
                if (item.hasShareableUri()) {
                    String url = item.uri;

                    if (string.length() > 0) {
                        string += " ";
                    }

                    string += url;
                }
            } else {
                // Without a title the raw URI is used alone, and hasShareableUri is not consulted
                // in this branch.
                String url = item.uri;

                if ((url != null) && (url.length() > 0)) {
                    string = item.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to format string; an empty result stays "" so
        // the Share handlers can detect it and substitute the station name.
        return (string.length() > 0) ? getString(R.string.listening_to, string) : "";
    }


    /**
     * Requests permission WRITE_EXTERNAL_STORAGE.
     *
     * <p>If permission is already available, changes the specified ringtone.</p>
     *
     * @param requestCode the request code for this request
     * @param trackIndex  the playlist index of the current track
     */
    private void requestRingtonePermission(final int requestCode, final int trackIndex) {
        final int permission_request = R.string.file_save_permission_request;
        // Stored before any dialog or system prompt, because the dialog callbacks and
        // onRequestPermissionsResult run later and read these fields instead of the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex  = trackIndex;

        // Storage permission is the second step of the chain; callers have already ensured,
        // through canWriteSettings or the settings screen, that system settings may be written.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says an explanation is due, a confirm dialog comes first and the
            // system prompt is shown only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The permission request code is the pending REQUEST_SET_* value,
                                // so onRequestPermissionsResult can tell which sound type to set
                                // from the code alone.
                                ActivityCompat.requestPermissions(Radio97585.this,
                                    new String[] {
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);

                                break;

                            default:
                                // Cancel, or any non-positive button, ends the chain; clearing
                                // both fields keeps onActivityResult from resuming a stale
                                // request.
                                pendingRequestCode = REQUEST_NONE;
                                pendingTrackIndex  = REQUEST_NONE;

                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = REQUEST_NONE;
                        pendingTrackIndex  = REQUEST_NONE;
                    }
                });
            } else {
                // No explanation needed: ask directly, and the answer arrives in
                // onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(Radio97585.this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else { // permission is already available, set the sound
            // Permission already granted, so the sound is set at once; a request code other than
            // the three sound codes does nothing here.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE :
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);

                    break;

                case REQUEST_SET_NOTIFICATION_SOUND :
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case REQUEST_SET_ALARM_SOUND :
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);

                    break;
            }

            // The request completed synchronously, so nothing is left pending.
            pendingRequestCode = REQUEST_NONE;
            pendingTrackIndex  = REQUEST_NONE;
        }
    }


    /**
     * Starts {@link Radio97585_PlaylistManager} to load the saved playlist.
     *
     * @param staleTimeMillis max time, in milliseconds, that may have passed since the
     *                        file was saved
     */
    private void loadPlaylist(final long staleTimeMillis) {
        // An explicit intent to the playlist manager; the LOAD action's outcome comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and
        // the latter starts an expansion.
        final Intent intent = new Intent(
            "com.galravik.unitedkingdomradio.Radio97585.PlaylistManager.action.LOAD", null,
            this, Radio97585_PlaylistManager.class);
        // The same file name is used by expandPlaylist and savePlaylistFile, so a load reads what
        // the last save or expansion wrote.
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
            "Radio97585_playlist.json");
        // onCreate passes 86400000 (one day) normally and 0 while the track info dialog is shown
        // or being restored; onRestart passes one day.
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            staleTimeMillis);
        startService(intent);
    }


    /**
     * The last stream URL whose track information could not be parsed.
     */
    volatile String lastBadHtml = null;

    /**
     * Stores the fetched metadata and shows the track information dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        // Cleared first so the progress dialog's cancel listener finds no task to cancel and
        // onSaveInstanceState no longer stores the finished lookup.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // The result may be delivered from a task callback; the handler was created with the
            // activity, so posting moves the dialog work onto the thread that built the activity.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(AUDIO_PROGRESS);

                    // No usable result: the dialog shows only the item title and no stream status
                    // section, because an empty trackInfoShoutcast hides that section in
                    // onPrepareDialog.
                    if ((result == null) || (result == TrackInfo2.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String eol = System.getProperty("line.separator");
                        final String description = result.getSongTitle();

                        // The song title from the stream is added below the item title after a
                        // blank line, for example "Station" and "Artist - Song" become "Station",
                        // an empty line, then "Artist - Song".
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + eol + eol + description;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online text; the listener, peak, maximum
                        // and bitrate lines follow, one per line separator.
                        trackInfoShoutcast = getString((result.status != 0)
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                        getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) +
                            eol +
                        getString(R.string.metadata_peak_listeners, result.peakListeners) +
                            eol +
                        getString(R.string.metadata_max_listeners, result.maxListeners) +
                            eol +
                        getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Stream lookups do not fill these fields, so they are blanked and
                    // onPrepareDialog hides the artist, album and year rows rather than showing
                    // values left from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top; only a restored dialog keeps
                    // a saved scroll position.
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the view only while this
                    // flag is true.
                    showingTrackInfo = true;

                    showDialog(AUDIO_TRACK_INFO);

                    isNewTrackHtml(item.uri);
                }
            });
        }
    }


    /**
     * Sets the shuffle mode for the current playlist.
     *
     * @param shuffleMode the shuffle mode
     * @param message     the message to show, or {@code null} for none
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                                final String message)
    {
        // The activity's playlist and the service's playlist can be different objects, so both are
        // updated, each only when present.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist currentPlaylist = null;

        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        // Persisted under PLAYLIST_MODE, which getPlaylistMode reads before any playlist's own
        // mode, so the choice survives reloads and expansions.
        final SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }


    /**
     * Sets the repeat mode for the current playlist.
     *
     * @param repeatMode the repeat mode
     * @param message    the message to show, or {@code null} for none
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String message)
    {
        // The service is told through setRepeatMode rather than by writing its playlist directly,
        // unlike the shuffle mode above.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                // Saved under REPEAT_MODE; getRepeatMode reads it whenever a loaded or expanded
                // playlist replaces the current one.
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }


    /**
     * Compares the supplied URL to the last one whose track information could not be parsed.
     *
     * @param html the URL to be compared
     *
     * @return {@code true} if the URL is not known to be bad, {@code false} otherwise
     */
    private boolean isNewTrackHtml(final String html) {
        // Returns false for a null URL or one equal to lastBadHtml; for example, after a failed
        // lookup stores a URL, asking again about that same URL returns false and the dialog skips
        // the network request.
        return ((html != null) && ((lastBadHtml == null) || !html.equals(lastBadHtml)));
    }


    /**
     * Show a simple dialog which asks the user for confirmation.
     *
     * @param message the message to be displayed
     * @param clickListener the DialogInterface.OnClickListener to handle the user's choice
     * @param cancelListener the DialogInterface.OnCancel listener to handle dismissal of the dialog
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which must tell them apart by the `which`
        // argument; dismissing with back or an outside touch calls only the cancel listener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    /**
     * Updates the state of the play/pause buttons to match the playback state.
     *
     * @param playing {@code true} if the state is playing, {@code false} if the state is paused
     */
    private void updatePlayButtons(final boolean playing) {
        // The pause button appears only when playing is true and the service plays this activity's
        // playlist; in every other case the play button is shown instead.
        boolean  hidePlayButton = (playing && isPlayingThisPlaylist());

        // Views are looked up once and cached; onStop does not clear these two, so they persist
        // across stop and start.
        if (playButton == null) {                   // get the play button icon
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {                   // show/hide the icon
            if (hidePlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {                  // get the pause button icon
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {                  // show/hide the icon
            if (hidePlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Displays a concise message to the user.
     * @param message the text to be displayed
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {

            // A single Toast is reused so a new message replaces the text on screen instead of
            // queueing behind the previous one.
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
     * Requests permission to write the device's settings.
     *
     * @param requestCode the request code for this request
     * @param trackIndex  the playlist index of the current track
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        final int permission_request = R.string.write_settings_permission_request;
        // Stored first so onActivityResult can resume the chain with the storage permission step
        // after the user returns from the settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex  = trackIndex;
        showConfirmDialog(getString(permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system screen for write-settings access; its result
                                // arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
                                final Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                                break;

                            default:
                                pendingRequestCode = REQUEST_NONE;
                                pendingTrackIndex  = REQUEST_NONE;

                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = REQUEST_NONE;
                        pendingTrackIndex  = REQUEST_NONE;
                    }
                });
    }


    /**
     * Changes the text the Track Time field.
     *
     * @param time the new text
     */
    private void setCurrentTimeText(final String time) {

        // Looked up lazily because this may run before the controls exist; onStop does not clear
        // this reference.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }


    /**
     * Applies the specified color to various UI controls, including the track title and the
     * play/pause/stop buttons.
     * <br>If specified as {@code -1}, the primary color of the toolbar theme is used instead.
     * @param color the color to use
     */
    private void applyToolbarColor(int color) {

        // With -1 the text color of the toolbar theme is used; if no theme attribute is set,
        // controlColor keeps its previous value, initially the field default.
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));

                controlColor = color;
            }
        } else {
            controlColor = color;
        }

        // The tinted variant starts as controlColor and is replaced by the theme's accent color
        // when a toolbar theme exists, with controlColor passed to getAccentColor.
        controlColorTinted = controlColor;

        final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            controlColorTinted = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), controlColor);
        }
        // Only the play, pause and stop icons get the color filter; the title and time views get
        // it as a text color below.
        ImageView button = (ImageView) findViewById(R.id.play);

        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);

        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(controlColor);
        }
        title = (TextView) findViewById(R.id.time_current);

        if (title != null) {
            title.setTextColor(controlColor);
        }
        button = (ImageView) findViewById(R.id.stop);

        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Performs the Set Ringtone event.
     *
     * @param trackIndex  the index of the playlist item for which the ringtone should be set
     * @param type        {@link RingtoneManager#TYPE_RINGTONE},
     *                    {@link RingtoneManager#TYPE_NOTIFICATION}, or
     *                    {@link RingtoneManager#TYPE_ALARM}
     */
    private void setRingtone(final int trackIndex, final int type) {
        // Each failed check ends in a long toast, checked in order: storage mounted, playlist
        // present, valid index, not a live stream, and telephony for ringtones.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(trackIndex))
                                       ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    // Live streams have no file to copy, so setting any of the three sounds is
                    // refused for them.
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on devices without a phone;
                        // only the ringtone type needs telephony.
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // sound type, and reports back through the RINGTONE_SET or ERROR
                            // broadcast.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM",
                                item);
                            intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE",
                                type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Changes the text of the Track Title field.
     *
     * @param title the text to be displayed
     */
    private void setTrackTitle(final String title) {
        // statusText is recorded even when the view is missing, because onSaveInstanceState stores
        // it and the service receiver compares against it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Starts playback of the playlist item specified.
     *
     * @param position the index of the playlist item to play
     */
    private void playTrack(final int position) {
        final AudioItem item;

        if (playlist != null) {
            // The activity's playlist cursor moves first, so the service and the list agree on the
            // current track.
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter; without an adapter nothing plays. recyclerView is
        // set in onCreate before this can run.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(position);
        } else {
            item = null;
        }

        if ((item != null) && (audioService != null)) {
            // The service is given this playlist and told not to auto-play; the PLAY action with
            // TRACK_INDEX then starts the chosen track.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
            startService(intent);

            // updatePlaybackUi sets the title only while trackTitleView is null, so nulling it
            // here makes the next update show the new track's text.
            trackTitleView = null; // force song title to be refreshed

            // Binding again when not bound lets onServiceConnected run updatePlaybackUi; when
            // bound, the UI is refreshed immediately.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }


    /**
     * Returns a descriptive name for a RingtoneManager-defined sound type.
     *
     * @param ringtoneType {@link RingtoneManager#TYPE_RINGTONE},
     *                     {@link RingtoneManager#TYPE_NOTIFICATION}, or
     *                     {@link RingtoneManager#TYPE_ALARM}
     *
     * @return a descriptive name
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        final int name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                name = R.string.ringtone;

                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                name = R.string.notification_sound;

                break;

            case RingtoneManager.TYPE_ALARM :
                name = R.string.alarm_sound;

                break;

            default :
                // Only the three RingtoneManager types have names; any other value throws, so
                // callers must pass one of those.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(name);
    }


    /**
     * Returns the event name for analytics.
     *
     * @return the analytics event name
     */
    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Starts {@link Radio97585_PlaylistManager} to expand the playlist.
     */
    private void expandPlaylist() {
        // The application context is used, so the intent does not hold a reference to this
        // activity.
        final Intent intent = new Intent(
            "com.galravik.unitedkingdomradio.Radio97585.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio97585_PlaylistManager.class);

        // The base playlist is built here and placed in the manager's static slot through
        // setLoadedPlaylist before the service starts; the expanded result is read back with
        // getLoadedPlaylist when PLAYLIST_EXPANDED arrives.
        final Playlist.PlaylistExpander expander
            = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97585/radio_playlist_468639_504518_97585";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The shuffle mode comes from the saved preference, while repeat starts OFF; the receiver
        // later replaces both with getRepeatMode and getPlaylistMode.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio97585_PlaylistManager.setLoadedPlaylist(expander.build());

        // The four resource arrays supply the files, titles, descriptions and track types of the
        // playlist.
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio97585_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio97585_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio97585_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio97585_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
            "Radio97585_playlist.json");
        // Expansion saves the file itself, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylistFile.
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        // The spinner stays until hideRefreshMenu runs on PLAYLIST_EXPANDED, an ERROR_EXPANDING
        // status, or onStop.
        showRefreshMenu();              // force an active refresh icon
    }


    /**
     * Updates the displayed list with the playlist contents.
     */
    private void refreshPlaylistAdapter() {
        // Returns early when called before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as both click and context menu
            // listener; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_radio97585));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                // An explicit track from the launch intent takes precedence over the plain
                // auto-play request. It starts only when the service is stopped, or paused on
                // another playlist; a service already playing is never interrupted.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    // Cleared after one attempt whether or not it played, so a later refresh does
                    // not restart the track.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());

                    if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so there is nothing to clear.
                    return;
                }

                // When audioService is still null both requests stay set, and onServiceConnected
                // applies the same rules once the service binds.
                autoPlayPending = false;
            }
        }
    }


    /**
     * Gets the app's SharedPreferences.
     *
     * @return the SharedPreferences
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }


    /**
     * Returns the playlist playback mode being used.
     *
     * @return the playlist mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getAppPreferences();
        final String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;

        if (savedMode != null) {
            // The stored name must match a ShuffleMode constant; Enum.valueOf throws
            // IllegalArgumentException for any other text.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        // With no saved preference the mode falls back to the activity's playlist, then the
        // service, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {                                              // use the default mode
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored.
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getAppPreferences();
        final String savedMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        // Unlike getPlaylistMode there is no fallback to a playlist's own value; an unset
        // preference always means OFF.
        return (savedMode != null) ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }


    /**
     * Restores the saved position of the list control.
     */
    private void restoreListPosition() {
        // getPreferences uses the activity's own preferences file, separate from the PREFS_NAME
        // file that stores the shuffle and repeat modes.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                // Restores the first row saved by saveListPosition, defaulting to row 0 on a first
                // run.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    /**
     * Saves the position of the list control so it can be restored later.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // When no row is fully visible (for example an empty list), NO_POSITION is returned. 0 is
            // stored instead, so restoreListPosition() scrolls to the top.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        // Playback state and current index are saved alongside the list position
                        // in the same file.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }


    /**
     * Returns whether or not the media player is playing the playlist being shown in this activity.
     *
     * @return {@code true} if this playlist is being played, {@code false} otherwise
     */
    private boolean isPlayingThisPlaylist() {
        // Compares playlist identity through isSamePlaylist rather than object references, so a
        // reloaded copy of the same playlist still counts.
        return ((audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }


    /**
     * Tests if the application has permission to write settings.
     *
     * <p>Before Android 6 no permission is needed, and this method returns {@code true}.</p>
     *
     * @return {@code true} if permission is granted to write settings, {@code false} otherwise
     */
    private boolean canWriteSettings() {
        // From Android 6 writing system settings needs a separate grant; earlier versions need
        // none.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
               ? Settings.System.canWrite(this) : true;
    }


    /**
     * Tests whether the device has a phone.
     *
     * @return {@code true} if the phone type is not {@code PHONE_TYPE_NONE} or it cannot be
     * determined
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone, so the ringtone option is not
        // hidden when the type cannot be determined.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * Checks if external storage is available for read and write
     *
     * @return {@code true} if external storage writable, {@code false} otherwise
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }


    /**
     * Displays an indeterminate progress animation on the refresh menu item.
     */
    private void showRefreshMenu() {
        final boolean startProgressIfLoading;

        // Before onCreateOptionsMenu has found the refresh item, the request is remembered in
        // startProgressWhenReady and replayed there.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressIfLoading = false;
        } else {
            startProgressIfLoading = true;
        }

        startProgressWhenReady = startProgressIfLoading;
    }


    /**
     * Removes the indeterminate progress animation from the refresh menu item.
     */
    private void hideRefreshMenu() {
        if (refreshItem != null) {
            // Clearing the action view restores the plain refresh icon.
            refreshItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }


    /**
     * Updates the UI to reflect the current state of the audio service, such as its state and
     * track information.
     */
    void updatePlaybackUi()
    {
        // Does nothing until the service is bound and playing this playlist, so the buttons keep
        // their current state while another playlist plays.
        if ((audioService == null) || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            // The title is written only when the view reference was cleared, by onStop or
            // playTrack, to avoid overwriting text set by broadcasts.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            final int position = audioService.getPosition();

            // A position of -1 from the service is shown as "0:00".
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying() && (timeCurrentView != null)) {
                // Removing before posting keeps a single progressUpdater chain running, however
                // often this method is called.
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayButtons(audioService.isPlaying());
    }


    /**
     * Starts {@link Radio97585_PlaylistManager} to save the loaded playlist.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent(
            "com.galravik.unitedkingdomradio.Radio97585.PlaylistManager.action.SAVE", null,
            this, Radio97585_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
            "Radio97585_playlist.json");
        // The manager reads the playlist from its static slot, so it must be stored before the
        // SAVE intent is sent.
        Radio97585_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }


    /**
     * Copies the playback position and state of the service's playlist into the given playlist
     * and hands it to the audio service.
     *
     * @param newPlaylist the playlist that was loaded or expanded
     */
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // When the service already holds the activity's current playlist object, index
                // mapping is skipped and only the state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playlist with a different identity is left alone, and newPlaylist
                    // is not handed to the service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service index is trusted only when it still points at the service's
                    // current item. Otherwise the current item is searched in newPlaylist, first
                    // as an item and then by URI; for example, a track that moved from index 2 to
                    // 5 is found at 5.
                    if ((currentIndex == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the service state so the list rows and saveListPosition see the real
                // playback state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service had no playlist, so a freshly bound, empty service
            // still receives the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Tests whether a cached file exists.
     *
     * @param path the cache path of the item
     *
     * @return {@code true} if the cached file exists
     */
    private boolean cacheFileExists(final String path) {
        // The stored cache file name is resolved through the cache service; with no bound service
        // or an empty name the answer is false.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
            && new File(audioCacheService.getItemPath(path)).exists();
    }


    /**
     * Receives broadcasts from the Set Ringtone Service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }


    /**
     * Handles messages from the Playlist Manager Service, such as loaded playlists and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.Radio97585.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before `playlist` is replaced, so it compares the service with the
                // previous playlist; it is true when the service has no playlist yet.
                final boolean samePlaylist
                    = ((audioService != null) && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSamePlaylist(playlist)));
                // A loaded playlist always starts with the stored repeat mode and the current
                // shuffle mode, whatever the file stored.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist loadedPlaylist = Radio97585_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    // The order matters: the modes are applied, the service's position is mapped
                    // in, the adapter refreshes and may auto-play, and then the file is saved
                    // again.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylistFile();

                    // Only true when audioService is non-null, so the service can be handed the
                    // new playlist object without a further check.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused service stops the blink timer, leaving the time view as it is.
                    if ((audioService != null)
                        && isPlayingThisPlaylist()
                        && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.galravik.unitedkingdomradio.Radio97585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was usable, so the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.galravik.unitedkingdomradio.Radio97585.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean samePlaylist
                    = ((audioService != null) && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio97585_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when no playlist came back, so it cannot spin
                // indefinitely after an empty result.
                hideRefreshMenu();
            } else if ("com.galravik.unitedkingdomradio.Radio97585.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.Radio97585.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String status = intent.getStringExtra(
                    "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status must name a PlaylistStatus constant; only ERROR_EXPANDING is
                    // acted on, by stopping the refresh spinner.
                    final PlaylistStatus statusValue = PlaylistStatus.valueOf(status);

                    switch (statusValue) {
                        case ERROR_EXPANDING :
                            hideRefreshMenu();

                            break;

                        default :
                            break;
                    }
                }
            }
        }
    }


    /**
     * Receives broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }


    /**
     * Performs the event receiver for the AudioService.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        /**
         * Handles messages from the Audio Service, such as state changes and errors.
         *
         * {@inheritDoc}
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // Broadcasts are ignored while the service plays another playlist, so this screen's
            // controls only follow its own tracks.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                final int    type      = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws for null or
                // unknown text.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new track's title and the pause button, and resets the
                    // seek bar and time to zero before playback starts.
                    case Preparing :

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped :

                        // The seek bar is looked up here because onStop nulls the reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);

                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the no_track text, so a
                        // stopped player does not keep showing the last song.
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    case Playing :
                        // updatePlaybackUi also starts the once-a-second progress updates while
                        // the service is playing.
                        updatePlaybackUi();
                        updatePlayButtons(true);

                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused :
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }

                        break;

                    default :
                        break;
                }

                // Every state change redraws the list so the row markers follow the playing track;
                // recyclerView is set in onCreate.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek bar moves only if it has been looked up; the time text always follows
                // the new position.
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                        "com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra(
                        "com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                    "com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string, for display and for later comparisons
                // against statusText.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {

                    // While stopped, a new text is blanked unless the title already shows
                    // no_track, which keeps the stopped screen in line with the Stopped case
                    // above.
                    if ((audioService != null)
                            && (audioService.getState()
                            == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra(
                    "com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // Errors replace the title text; a missing message leaves the title as it is.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * An AsyncTask that syncs the cache state of the items in the {@link #playlist} with the
     * {@link #audioCacheService}, and updates the view if the sync changed the cache state.
     */
    final class CacheSyncTask extends
        AsyncTask
        {
        /**
         * Must be set before execute(), since doInBackground reads the playlist and both services
         * through it.
         */
        Radio97585    owner   =   null;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;

            if ((ownerPlaylist != null) && (owner.audioCacheService != null)) {
                // Both network policy flags are read once per run and applied to every item.
                final boolean keepCached   = NetworkState.isCachingAllowed();
                final boolean autoDownload = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {
                    // isPlaying here means the service holds this playlist, not that audio is
                    // sounding; AudioItem.empty() serves as a placeholder that no real item
                    // matches.
                    final boolean isPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    final AudioItem serviceItem = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = owner.playlist.size();

                    // The loop checks for cancellation each item so onStop's cancel ends the sync
                    // quickly.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            final String  itemUrl       = item.uri;
                            final boolean isServiceItem = item.isSameTrack(serviceItem);

                            if (owner.audioCacheService.isItemAvailable(itemUrl)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);

                                // A completed item is downgraded when caching is not allowed or
                                // its file is gone, so the list stops offering it as cached.
                                if (cacheItem.completed) {
                                    if (!(keepCached && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemCompleted(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemCompleted(itemUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items are downloaded only when the network allows it and
                                // the item is a downloadable file rather than a live stream.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()
                                           && !item.type.isLiveStream())
                                    {
                                        owner.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                                   || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isPlaying || !isServiceItem)) {

                                    owner.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item mirrors the live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isPlaying && isServiceItem) {

                                if (owner.audioService.isPlaying()) {

                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(itemUrl,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(itemUrl,
                                            CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound audio service only cached-file completion is reconciled, using
                    // the same rules as above.
                    final int itemCount = owner.playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            final String itemUrl = item.uri;

                            if (owner.audioCacheService.isItemAvailable(itemUrl)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);

                                if (cacheItem.completed) {
                                    if (keepCached && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    owner.audioCacheService.setItemCompleted(itemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepCached && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemCompleted(itemUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                final AudioCacheService cacheService = owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Refreshes the list if the cache state changed.
         * @param result {@code true} if the cache state changed
         */
        @Override
        protected final void onPostExecute(final Object result) {
            // The background result is a Boolean; only a change triggers a full list redraw.
            final Boolean _result = (Boolean) result;

            if (!isCancelled()) {
                if (_result && (owner.recyclerView != null)) {  // refresh the recycler since something changed
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Connection to the AudioService.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder carries the service through serviceRef; serviceBound is set before the UI
            // update that depends on it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.stop();
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist is replaced by this activity's playlist,
                // with auto-play turned off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The same autoplay rules as refreshPlaylistAdapter(): a pending request plays only
                // when the service is stopped, or paused on a different playlist.
                final boolean canStart = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));

                // The explicit track wins over plain auto-play, and both requests are cleared
                // after one attempt.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound        = true;
            // Selects the shared cache file, then calls mergeAndDeleteCache with this activity's
            // own cache file name.
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97585_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound    = false;
            cacheLoader  = null;
        }
    };

    /**
     * {@code true} if bound to the AudioCacheService; {@code false} otherwise.
     */
    private boolean cacheBound;

    /**
     * The button to select play from the playback controls.
     */
    private ImageButton playButton;

    /**
     * The button to select pause from the playback controls.
     */
    private ImageButton pauseButton;

    /**
     * The button to select stop from the playback controls.
     */
    private ImageButton stopButton;

    /**
     * The playlist being used.
     */
    private Playlist playlist;

    /**
     * The requested track to auto-play, or {@code -1} if no autoplay should be performed.
     */
    private int autoPlayTrack = -1; // auto-play disabled

    /**
     * Whether or not to start playing the first track of the playlist once the playlist is loaded.
     */
    private boolean autoPlayPending;

    /**
     * Whether the activity instance is being retained for a configuration change.
     */
    private boolean retainingInstance;

    /**
     * The instance of {@link AudioService} to use to control playback and get state information.
     */
    private AudioService audioService;

    /**
     * The instance of {@link AudioCacheService} to use to handle caching media items.
     */
    private AudioCacheService audioCacheService;

    /**
     * The instance of {@link AudioServiceReceiver} to use to handle broadcasts.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * The instance of {@link SetRingtoneReceiver} to use to handle broadcasts.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The instance of {@link PlaylistManagerReceiver} to use to handle broadcasts.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle cacheLoader;

    /**
     * The task syncing the cache state with the playlist.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The application's local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The Recycler View containing the contents of the list.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager used by the Recycler View.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The Playlist manager refresh icon used to display progress.
     */
    private MenuItem refreshItem;

    /**
     * The view displaying the track title.
     */
    private TextView trackTitleView;

    /**
     * The progress bar used to show the elapsed time of the current track.
     */
    private SeekBar seekBar;

    /**
     * The view displaying the elapsed track time.
     */
    private TextView timeCurrentView;

    /**
     * The Track Info dialog layout.
     */
    private View trackInfoView;

    /**
     * {@code true} if the track information dialog is being shown; {@code false} if not.
     */
    boolean showingTrackInfo;

    /**
     * Track info title.
     */
    String trackInfoTitle;

    /**
     * Track info album.
     */
    String trackInfoAlbum;

    /**
     * Track info artist.
     */
    String trackInfoArtist;

    /**
     * Track info year.
     */
    String trackInfoYear;

    /**
     * Track info stream status text.
     */
    String trackInfoShoutcast;

    /**
     * Track info description.
     */
    String trackInfoDescription;

    /**
     * Scroll position of the track info dialog.
     */
    int trackInfoScrollY;

    /**
     * {@code true} if the playlist can be expanded by the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * The item whose track information is being fetched.
     */
    AudioItem pendingItem;

    /**
     * The task fetching track information.
     */
    TrackInfoTask pendingTask;

    /**
     * {@code true} if the refresh spinner should be active when onCreateOptionsMenu() is next called,
     * {@code false} if the refresh spinner should be stopped.
     */
    private boolean       startProgressWhenReady;

    /**
     * Indicates if the Refresh menu item should appear in the menu.
     */
    private boolean       needRefreshAction;

    /**
     * Periodically updates the progress bar to reflect the elapsed time of the current track.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {

            // Reschedules itself every 1000 ms only while the service reports playing, so the
            // chain ends by itself on pause or stop.
            if (audioService != null) {

                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();

                    // A position of -1 shows "0:00" in the time text.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    final int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Without a seek bar the chain is kept alive on the time view instead,
                        // matching the view updatePlaybackUi posts to.
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Blinks the current time view while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run() {
            if (timeCurrentView != null) {

                // Each tick shows or hides the time view and flips the flag, so the time appears
                // on every second tick.
                if (titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });


    /**
     * Called when an item in the list is clicked.
     *
     * @param position the index of the item that was clicked
     */
    @Override
    public void onItemClick(final int position) {
        // A negative position means the adapter could not resolve the row, so nothing is played.
        if (position < 0) {                     // invalid selection
            return;
        }

        playTrack(position);
        final String analyticsEventName = getAnalyticsEventName();
        final String activityTitle = getActivityTitleForAnalytics();
    }


    /**
     * Called to build the context menu of a list item.
     *
     * @param menu     the context menu
     * @param position the index of the item
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {                 // the playlist exists
            if (playlist.isValidIndex(position)) {  // the specified item exists

                final AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The item ID carries the playlist position; onContextItemSelected reads it
                    // back as the track index.
                    menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone item also needs telephony, matching the check in setRingtone.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }


    /**
     * Returns the title of the activity for use in Analytics.
     *
     * @return the activity title for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97585_activity_title);
    }


    /**
     * Returns the type of activity for use in Analytics.
     *
     * @return the activity type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    /**
     * Indicates whether the activity handles setting the window color itself.
     *
     * @return {@code false}
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Returns the parent activities in an array of Strings.
     *
     * @return the parent classes in an array of Strings
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Indicates whether the back and up options should be handled as in a detail activity.
     *
     * @return {@code true} if the options should be handled as in a detail activity;
     * {@code false} if not
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * The indicates whether the parent activity is reachable.
     *
     * @return {@code true} if the parent activity is reachable, {@code false} if not
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    /**
     * Indicates whether the toolbar is enabled for this activity.
     * @return {@code true} if toolbar is enabled, {@code false} if not
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Handles the return from the system screen for the {@code WRITE_SETTINGS} permission.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult()
     * @param resultCode The integer result code returned by the child activity
     * @param data an Intent, which can return result data to the caller
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {

            // check if permission to write settings was granted
            if (canWriteSettings()) {
                // Resumes the chain only when a request is still pending;
                // requestRingtonePermission then checks storage permission and sets the sound.
                if ((pendingRequestCode != REQUEST_NONE)
                    && (pendingTrackIndex != REQUEST_NONE))
                {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Write access was not granted, so the pending request is dropped.
                pendingRequestCode = REQUEST_NONE;
                pendingTrackIndex  = REQUEST_NONE;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Called when a playback control is clicked.
     *
     * @param view the view that was clicked
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                // Play hands this playlist to the service and starts its current index, or 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    final String analyticsEventName = getAnalyticsEventName();
                    final String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {

                // While the service plays this playlist it moves the track; otherwise only the
                // local cursor moves and the list is redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {      // this audio service is playing
                    final Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {      // the playlist exists
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {      // this audio service is playing
                    final Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {      // the playlist exists
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode comes from getPlaylistMode, so the saved preference decides
                // which way the toggle goes.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                switch (shuffleMode) {
                    case SEQUENTIAL :
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));

                        break;

                    case SHUFFLE :
                    default :
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));

                        break;
                }
            } else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // mode counts as OFF, so a tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));

                        break;

                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));

                        break;

                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                        break;

                    default :
                        break;
                }
            }
        }
    }


    /**
     * Called when a context menu item is selected.
     *
     * @param item the selected menu item
     *
     * @return {@code true} if the selection was handled, {@code false} if not
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item ID is the playlist position set in onCreateItemContextMenu; -1 means no
        // position, and the menu is handed to the superclass.
        final int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            final int groupId = item.getGroupId();

            if (groupId != CONTEXT_MENU_TRACK_INFO) {
                Intent intent = null;

                switch (groupId) {
                    case CONTEXT_MENU_RINGTONE :            // Set Ringtone selected

                        // The permission chain starts with write-settings access: granted goes
                        // straight to storage permission, otherwise the settings screen is opened
                        // first; the same pattern repeats for notification and alarm.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(REQUEST_SET_RINGTONE, trackIndex);
                            } else {                    // request permission to write settings
                                requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                            }
                        }

                        break;

                    case CONTEXT_MENU_NOTIFICATION_SOUND :  // Set Notification Sound selected

                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                            } else {                    // request permission to write settings
                                requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                            }
                        }

                        break;

                    case CONTEXT_MENU_ALARM_SOUND :         // Set Alarm Sound selected

                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                            } else {                    // request permission to write settings
                                requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                            }
                        }

                        break;

                    case CONTEXT_MENU_SHARE : {             // Share was selected

                        if (shareEnabled) {
                            if (playlist != null) {
                                final AudioItem item1 = playlist.getItem(trackIndex);

                                if (item1 != null) {
                                    final String description = describeItem(item1);
                                    // An item with neither title nor URI shares the station name
                                    // instead.
                                    final String string = (description.length() == 0)
                                             ? getString(R.string.listening_to,
                                            StationNames.getName(this, stationId))
                                             : description;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, string);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                   Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }

                        break;
                    }

                    case CONTEXT_MENU_DOWNLOAD_AND_PLAY : { // Download and play when done

                        if (playlist != null) {
                            final AudioItem item1 = playlist.getItem(trackIndex);

                            if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from IdGenerator,
                                // so one download's play intent does not replace another's.
                                final int requestCode = IdGenerator.next();
                                final Playlist currentPlaylist = playlist;
                                final String title = item1.title;
                                // The play intent carries everything needed to play after the
                                // download ends, including a PendingIntent that reloads the saved
                                // playlist file.
                                final Intent playIntent = new Intent(
                                    "com.galravik.unitedkingdomradio.audio.action.PLAY",
                                    null, this, AudioService.class);
                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                                    trackIndex);
                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                                }

                                playIntent.putExtra(
                                    "com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio97585_PlaylistManager.getActionPrefix());

                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                                }

                                final Intent loadIntent = Radio97585_PlaylistManager.createLoadIntent(this,
                                    "Radio97585_playlist.json");
                                playIntent.putExtra(
                                    "com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                final PendingIntent playPendingIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                                if (playPendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the
                                    // DOWNLOAD action carries the play intent and asks for
                                    // auto-play.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadItem(item1.uri, false, true,
                                            playPendingIntent);
                                    } else {
                                        intent = new Intent(
                                            "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                            item1.uri);
                                        intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY",
                                            true);
                                        intent.putExtra(
                                            "com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                        startService(intent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        break;
                    }

                    case CONTEXT_MENU_DOWNLOAD : {          // Download was selected

                        if (playlist != null) {
                            final AudioItem item1 = playlist.getItem(trackIndex);

                            if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                                // The same bound or unbound split as above, but without auto-play.
                                if (audioCacheService == null) {
                                    intent = new Intent(
                                        "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                        item1.uri);
                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY",
                                        false);
                                    startService(intent);
                                } else {
                                    audioCacheService.requestDownload(item1.uri);
                                }
                            }
                        }

                        break;
                    }

                    case CONTEXT_MENU_CANCEL_DOWNLOAD : {   // Cancel was selected

                        // Cancelling needs a bound cache service; without one the selection has no
                        // effect.
                        if ((playlist != null) && (audioCacheService != null)) {
                            final AudioItem item1 = playlist.getItem(trackIndex);

                            if (item1 != null) {
                                audioCacheService.cancelDownload(item1.uri);
                            }
                        }

                        break;
                    }

                    // Both items play the track inside the app.
                    case CONTEXT_MENU_PLAY :    // Play was selected
                    case CONTEXT_MENU_OPEN_WITH :
                        playTrack(trackIndex);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();

                        break;

                    case CONTEXT_MENU_PAUSE :   // Pause was selected

                        // Pause and Stop act only on the current track of the playlist the service
                        // is playing; on any other row they do nothing.
                        if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                        }

                        break;

                    case CONTEXT_MENU_STOP :    // Stop was selected

                        if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                        }

                        break;

                    case CONTEXT_MENU_RESET : {     // Reset was selected
                        boolean playlistChanged = false;

                        if ((audioService != null) && (playlist != null)) {
                            // For the current track the service position is reset as well as the
                            // cached progress; for any other track only the cached progress is
                            // cleared, and only while the cache service is bound.
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPlayback();

                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                }

                                playlistChanged = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                playlistChanged = true;
                            }

                            if (playlistChanged) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        break;
                    }

                    case CONTEXT_MENU_DELETE : {    // Delete was selected

                        if (playlist != null) {
                            final AudioItem item1 = playlist.getItem(trackIndex);

                            if (item1 != null) {
                                // As with downloads, a missing cache service is reached through a
                                // DELETE intent.
                                if (audioCacheService == null) {
                                    intent = new Intent(
                                        "com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                        item1.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.deleteItem(item1.uri);
                                }
                            }
                        }

                        break;
                    }

                    default :
                        // Groups this activity does not know are left to the superclass.
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {      // Get Track Info was selected
                final AudioItem item1 = playlist.getItem(trackIndex);

                if (item1 != null) {
                    // The lookup itself starts in onPrepareDialog for the progress dialog, which
                    // reads pendingItem.
                    pendingItem = item1;
                    showDialog(AUDIO_PROGRESS);
                }
            }

            // Known groups count as handled even when their conditions failed and nothing
            // happened.
            return true;
        }

        return super.onContextItemSelected(item);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        final Intent intent;

        setToolbarTitle(R.string.Radio97585_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // NO_ID lets the inflated controls keep the ID from their own layout instead of taking
            // the stub's.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            final View main = stub.inflate();

            if (main == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {                   // get the play button icon
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // The play, pause and stop buttons route to onClick through this activity.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {                  // get the pause button icon
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {                   // get the stop button icon
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain this view: playTrack, onClick and the receivers call
        // getAdapter() on it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        boolean  bRestoreTrackInfo = false;

        if (savedInstanceState != null) {
            /* Restore the UI to its last state. */
            final Bundle data = savedInstanceState;
            // These keys match those written in onSaveInstanceState.
            bRestoreTrackInfo = data.getBoolean("ShowingTrackInfo");
            showingTrackInfo = bRestoreTrackInfo;
            lastBadHtml = data.getString("LastBad7Html");

            pendingItem = (AudioItem) data.getParcelable("GettingTrackInfo");

            // A saved pending item means a lookup was in progress, so the playlist is loaded with
            // no age limit and the progress dialog can restart the lookup.
            if (pendingItem != null) {
                bRestoreTrackInfo = true;
            }

            trackInfoTitle = data.getString("TrackInfoTitle");
            trackInfoAlbum = data.getString("TrackInfoAlbum");
            trackInfoArtist = data.getString("TrackInfoArtist");
            trackInfoYear = data.getString("TrackInfoYear");
            trackInfoShoutcast = data.getString("TrackInfoShoutcast");
            trackInfoDescription = data.getString("TrackInfoDescription");
            trackInfoScrollY = data.getInt("TrackInfoScrollY", 0);
            final String title = data.getString("StatusText");
            statusText = title;

            if (title != null) {
                // Restores the title immediately rather than waiting for the service.
                setTrackTitle(title);
            }

            startProgressWhenReady = data.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = data.getBoolean("NeedRefreshAction");
            playlistExpandable = data.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        // Get arguments passed in
        intent = getIntent();

        if (intent != null) {
            // The launch track is honored only on a fresh start, so recreating the activity does
            // not play it again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        /*
         * Start the playlist automatically unless the activity is being recreated or was launched
         * from the notification.
         */
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // A load or expansion already running will deliver its playlist by broadcast, so a new one
        // is started only when the manager is idle.
        if (!Radio97585_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Radio97585_track_types, R.array.Radio97585_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // For example a fresh start passes 86400000 (one day), while a restored track info
                // dialog passes 0.
                loadPlaylist((!showingTrackInfo && !bRestoreTrackInfo) ? 86400000L : 0L);
            } else {
                // A playlist that cannot expand is built at once from the resource arrays and
                // shown without involving the manager service.
                final Playlist.PlaylistExpander expander
                    = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97585/radio_playlist_468639_504518_97585";
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                    R.array.Radio97585_track_files, R.array.Radio97585_track_titles,
                    R.array.Radio97585_track_descriptions, R.array.Radio97585_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        } else {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio97585_track_types, R.array.Radio97585_track_files);
                // Recomputed only on a fresh start; after recreation the restored flags are kept.
                needRefreshAction = playlistExpandable;
            }

            if (Radio97585_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAds = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, contentAds);

        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColor(-1); // -1 will force use of the color in the current theme
    }


    @Override
    protected Dialog onCreateDialog(final int id)
    {
        final Dialog dialog;

        switch (id) {
            case AUDIO_TRACK_INFO :
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                    null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            // OK and cancel both clear the flag so the dialog is not restored
                            // after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface arg0)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;

            case AUDIO_PROGRESS :
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface dialog)
                        {
                            // Cancelling stops the running lookup and clears its item, so a late
                            // result cannot reopen the dialog.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(AUDIO_PROGRESS);
                            }
                        }
                    });

                break;

            default :
                dialog = super.onCreateDialog(id);

                break;
        }

        return dialog;
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem menuItem;

        if (shareMenuVisible) {
            menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                // The share item is always shown as an action with its own icon.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The refresh item exists only for expandable playlists; a spinner requested before
            // the menu existed is started here.
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {       // start the progress animation
                showRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the banner into the same container used in onCreate.
        final LinearLayout contentAds = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, contentAds);
    }


    @Override
    public void onDestroy()
    {
        // A lookup still running is cancelled so its callback does not reach a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService  = null;

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId ())
        {
        case R.id.goto_current_track :
              handled  =  true;
              Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

              break;

        case R.id.refresh :
              handled  =  true;
              // The expansion replaces the playlist and refreshPlaylistAdapter scrolls to the
              // saved listIndex, so the position must be saved first.
              saveListPosition (); // MUST be called before doing refresh
              expandPlaylist ();
              final String analyticsEventName     = getAnalyticsEventName();
              final String activityTitle = getActivityTitleForAnalytics();

              break;

        // The repeat items are handled only when a playlist exists; otherwise they fall through to
        // the superclass.
        case R.id.repeat_mode_all :
              if (playlist != null) {
                  handled  =  true;
                  setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
              }

              break;

        case R.id.repeat_mode_off :
              if (playlist != null) {
                  handled  =  true;
                  setRepeatMode (Playlist.RepeatMode.OFF, null);
              }

              break;

        case R.id.repeat_mode_single :
              if (playlist != null) {
                  handled  =  true;
                  setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
              }

              break;

        case R.id.share : {
              handled  =  true;

              String info = "";

              // Share prefers the service's now-playing text with a shareable URI, then the
              // playlist's current item, then the station name.
              if ((audioService != null) && audioService.hasCurrentTrack()) {
                final String title = audioService.getNowPlayingText();

                if ((title != null) && (title.length () > 0)
                    && ! title.equals (getString (R.string.no_track))) {
                    info = getString (R.string.listening_to, title);
                }

                final AudioItem  currentItem     = audioService.getCurrentItem ();

                if ((currentItem != null) && currentItem.hasShareableUri()) {
                    if (info.length () > 0) {
                      info += " ";
                    }

                    info += currentItem.uri;
                }
              } else if ((playlist != null) && (playlist.getCurrentIndex () != -1))
              {
                info = describeItem(playlist.getCurrentItem());
              }

              if (info.length () == 0)
              {
                info = getString (R.string.listening_to, StationNames.getName(this, stationId));
              }

              final Intent intent = new Intent (Intent.ACTION_SEND);
              intent.setType ("text/plain");
              intent.putExtra (Intent.EXTRA_TEXT, info);
              startActivity (intent);

              break;
        }

        // handled stays false, so the superclass also receives these shuffle items.
        case R.id.shuffle_mode_off :
              setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);

              break;

        case R.id.shuffle_mode_on :
              setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);

              break;

        case R.id.stop :
              handled  =  true;

              if (audioService != null)
              {
                final Intent intent = new Intent (audioService.getStopAction (),
                                                  null, this, audioService.getClass ());
                startService (intent);
              }

              break;

        default :
              break;
        }

        return  handled ||  super.onOptionsItemSelected (item);
    }


    /**
     * Saves the list position.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so refreshPlaylistAdapter can restore the scroll position later.
        saveListPosition();

        retainingInstance = false;
    }


    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case AUDIO_TRACK_INFO :

                // Each optional section, artist, album, year, stream status and description, shows
                // its heading, divider and text only when its text is non-empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textTitle = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textTitle != null) {
                        // An empty title falls back to the track_has_no_title text.
                        String title =
                            (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textTitle.setText(title);
                    }

                    View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View viewLine   = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0))
                    {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.VISIBLE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.GONE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    viewHeading  =   trackInfoView.findViewById (R.id.album_heading);
                    viewLine  =   trackInfoView.findViewById (R.id.album_line);

                    TextView  albumText  =   (TextView) trackInfoView.findViewById (R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.VISIBLE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.GONE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    viewHeading  =   trackInfoView.findViewById (R.id.year_heading);

                    viewLine   = trackInfoView.findViewById (R.id.year_line);

                    TextView  yearText  =   (TextView) trackInfoView.findViewById (R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.VISIBLE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.GONE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    viewHeading  =   trackInfoView.findViewById (R.id.shoutcast_heading);

                    viewLine   = trackInfoView.findViewById (R.id.shoutcast_line);

                    TextView  shoutcastText  =   (TextView) trackInfoView.findViewById (R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length () > 0))
                    {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.VISIBLE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.GONE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    viewHeading  =   trackInfoView.findViewById (R.id.description_heading);

                    viewLine   = trackInfoView.findViewById (R.id.description_line);

                    TextView  descriptionText  =   (TextView) trackInfoView.findViewById (R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length () > 0))
                    {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.VISIBLE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog has laid out its
                                // text.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (viewHeading != null) {
                            viewHeading.setVisibility(View.GONE);
                        }

                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            default :
                break;
        }

        // Showing the progress dialog is what starts the lookup for pendingItem.
        switch (dialogId) {
            case AUDIO_PROGRESS :
                final AudioItem pending1  = pendingItem;

                if (pending1 != null) {  // a track is preselected
                    // Live streams are looked up by URL unless that URL matches the last failed
                    // one, in which case the dialog opens with an empty result at once.
                    if (pending1.type.isLiveStream()) {
                        final String streamUrl = pending1.uri;

                        if (isNewTrackHtml(streamUrl)) {
                            pendingItem = pending1;

                            final StreamInfoTask.ResolveListener listener1 = new StreamInfoTask.ResolveListener() {
                                @Override
                                public void onResolved(final TrackInfo2 result) {
                                    showTrackInfo(pending1, result);
                                }

                                @Override
                                public void onError(final String html, final int code) {
                                    // Remember the HTML text for error codes -3 and -1.
                                    if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST) {
                                        // Whatever string onError supplies is stored; later calls
                                        // to isNewTrackHtml with the same string return false and
                                        // skip the network.
                                        lastBadHtml = html;
                                    }
                                    // The lookup ends with the error toast.
                                    pendingTask = null;
                                    pendingItem = null;
                                    new Radio97585ToastTask(Radio97585.this).run();
                                }
                            };

                            final StreamInfoTask task = new StreamInfoTask(listener1);
                            pendingTask = task;
                            task.execute(streamUrl);
                        } else {
                            showTrackInfo(pending1, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = pending1;

                        // Files and assets use the metadata task callback instead of the stream
                        // resolver.
                        final TrackInfoCallback listener
                            = new Radio97585TrackInfoCallback(this, pending1);

                        if (pending1.isAsset()) {  // the track is bundled in the app's assets
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;

                            try {
                                String    path = pending1.uri;
                                final String folder = (playlist != null) ? playlist.folder : null;

                                if ((folder != null) && ! "".equals(folder))
                                {
                                    // The playlist folder is prefixed to asset paths, for example
                                    // folder "music" and URI "a.mp3" give "music/a.mp3".
                                    path = folder + "/" + path;
                                }

                                final AssetFileDescriptor fileDescriptor
                                    = getAssets().openFd(path);
                                task.execute(fileDescriptor);
                            } catch (final IOException e) {
                                // On failure the pending state is cleared and the dialog is
                                // removed in a posted task rather than from inside onPrepareDialog
                                // itself.
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem    = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(AUDIO_PROGRESS);
                                            Toast.makeText(Radio97585.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            final FileInfoTask task = new FileInfoTask(listener);
                            pendingTask = task;
                            task.execute(pending1.uri);
                        }
                    }
                } else if (handler != null) {
                    // No pending item, for instance when the dialog is recreated after the lookup
                    // finished, so the progress dialog is simply closed.
                    handler.post(new Runnable() {
                        public    void run() {
                            removeDialog(AUDIO_PROGRESS);
                        }
                    });
                }

                break;

            default :
                break;
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu (menu);
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE : {       // Set Ringtone selected

                // An empty result array, as when the prompt is interrupted, counts as denied and
                // nothing is set.
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_SET_NOTIFICATION_SOUND : {     // Set Notification Sound selected

                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_SET_ALARM_SOUND : {            // Set Alarm Sound selected

                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        // Every outcome ends the pending request.
        pendingRequestCode = REQUEST_NONE;
        pendingTrackIndex  = REQUEST_NONE;
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status expands again,
        // SAVED loads the file with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Radio97585_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Marks the instance as being retained for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is cleared again in onPause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Stores any data that needs to be restored if the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // Stored only while a lookup is pending; onCreate uses its presence to restart the
            // lookup.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the dialog shows; otherwise the key is absent
        // and onCreate defaults to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so preference changes made elsewhere apply when the screen returns.
        audioSourceType = PodcastPreferences.getPlayerType(this);

        // Connect to the service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a broadcast request for the audio service state changes
        if (audioReceiver == null) {
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's
            // process arrive.
            final IntentFilter filter = new IntentFilter(
                "com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, filter);}
        }

        // Set up a broadcast request for the ringtone service
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                "com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);}
        }

        // Set up a broadcast request for the playlist expander/loader state change
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                "com.galravik.unitedkingdomradio.Radio97585.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97585.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97585.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);}
        }

        // Refreshes at once when audioService is still held from an earlier binding; otherwise it
        // returns and onServiceConnected does the update.
        updatePlaybackUi();
    }


    /**
     * Executed when the activity is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio97585_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even while a bind is only requested, and resets both flags so onStart binds
        // again.
        if (serviceBound || serviceBindRequested) { // the audio service is bound or binding
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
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

        // Nulling these forces new lookups; updatePlaybackUi rewrites the title, and the Stopped
        // case looks the seek bar up again.
        trackTitleView = null;                      // force track title to be refreshed
        seekBar = null;

        if (timeCurrentView != null) {
            // Stops the once-a-second progress updates.
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        hideRefreshMenu();
    }


    /**
     * Applies the toolbar swatch colors to the playback controls.
     *
     * @param color     the background color, or -1 if none
     * @param textColor the color for the controls
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        // -1 means the swatch supplied no background, so the controls keep their current
        // background.
        if (color != -1) {
            toolbarColor = color;

            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The text color is applied to the controls; a -1 here makes applyToolbarColor use the
        // theme color.
        applyToolbarColor(textColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        // Supplies the audio_main layout as this activity's content.
        setContentView(R.layout.audio_main);
    }
}
