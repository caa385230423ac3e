/*
 * Runs a radio playlist screen: tracks are listed in a RecyclerView, playback goes through a bound
 * AudioService, and the list's data is either built straight from resource arrays or loaded and
 * expanded by Radio97544_PlaylistManager, which answers with local broadcasts. onStart binds the
 * service and registers the broadcast receivers, and onStop undoes both. The shared fields
 * audioService and playlist are brought in line whenever either side changes, through
 * playerConnection, syncWithServicePlaylist and PlaylistManagerReceiver. Toolbar buttons, row
 * clicks and context-menu groups become intents sent to AudioService, AudioCacheService or
 * SetRingtoneService. Repeat and shuffle choices persist in a named SharedPreferences file, the
 * list position in the activity's own preferences, and dialog and title text in the saved instance
 * state.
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
 * Acts as the click listener for its own play, pause and stop buttons and, through the
 * PlaylistAdapter created in refreshList, as the handler for row clicks and row context menus.
 * Context-menu items carry the row position as their item id and the action as their group id, and
 * onContextItemSelected reads both back.
 */
public class Radio97544 extends AndromoActivity implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
        private static boolean enabled = true;

        /**
         * Static, so every instance of this activity shares it; isParentReachable asks it whether
         * up navigation has a target.
         */
        private static AndromoActivity.ParentChecker parentChecker =
                        new AndromoActivity.ParentChecker();

        /**
         * Last toolbar background colour from onToolbarSwatchReady. The same colour is painted
         * onto the music_controls layout so the playback bar matches the toolbar.
         */
        private int toolbarColor;

        /**
         * Text most recently passed to setTrackTitle, kept even when the title view is not found.
         * It survives recreation through onSaveInstanceState, and the service receiver compares it
         * with the no_track string to decide when to blank the title.
         */
        private String statusText;

        /**
         * Null until playerConnection delivers the service, and null again after onDestroy.
         * Callers test it, directly or through isPlayingPlaylist, before building intents from its
         * action getters.
         */
        private AudioService audioService;
        /**
         * The three receiver fields double as registration flags: onStart creates and registers a
         * receiver only while its field is null, and onStop unregisters it and sets the field back
         * to null, so each start registers exactly one instance of each.
         */
        private AudioServiceReceiver audioReceiver;
        private boolean cacheServiceBound;
        /**
         * When set, the download, cancel, reset and delete context actions call it directly. When
         * it is null, downloads and deletes fall back to starting AudioCacheService with an
         * intent, cancel is skipped, and reset only touches the service playback.
         */
        private AudioCacheService cacheService;
        private SetRingtoneReceiver ringtoneReceiver;
        private PlaylistManagerReceiver playlistReceiver;
        /**
         * LocalBroadcastManager for this process, fetched in onCreate so it exists before onStart
         * registers receivers with it.
         */
        private LocalBroadcastManager broadcastManager;
        /**
         * Cancelled with interruption allowed and cleared in onStop; its loop and onPostExecute
         * both check isCancelled, so a stopped activity's list is not redrawn.
         */
        private CacheSyncTask cacheSyncTask;
        /**
         * True when the resource arrays describe a playlist that Radio97544_PlaylistManager must
         * expand. It decides whether onCreate loads the saved JSON, whether onRestart reloads or
         * re-expands, and whether onStop saves. It is carried through saved state because onCreate
         * does not recompute it for a recreated activity while the manager is busy.
         */
        private boolean playlistExpandable;
        /**
         * True only for a fresh launch that did not come from the notification. refreshList or
         * onServiceConnected consumes it once both a playlist and a service are known, starting
         * row 0 when the service may be taken over.
         */
        private boolean autoPlayOnStart;
        private boolean retainedInstance;
        /**
         * Both are set in onCreate before any playlist is shown; layoutManager is what
         * savePlaybackState reads and restoreListPosition scrolls.
         */
        protected RecyclerView recyclerView;
        protected LinearLayoutManager layoutManager;
        /**
         * Set when a refresh spinner was requested before refreshItem existed; onCreateOptionsMenu
         * starts the spinner once the item is found. The flag is saved across recreation.
         */
        private boolean refreshSpinning;
        /**
         * Whether the options menu keeps the refresh item. onCreate sets it for expandable
         * playlists, and saved state restores it.
         */
        private boolean needRefresh;
        /**
         * True while the track info dialog (id 2) is meant to be up. The dialog's OK and cancel
         * handlers clear it, onPrepareDialog fills views only while it is set, and onCreate uses
         * it to ask for a fresh load with maximum age 0.
         */
        boolean showingTrackInfo;
        /**
         * The playlist shown in the list. PlaylistManagerReceiver replaces it with loaded or
         * expanded playlists, onCreate builds it for fixed playlists, and onServiceConnected swaps
         * in the service's own instance when both describe the same playlist.
         */
        private Playlist playlist;
        private CacheHandle cacheMonitor;
        /**
         * Views are looked up lazily by findViewById and cached. onStop drops trackTitleView and
         * seekBar so the next use finds them again, and playTrack drops trackTitleView so
         * updatePlaybackUi refreshes the title. seekBar is assigned only in resetProgress.
         */
        private SeekBar seekBar;
        private TextView timeCurrentView;
        private TextView trackTitleView;
        private ImageButton playButton;
        private ImageButton pauseButton;
        /**
         * -1 marks it as unset. onCreate replaces it with StationNames.getDefaultId, and both
         * share actions pass it to StationNames.getName for the fallback text.
         */
        int stationColor = -1;
        /**
         * Request code (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission, with
         * -1 meaning nothing pending. They carry the choice across the confirm dialogs, the system
         * permission prompt and the write-settings screen. The decline paths and the completion
         * paths reset both to -1.
         */
        private int pendingRequestCode = -1;
        private int pendingItemIndex = -1;
        private PlayerType playerType = PlayerType.STREAM;
        /**
         * One Toast reused by showToast, so a new message replaces the text of the shown one
         * instead of queuing another.
         */
        private Toast toast = null;
        /**
         * Both are replaced in applyToolbarTheme. textColor tints the play, pause and stop icons
         * and the title and time labels, and accentColor is derived from it.
         */
        private int textColor = -536870913;
        private int accentColor = -536870913;
        /**
         * serviceBound follows playerConnection. bindPending is set by each bindService call so
         * onStart does not bind a second time. onStop unbinds when either is set and clears both.
         */
        private boolean serviceBound = false;
        private boolean bindPending = false;
        /**
         * These flags gate the ringtone, notification-sound and alarm entries in the row context
         * menu and the matching cases in onContextItemSelected; the ringtone entry also needs
         * telephony.
         */
        private boolean canSetRingtone = false;
        private boolean canSetNotificationSound = false;
        private boolean canSetAlarmSound = false;
        /**
         * showShareAction gates the context-menu share entry and its handling. showShareMenuItem
         * decides whether the toolbar share item stays and is forced into the toolbar.
         */
        private boolean showShareAction = true;
        private boolean showShareMenuItem = true;
        /**
         * Blink phase for blinkTimer: the next tick shows the time label when this is true and
         * hides it when it is false.
         */
        private boolean timeShown = false;
        /**
         * Created with the activity on the main thread, so runnables posted from task callbacks
         * run on the thread that may change dialogs.
         */
        private final Handler handler = new Handler();
        private int rotation = -1;
        /**
         * Track index from the launch intent, -1 when none. It is consumed by onServiceConnected
         * or refreshList, whichever first sees both a playlist and a service.
         */
        private int autoPlayTrack = -1;

        /**
         * On connect it reconciles the two playlists, refreshes the UI and performs the launch
         * autoplay. The order matters: playTrack runs last, so it reads the playlist settled just
         * before it.
         */
        private ServiceConnection playerConnection = new ServiceConnection()
        {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder binder)
                {
                        // The binder is expected to be a ServiceBinder. If its serviceRef yields
                        // null, audioService stays null and each block below that needs it is
                        // skipped.
                        audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                        serviceBound = true;
                        // Refreshes title, time and buttons now that the state can be read; it
                        // does nothing unless the service plays this playlist.
                        updatePlaybackUi();
                        // onStop stopped the blink, so a service still paused on this playlist
                        // restarts it here.
                        if (audioService != null && isPlayingPlaylist() &&
                                        audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                                startBlinking();
                        }
                        if (playlist != null && audioService != null)
                        {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                if (servicePlaylist != null && servicePlaylist.size() != 0)
                                {
                                        // The service already holds the same playlist. The
                                        // activity adopts the service's instance so the current
                                        // index and playback state it shows are those being
                                        // played, and the adapter is pointed at that instance too.
                                        if (playlist.isSamePlaylist(servicePlaylist))
                                        {
                                                playlist = servicePlaylist;
                                                audioService.playerType = 3;
                                                audioService.setAutoPlay(false);
                                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.
                                                                getAdapter();
                                                if (adapter != null)
                                                {
                                                        adapter.setPlaylist(servicePlaylist);
                                                }
                                        }
                                } else
                                {
                                        // The service holds no playlist or an empty one, so it is
                                        // given this activity's playlist with autoplay off.
                                        // Whether to play is decided by the steps below.
                                        audioService.setPlaylist(playlist);
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                }
                                // A track requested through the launch intent wins over
                                // autoPlayOnStart. Both are consumed here so they fire only once
                                // per launch. As in refreshList, playback starts only when the
                                // service is stopped or paused on another playlist.
                                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                                // && binds tighter than ||, giving isStopped() || (isPaused() &&
                                // !samePlaylist). Example: a service paused on this same playlist
                                // yields false, so the paused track is left alone; a playing
                                // service yields false whichever playlist it plays.
                                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                                if (autoPlayTrack >= 0)
                                {
                                        if (mayPlay) playTrack(autoPlayTrack);
                                        autoPlayTrack = -1;
                                        autoPlayOnStart = false;
                                        return;
                                }
                                if (autoPlayOnStart)
                                {
                                        if (mayPlay) playTrack(0);
                                        autoPlayOnStart = false;
                                }
                        }
                }

                @Override
                public final void onServiceDisconnected(ComponentName name)
                {
                        // Only the bound flag changes; bindPending is left for onStop, which still
                        // unbinds when it is set.
                        serviceBound = false;
                }
        };

        /**
         * Connection for AudioCacheService. On connect it makes audio_cache.dat the active cache
         * first and then hands Radio97544_cache.dat to mergeAndDeleteCache.
         */
        private ServiceConnection cacheConnection = new ServiceConnection()
        {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder binder)
                {
                        cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                        cacheServiceBound = true;
                        cacheService.setActiveCache("audio_cache.dat");
                        cacheService.mergeAndDeleteCache("Radio97544_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName name)
                {
                        cacheServiceBound = false;
                        cacheMonitor = null;
                }
        };

        // Toggles the elapsed time label on and off while playback is paused.
        private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
        {
                @Override
                public final void run()
                {
                        // The label may not have been looked up yet; the tick then does nothing
                        // and leaves the phase unchanged.
                        if (timeCurrentView != null)
                        {
                                if (timeShown) timeCurrentView.setVisibility(View.VISIBLE);
                                else timeCurrentView.setVisibility(View.INVISIBLE);
                                // The phase flips after it is applied. Starting from false, the
                                // first tick hides the label, the second shows it, and so on,
                                // until stopBlinking forces it visible.
                                timeShown = !timeShown;
                        }
                }
        });

        /**
         * Refreshes the elapsed time once and, while the service is still playing, reposts itself
         * one second later, so the chain ends on its own when playback stops. updatePlaybackUi
         * starts it.
         */
        private Runnable progressUpdater = new Runnable()
        {
                @Override
                public final void run()
                {
                        if (audioService != null)
                        {
                                if (seekBar != null)
                                {
                                        int position = audioService.getPosition();
                                        // -1 means the service has no position. The bar is given
                                        // that value as it is, and the label shows 0:00 instead of
                                        // a formatted time.
                                        if (position != -1)
                                        {
                                                seekBar.setProgress(position);
                                                setCurrentTime(TimeFormatter.format(position));
                                        } else
                                        {
                                                seekBar.setProgress(position);
                                                setCurrentTime("0:00");
                                        }
                                        // With a seek bar the chain is posted on the bar; the
                                        // branch below posts on the time label instead.
                                        if (audioService.isPlaying())
                                        {
                                                seekBar.postDelayed(Radio97544.this.progressUpdater, 1000L);
                                        }
                                        return;
                                }
                                // No seek bar: only the label is updated, with the same -1 rule.
                                int position = audioService.getPosition();
                                if (position != -1)
                                {
                                        setCurrentTime(TimeFormatter.format(position));
                                } else
                                {
                                        setCurrentTime("0:00");
                                }
                                if (audioService.isPlaying())
                                {
                                        timeCurrentView.postDelayed(Radio97544.this.progressUpdater, 1000L);
                                }
                        }
                }
        };

        /**
         * A missing preference gives OFF. The stored text is a RepeatMode name written by
         * setRepeatMode, and valueOf throws IllegalArgumentException for a name that matches no
         * constant.
         */
        private Playlist.RepeatMode getStoredRepeatMode()
        {
                SharedPreferences settings = getSettingsPrefs();
                String savedMode = settings != null ? settings.getString("REPEAT_MODE", null) : null;
                return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
        }

        /**
         * Background pass that brings each row's cache record in line with the files on disk and
         * with what the service is playing, then redraws the list if any record changed. The
         * activity field must be set before execute, since doInBackground reads the playlist,
         * cacheService and audioService through it.
         */
        final class CacheSyncTask extends AsyncTask<Object,Object,Object>
        {
                Radio97544 activity;

                @Override
                protected final Object doInBackground(Object[] params)
                {
                        boolean dataChanged = false;

                        // Needs both a playlist and a cache service; without either, nothing is
                        // checked and false is returned.
                        if (activity.playlist != null && activity.cacheService != null)
                        {
                                // Both flags are read once per pass. onWifi decides whether a
                                // cached file can count as present, and useStreaming whether
                                // queued rows are asked to download.
                                boolean onWifi = NetworkState.isCachingAllowed();
                                boolean useStreaming = NetworkState.isDownloadAllowed();
                                // With a service, rows are also matched against the service's
                                // current track; the else branch does only the file checks.
                                if (activity.audioService != null)
                                {
                                        // When the service plays another playlist, playingPlaylist
                                        // is false, and that alone keeps every row from being
                                        // treated as current below.
                                        boolean playingPlaylist = activity.playlist.isSamePlaylist(
                                                        activity.audioService.getPlaylist());
                                        AudioItem currentAudioItem = playingPlaylist ?
                                                        activity.audioService.getCurrentItem() :
                                                        AudioItem.empty();
                                        dataChanged = false;

                                        int count = activity.playlist.size();
                                        for (int i = 0; i < count; i++)
                                        {
                                                // Checked for each row, so cancel from onStop ends
                                                // the loop at the next row; dataChanged then covers
                                                // only the rows already seen.
                                                if (isCancelled()) break;

                                                AudioItem item = activity.playlist.getItem(i);
                                                if (item != null)
                                                {
                                                        String webUri = item.uri;

                                                        boolean playCurrentItem = item.isSameTrack(
                                                                        currentAudioItem);

                                                        // Only rows the cache knows have records to update
                                                        // here; the current-track marking further down
                                                        // applies to any row.
                                                        if (activity.cacheService.isItemAvailable(webUri))
                                                        {
                                                                CacheItem cacheItem = activity.cacheService.
                                                                                getItem(webUri);
                                                                // A completed record stays completed only while
                                                                // onWifi is true and its file exists; otherwise it
                                                                // is marked not completed. Example: with onWifi
                                                                // false every completed row is unmarked, since
                                                                // checkFile is false whatever the file.
                                                                if (cacheItem.completed)
                                                                {
                                                                        boolean checkFile = onWifi &&
                                                                                        activity.isCachedFileAvailable(
                                                                                                        cacheItem.fileName);
                                                                        if (!checkFile)
                                                                        {
                                                                                activity.cacheService.
                                                                                                setItemCompleted(webUri, false);
                                                                                dataChanged = true;
                                                                        }
                                                                } else if (cacheItem.state ==
                                                                                CacheItem.CacheState.DOWNLOADED)
                                                                {
                                                                        // A finished download becomes completed when its
                                                                        // file is present and onWifi is true, and goes back
                                                                        // to NONE otherwise; either way the list must be
                                                                        // redrawn.
                                                                        boolean checkFile = onWifi &&
                                                                                        activity.isCachedFileAvailable(
                                                                                                        cacheItem.fileName);
                                                                        if (checkFile) activity.cacheService.
                                                                                        setItemCompleted(webUri, true);
                                                                        else activity.cacheService.setItemState(
                                                                                        webUri, CacheItem.CacheState.NONE);

                                                                        dataChanged = true;
                                                                }

                                                                CacheItem.CacheState state = cacheItem.state;

                                                                // A queued row is handed to requestDownload only
                                                                // when useStreaming is true and the item is
                                                                // downloadable and not a live stream.
                                                                if (useStreaming && state ==
                                                                                CacheItem.CacheState.QUEUED)
                                                                {
                                                                        if (item.isDownloadable() &&
                                                                                        !item.type.isLiveStream())
                                                                                activity.cacheService.requestDownload(
                                                                                                item.uri);
                                                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                                                                state == CacheItem.CacheState.STREAMING) &&
                                                                                (!playingPlaylist || !playCurrentItem))
                                                                {
                                                                        // A row still marked PLAYING or STREAMING that is
                                                                        // not the service's current track of this playlist
                                                                        // is set to STOPPED, so its indicator clears.
                                                                        activity.cacheService.setItemState(webUri,
                                                                                        CacheItem.CacheState.STOPPED);
                                                                        dataChanged = true;
                                                                }
                                                        }

                                                        // Outside the cache check: the current track of the
                                                        // playing playlist is marked STREAMING, PLAYING or
                                                        // PAUSED from the service state, and a stopped
                                                        // service leaves its record as it is.
                                                        if (playingPlaylist && playCurrentItem)
                                                        {
                                                                if (activity.audioService.isPlaying())
                                                                {
                                                                        if (activity.audioService.isStreaming())
                                                                        {
                                                                                activity.cacheService.setItemState(
                                                                                                webUri,
                                                                                                CacheItem.CacheState.STREAMING);
                                                                        } else
                                                                        {
                                                                                activity.cacheService.setItemState(
                                                                                                webUri,
                                                                                                CacheItem.CacheState.PLAYING);
                                                                        }
                                                                        dataChanged = true;
                                                                } else if (activity.audioService.isPaused())
                                                                {
                                                                        activity.cacheService.setItemState(webUri,
                                                                                        CacheItem.CacheState.PAUSED);
                                                                        dataChanged = true;
                                                                }
                                                        }
                                                }
                                        }
                                } else
                                {
                                        // No service yet: only completed and downloaded records
                                        // are checked against their files, with the same rules as
                                        // above.
                                        dataChanged = false;

                                        int count = activity.playlist.size();
                                        for (int i = 0; i < count; i++)
                                        {
                                                if (isCancelled()) break;

                                                AudioItem item = activity.playlist.getItem(i);
                                                if (item != null)
                                                {
                                                        String webUri = item.uri;

                                                        if (activity.cacheService.isItemAvailable(webUri))
                                                        {
                                                                CacheItem cacheItem = activity.cacheService.
                                                                                getItem(webUri);
                                                                if (cacheItem.completed)
                                                                {
                                                                        boolean checkFile = onWifi &&
                                                                                        activity.isCachedFileAvailable(
                                                                                                        cacheItem.fileName);
                                                                        // An intact completed file needs no change, so the
                                                                        // row is skipped without setting dataChanged.
                                                                        if (checkFile) continue;
                                                                        activity.cacheService.setItemCompleted(webUri,
                                                                                        false);
                                                                        dataChanged = true;
                                                                } else if (cacheItem.state ==
                                                                                CacheItem.CacheState.DOWNLOADED)
                                                                {
                                                                        boolean checkFile = onWifi &&
                                                                                        activity.isCachedFileAvailable(
                                                                                                        cacheItem.fileName);
                                                                        if (checkFile) activity.cacheService.
                                                                                        setItemCompleted(webUri, true);
                                                                        else activity.cacheService.setItemState(
                                                                                        webUri, CacheItem.CacheState.NONE);
                                                                        dataChanged = true;
                                                                }
                                                        }
                                                }
                                        }
                                }
                        } else if (activity.playlist != null)
                        {
                                AudioCacheService service = activity.cacheService;
                        }

                        // Autoboxed to Boolean, which onPostExecute casts back.
                        return dataChanged;
                }

                @Override
                protected final void onCancelled()
                {
                }

                /**
                 * Runs on the UI thread. A cancelled task or a pass that changed nothing leaves
                 * the list alone; otherwise the whole adapter is redrawn.
                 */
                @Override
                protected final void onPostExecute(Object result)
                {
                        Boolean dataChanged = (Boolean) result;
                        if (!isCancelled())
                        {
                                if (dataChanged && activity.recyclerView != null)
                                {
                                        RecyclerView.Adapter adapter = activity.recyclerView.
                                                        getAdapter();
                                        if (adapter != null) adapter.notifyDataSetChanged();
                                }
                        }
                }
        }

        /**
         * Null or empty names count as missing. Otherwise the cache service turns the name into a
         * path and the file's existence decides; without a cache service the answer is false.
         */
        private boolean isCachedFileAvailable(String fileName)
        {
                return cacheService != null && fileName != null && fileName.length() > 0 &&
                                new File(cacheService.getItemPath(fileName)).exists();
        }

        /**
         * Builds the text shared for an item. After the title, any non-empty album, artist and
         * year follow in parentheses, comma-separated in that order, then the uri when the item
         * reports a shareable one. Example: title Song, artist Band, year 1999, no album gives
         * Song (Band, 1999). The result is wrapped in the listening_to string, or left empty so
         * callers can fall back to the station name.
         */
        private String describeItem(AudioItem item)
        {
                String description = "";
                if (item != null)
                {
                        String title = item.title;
                        boolean hasTitle = title != null && title.length() > 0;
                        if (hasTitle)
                        {
                                String album = item.album;
                                String artist = item.artist;
                                String year = item.year;

                                boolean hasAlbum = album != null && album.length() > 0;
                                boolean hasArtist = artist != null && artist.length() > 0;
                                boolean hasYear = year != null && year.length() > 0;

                                // The bracket opens only when at least one detail is present, and
                                // the same test closes it below, so a title alone gets no empty
                                // brackets.
                                if (hasAlbum || hasArtist || hasYear)
                                        title = title + " (";
                                if (hasAlbum)
                                {
                                        title = title + album;
                                        if (hasArtist) title = title + ", " + artist;
                                        if (hasYear) title = title + ", " + year;
                                } else if (hasArtist)
                                {
                                        title = title + artist;
                                        if (hasYear) title = title + ", " + year;
                                } else if (hasYear)
                                        title = title + year;

                                if (hasAlbum || hasArtist || hasYear)
                                        title = title + ")";
                                // title is non-empty here, so a single space always separates it
                                // from the uri.
                                if (item.hasShareableUri()) title = title + (title.length() > 0 ? " " : "") +
                                                item.uri;

                                description = title;
                        } else
                        {
                                // With no title, the uri alone is used. With neither title nor uri
                                // the description stays empty and so does the result.
                                String webUri = item.uri;
                                if (webUri != null && webUri.length() > 0) description = item.uri;
                        }
                }

                return description.length() > 0 ?
                                getString(R.string.listening_to, description) : "";
        }

        /**
         * Storage-permission step of setting a row as a sound. The request and row are stored
         * first so the rationale dialog and onRequestPermissionsResult can pick them up. If
         * granted, the sound is set now; if not, either a rationale dialog leads to the system
         * prompt or the prompt appears directly.
         */
        private void applyWithStoragePermission(int requestCode, int position)
        {
                pendingRequestCode = requestCode;
                pendingItemIndex = position;

                boolean permissionGranted = ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED;

                if (!permissionGranted)
                {
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale
                                        (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (showRationale)
                        {
                                // OK asks the system for the permission under pendingRequestCode,
                                // so the answer reaches onRequestPermissionsResult. Cancel or any
                                // other button drops the pending request.
                                DialogInterface.OnClickListener listener =
                                                new DialogInterface.OnClickListener()
                                                {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,
                                                                        int which)
                                                        {
                                                                switch (which)
                                                                {
                                                                case DialogInterface.BUTTON_POSITIVE:
                                                                {
                                                                        ActivityCompat.requestPermissions
                                                                                        (Radio97544.
                                                                                        this,
                                                                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                        pendingRequestCode);
                                                                }
                                                                break;
                                                                case DialogInterface.BUTTON_NEGATIVE:
                                                                {
                                                                        pendingRequestCode = -1;
                                                                        pendingItemIndex = -1;
                                                                }
                                                                break;
                                                                default:
                                                                {
                                                                        pendingRequestCode = -1;
                                                                        pendingItemIndex = -1;
                                                                }
                                                                break;
                                                                }
                                                        }
                                                };

                                // Dismissing the dialog by back or touching outside counts as a
                                // decline.
                                DialogInterface.OnCancelListener cancelListener =
                                                new DialogInterface.OnCancelListener()
                                                {
                                                        @Override
                                                        public void onCancel(DialogInterface
                                                                        dialogInterface)
                                                        {
                                                                pendingRequestCode = -1;
                                                                pendingItemIndex = -1;
                                                        }
                                                };

                                showConfirmDialog(getString(R.string.file_save_permission_request),
                                                listener, cancelListener);
                        } else
                        {
                                // No rationale needed: the prompt appears directly, its result
                                // arrives in onRequestPermissionsResult with this request code,
                                // and the pending fields stay set until then.
                                ActivityCompat.requestPermissions(this, new String[] {Manifest.
                                                permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                        }
                } else
                {
                        // Permission already held: request codes map to sound types 1 to 1, 2 to 2
                        // and 3 to 4, the values soundTypeName accepts; any other code does
                        // nothing.
                        int type;
                        switch (requestCode)
                        {
                        case 1:
                        {
                                type = 1;
                                setTrackAsSound(position, type);
                        }
                        break;
                        case 2:
                        {
                                type = 2;
                                setTrackAsSound(position, type);
                        }
                        break;
                        case 3:
                        {
                                type = 4;
                                setTrackAsSound(position, type);
                        }
                        break;
                        default:
                                break;
                        }

                        // The work finished synchronously, so nothing is left pending.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
        }

        /**
         * Asks Radio97544_PlaylistManager to load the saved JSON playlist, passing the file name
         * and a maximum age in milliseconds. The answer comes back to PlaylistManagerReceiver as
         * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an expansion from
         * resources.
         */
        private void loadPlaylist(long maxAgeMilliSecs)
        {
                Intent serviceIntent = new Intent(
                                "com.galravik.unitedkingdomradio.Radio97544.PlaylistManager.action.LOAD",
                                null, this, Radio97544_PlaylistManager.class);
                serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                                "Radio97544_playlist.json");
                serviceIntent.putExtra(
                                "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                maxAgeMilliSecs);
                startService(serviceIntent);
        }

        /**
         * Shows stream info for item: it clears the pending fetch at once, then posts to the
         * handler the work that closes the progress dialog, fills the info fields and shows the
         * info dialog. It is reached from the stream lookup and when an asset cannot be opened.
         */
        void showTrackInfo(AudioItem item, TrackInfo2 trackResult)
        {
                pendingTask = null;
                pendingItem = null;

                if (handler != null)
                {
                        final AudioItem item_ = item;
                        final TrackInfo2 trackResult_ = trackResult;

                        handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                        // removeDialog destroys the managed progress dialog rather
                                        // than hiding it, so the next info request builds a new
                                        // one.
                                        removeDialog(3);

                                        String status;
                                        // TrackInfo2.empty() is compared by identity as the
                                        // no-data result. Null and empty both show the title alone
                                        // and no status.
                                        if (trackResult_ != null && trackResult_ !=
                                                        TrackInfo2.empty())
                                        {
                                                // The song title goes under the station title after
                                                // a blank line. Example: title A and song B give A,
                                                // an empty line, then B; an empty song title leaves
                                                // the station title alone.
                                                boolean hasTitle = trackResult_.getSongTitle().length() > 0;

                                                String eol = System.getProperty("line.separator");

                                                infoTitle = hasTitle ? item_.title + eol + eol +
                                                                trackResult_.getSongTitle() : item_.title;

                                                // Status lines, one per line with the platform
                                                // separator: online or offline by whether status is
                                                // non-zero, then current and unique listeners, peak,
                                                // maximum and bitrate.
                                                status = getString(trackResult_.status != 0 ?
                                                                R.string.metadata_status_online :
                                                                R.string.metadata_status_offline) +
                                                                eol +
                                                                getString(R.string.metadata_current_listeners,
                                                                                trackResult_.currentListeners,
                                                                                trackResult_.uniqueListeners) +
                                                                eol +
                                                                getString(R.string.metadata_peak_listeners,
                                                                                trackResult_.peakListeners) +
                                                                eol +
                                                                getString(R.string.metadata_max_listeners,
                                                                                trackResult_.maxListeners) +
                                                                eol +
                                                                getString(R.string.metadata_bitrate,
                                                                                trackResult_.bitrate);
                                        } else {
                                                infoTitle = item_.title;
                                                status = "";
                                        }

                                        // Stream info has no artist, album or year, so
                                        // onPrepareDialog hides those sections.
                                        infoShoutcast = status;
                                        infoArtist = "";
                                        infoAlbum = "";
                                        infoYear = "";
                                        infoDescription = item_.description;

                                        // A newly shown dialog starts at the top; only a recreated
                                        // one gets a saved offset.
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        // Managed dialog 2 is built once by onCreateDialog and
                                        // filled by onPrepareDialog on each show, from the fields
                                        // set above.
                                        showDialog(2);

                                        isDifferentFromLastBad(item_.uri);
                                }
                        });
                }
        }

        /**
         * Contents of the info dialog, kept as fields so onPrepareDialog can fill the views and
         * onSaveInstanceState can carry them through recreation.
         */
        int trackInfoScrollY;
        String infoTitle;
        String infoAlbum;
        String infoArtist;
        String infoYear;
        String infoShoutcast;
        String infoDescription;

        /**
         * pendingItem is the row whose info is being fetched and pendingTask the fetch itself;
         * both are cleared when it ends or is cancelled. pendingItem is saved as a parcelable so a
         * recreated activity knows a fetch was under way.
         */
        AudioItem pendingItem;
        TrackInfoTask pendingTask;
        /**
         * Last value recorded by a failed stream lookup. volatile so that a write from another
         * thread is seen by the main-thread reads in isDifferentFromLastBad.
         */
        volatile String lastBadUrl;

        /**
         * Applies a shuffle mode to the activity's playlist and to the service's, which may be the
         * same object, and stores its name under PLAYLIST_MODE, where getPlayMode looks first.
         * commit writes synchronously. A null or empty message, as the options menu passes, shows
         * no toast.
         */
        private void setPlayMode(Playlist.ShuffleMode mode, String toastMessage)
        {
                if (playlist != null) playlist.shuffleMode = mode;

                Playlist audioPlaylist = null;
                if (audioService != null) audioPlaylist = audioService.getPlaylist();

                if (audioPlaylist != null) audioPlaylist.shuffleMode = mode;

                SharedPreferences settings = getSettingsPrefs();
                if (settings != null)
                {
                        SharedPreferences.Editor settingsEditor = settings.edit();
                        if (settingsEditor != null)
                        {
                                settingsEditor.putString("PLAYLIST_MODE", mode.name());
                                settingsEditor.commit();
                        }
                }

                if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
        }

        /**
         * Repeat counterpart of setPlayMode: the service is told through setRepeatMode, the local
         * playlist's field is set, and the name is stored under REPEAT_MODE for
         * getStoredRepeatMode.
         */
        private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
        {
                if (audioService != null) audioService.setRepeatMode(mode);

                if (playlist != null) playlist.repeatMode = mode;

                SharedPreferences settings = getSettingsPrefs();
                if (settings != null)
                {
                        SharedPreferences.Editor settingsEditor = settings.edit();
                        if (settingsEditor != null)
                        {
                                settingsEditor.putString("REPEAT_MODE", mode.name());
                                settingsEditor.commit();
                        }
                }

                if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
        }

        /**
         * Both buttons share one click listener, which tells them apart by its which argument;
         * closing the dialog without a button goes to the cancel listener.
         */
        private void showConfirmDialog(String message,
                        DialogInterface.OnClickListener onClickListener,
                        DialogInterface.OnCancelListener onCancelListener)
        {
                new android.support.v7.app.AlertDialog.Builder(this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();
        }

        /**
         * A playing service counts only when it plays this playlist, so another playlist playing
         * leaves the play button showing. Once both buttons are found, exactly one of them is
         * visible.
         */
        private void updatePlayPauseButtons(boolean playing)
        {
                playing = playing && isPlayingPlaylist();

                if (playButton == null)
                {
                        playButton = (ImageButton) findViewById(R.id.play);
                }
                if (playButton != null)
                {
                        if (playing) playButton.setVisibility(View.GONE);
                        else playButton.setVisibility(View.VISIBLE);
                }

                if (pauseButton == null)
                {
                        pauseButton = (ImageButton) findViewById(R.id.pause);
                }
                if (pauseButton != null)
                {
                        if (playing) pauseButton.setVisibility(View.VISIBLE);
                        else pauseButton.setVisibility(View.GONE);
                }
        }

        /**
         * Null gives false. A url equal to the value stored by the last failed stream lookup also
         * gives false, which makes onPrepareDialog skip a new lookup and show the title alone.
         */
        private boolean isDifferentFromLastBad(String html7Url)
        {
                return html7Url != null && !html7Url.equals(lastBadUrl);
        }

        /**
         * Write-settings step, taken when the app cannot yet write system settings. A confirm
         * dialog explains why, and OK opens the system's manage-write-settings screen for this
         * package with request code 50. onActivityResult then checks again and, if allowed,
         * continues with applyWithStoragePermission using the stored request and row.
         */
        private void requestWriteSettingsPermission(int requestCode, int arg0)
        {
                pendingRequestCode = requestCode;
                pendingItemIndex = arg0;

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                                        startActivityForResult(intent, 50);
                                }
                                break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                }
                                break;
                                default:
                                {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                }
                                break;
                                }
                        }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.
                                OnCancelListener()
                {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                };

                showConfirmDialog(getString(R.string.write_settings_permission_request),
                                listener, cancelListener);
        }

        /**
         * Null or empty messages are ignored. The Toast is created once with empty text and then
         * reused.
         */
        private void showToast(String message)
        {
                if (message != null && message.length() > 0)
                {
                        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                        if (toast != null)
                        {
                                toast.setText(message);
                                toast.show();
                        }
                }
        }

        /**
         * initColor of -1 means no swatch colour: the text colour comes from the toolbar_theme
         * attribute, and if that attribute is missing textColor keeps its previous value. The
         * accent colour is derived from the same theme, with textColor as fallback. The text
         * colour then tints the control icons and the title and time labels, each skipped when
         * missing from the layout.
         */
        private void applyToolbarTheme(int initColor)
        {
                int color = initColor;

                int theme;

                if (color == -1)
                {
                        theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
                        if (theme != 0)
                        {
                                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                                textColor = color;
                        }
                } else
                {
                        textColor = initColor;
                }

                accentColor = textColor;
                theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
                if (theme != 0)
                {
                        accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme),
                                        textColor);
                }

                ImageView view = (ImageView) findViewById(R.id.play);
                if (view != null)
                {
                        view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                }

                view = (ImageView) findViewById(R.id.pause);
                if (view != null)
                {
                        view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                }

                TextView textView = (TextView) findViewById(R.id.track_title);
                if (textView != null)
                {
                        textView.setTextColor(textColor);
                }

                textView = (TextView) findViewById(R.id.time_current);
                if (textView != null)
                {
                        textView.setTextColor(textColor);
                }

                view = (ImageView) findViewById(R.id.stop);
                if (view != null)
                {
                        view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                }
        }

        /**
         * Checks in order: external storage mounted, playlist present, row valid, item not a live
         * stream, and telephony for ringtones; each failure ends in a long toast. On success
         * SetRingtoneService gets the item, the playlist folder and the sound type.
         */
        private void setTrackAsSound(int index, int soundType)
        {
                if (isStorageMounted())
                {
                        if (playlist != null)
                        {
                                AudioItem item = null;
                                // An index outside the playlist leaves item null and shows the
                                // could-not-get-selected-item toast.
                                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                                if (item != null)
                                {
                                        if (item.type.isLiveStream())
                                        {
                                                String message = getString(R.string.
                                                                unable_to_set_live_stream,
                                                                soundTypeName(soundType));
                                                Toast.makeText(this, message, Toast.LENGTH_LONG).
                                                                show();
                                        } else
                                        {
                                                // A device without a phone radio cannot take a
                                                // ringtone, while notification and alarm sounds are
                                                // still allowed.
                                                if (!hasTelephony() && soundType == 1)
                                                {
                                                        Toast.makeText(this, R.string.
                                                                        unable_to_set_ringtone_on_wifi,
                                                                        Toast.LENGTH_LONG).show();
                                                } else
                                                {
                                                        Intent intent = new Intent(this,
                                                                        SetRingtoneService.class);
                                                        intent.putExtra(
                                                                        "com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM",
                                                                        item);
                                                        intent.putExtra(
                                                                        "com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER",
                                                                        playlist.folder);
                                                        intent.putExtra(
                                                                        "com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE",
                                                                        soundType);
                                                        startService(intent);
                                                }
                                        }
                                } else
                                {
                                        Toast.makeText(this, R.string.
                                                        error_could_not_get_selected_item,
                                                        Toast.LENGTH_LONG).show();
                                }
                        } else
                        {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.
                                                LENGTH_LONG).show();
                        }
                } else
                {
                        String message = getString(R.string.unable_to_set_no_external_storage,
                                        soundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
        }

        private void setCurrentTime(String time)
        {
                if (timeCurrentView == null)
                {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                }
                if (timeCurrentView != null)
                {
                        timeCurrentView.setText(time);
                }
        }

        /**
         * Makes index the local current row, then, when the adapter has that row and a service
         * exists, gives the service this playlist and sends its play action with the index.
         * Without a bound service the same intent is used to bind, and updatePlaybackUi then runs
         * from onServiceConnected.
         */
        private void playTrack(int index)
        {
                // The local index moves even when no service is available, so the list can still
                // mark the row.
                if (playlist != null) playlist.setCurrentIndex(index);

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                // A row the adapter cannot supply sends nothing to the service.
                if ((adapter != null ? adapter.getItem(index) : null) != null &&
                                audioService != null)
                {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                        audioService.getClass());
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                                        index);
                        startService(playIntent);

                        // Dropping the cached view makes updatePlaybackUi, which sets the title
                        // only while this is null, show the service's now-playing text again.
                        trackTitleView = null;

                        if (!serviceBound)
                        {
                                bindPending = true;
                                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                                return;
                        }
                        updatePlaybackUi();
                }
        }

        /**
         * The text is stored before the view lookup, so saved state and the receivers see it even
         * when the layout lacks the title view.
         */
        private void setTrackTitle(String title)
        {
                statusText = title;
                if (trackTitleView == null)
                {
                        trackTitleView = (TextView) findViewById(R.id.track_title);
                }
                if (trackTitleView != null)
                {
                        trackTitleView.setText(title);
                }
        }

        /**
         * Maps the sound types used by setTrackAsSound: 1 ringtone, 2 notification sound, 4 alarm
         * sound. Any other value throws IllegalArgumentException.
         */
        private String soundTypeName(int soundType)
        {
                String typeName = null;

                switch (soundType)
                {
                case 1:
                {
                        typeName = getString(R.string.ringtone);
                }
                break;
                case 2:
                {
                        typeName = getString(R.string.notification_sound);
                }
                break;
                case 4:
                {
                        typeName = getString(R.string.alarm_sound);
                }
                break;
                default:
                {
                        throw new IllegalArgumentException("Invalid type: " + soundType);
                }
                }

                return typeName;
        }

        /**
         * Lower-cases the literal, giving radio_event.
         */
        private static String getEventName()
        {
                return "Radio".toLowerCase() + "_event";
        }

        /**
         * Asks Radio97544_PlaylistManager to rebuild the playlist from the track resource arrays
         * and to save it afterwards. The playlist settings (path, modes, owner class) are not put
         * in the intent; they are handed over through setLoadedPlaylist before the service starts.
         * The answer arrives as PLAYLIST_EXPANDED or ERROR, and both stop the spinner started
         * here.
         */
        private void expandPlaylist()
        {
                Intent serviceIntent = new Intent(
                                "com.galravik.unitedkingdomradio.Radio97544.PlaylistManager.action.EXPAND",
                                null, getApplicationContext(), Radio97544_PlaylistManager.class);

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97544/radio_playlist_468639_504518_97544";
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlayMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                Radio97544_PlaylistManager.setLoadedPlaylist(expander.build());

                // Only resource ids travel in the intent, not the array contents.
                serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
                                R.array.Radio97544_track_files);
                serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
                                R.array.Radio97544_track_titles);
                serviceIntent.putExtra(
                                "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Radio97544_track_descriptions);
                serviceIntent.putExtra(
                                "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Radio97544_track_types);
                serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                                "Radio97544_playlist.json");
                serviceIntent.putExtra(
                                "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                true);
                startService(serviceIntent);

                startRefreshSpinner();
        }

        /**
         * Creates the adapter on first use, with this activity as row click and context-menu
         * listener, or swaps the playlist into the existing one. It then restores the scroll
         * position and handles launch autoplay once a service is known.
         */
        private void refreshList()
        {
                if (recyclerView == null) return;

                if (recyclerView.getAdapter() == null)
                {
                        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                        R.layout.audio_list_row_radio97544));
                } else
                {
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playlist);
                }

                restoreListPosition();

                // Without a service the autoplay flags stay set for onServiceConnected to consume.
                if (playlist != null && audioService != null)
                {
                        if (autoPlayTrack >= 0)
                        {
                                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                                // Same rule as in onServiceConnected: play only if the service is
                                // stopped, or paused on a different playlist.
                                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                                {
                                        playTrack(autoPlayTrack);
                                }
                                autoPlayTrack = -1;
                        } else
                        {
                                // Nothing requested: returning before autoPlayOnStart is cleared
                                // changes nothing, since it is already false.
                                if (!autoPlayOnStart) return;

                                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                                {
                                        playTrack(0);
                                }
                        }
                        // Reached only after an autoplay request was handled, so a launch
                        // autoplays at most once.
                        autoPlayOnStart = false;
                }
        }

        /**
         * Named preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from
         * getPreferences, which holds the list position and playback state.
         */
        private SharedPreferences getSettingsPrefs()
        {
                return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
        }

        /**
         * Stored shuffle mode first, then the local playlist's, then the service's, then
         * SEQUENTIAL. A stored name matching no ShuffleMode constant makes valueOf throw.
         */
        private Playlist.ShuffleMode getPlayMode()
        {
                Playlist.ShuffleMode mode = null;
                SharedPreferences settings = getSettingsPrefs();
                String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
                // valueOf never returns null, so once a name is stored the fallbacks below are not
                // used.
                if (savedMode != null) mode = Playlist.ShuffleMode.valueOf(savedMode);
                if (mode == null)
                {
                        if (playlist != null) mode = playlist.shuffleMode;
                        else if (audioService != null) mode = audioService.getShuffleMode();
                        else mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                return mode;
        }

        /**
         * Scrolls to the row saved by savePlaybackState, or to the top when nothing was saved; a
         * missing layoutManager leaves the list where it is.
         */
        private void restoreListPosition()
        {
                SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
                if (preferences != null)
                {
                        int listIndex = preferences.getInt("listIndex", 0);
                        if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
                }
        }

        /**
         * Saves the first fully visible row and, with a playlist, its playback state name and
         * current index into the activity's own preferences. It runs on every pause and before a
         * manual refresh.
         */
        private void savePlaybackState()
        {
                if (layoutManager != null)
                {
                        // NO_POSITION means no row is fully visible. It is stored as 0 so
                        // restoreListPosition scrolls to the top.
                        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                        if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;

                        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
                        if (preferences != null)
                        {
                                SharedPreferences.Editor editor = preferences.edit();
                                if (editor != null)
                                {
                                        editor.putInt("listIndex", firstVisible);
                                        if (playlist != null)
                                        {
                                                editor.putString("playerState", playlist.playbackState.name());
                                                editor.putInt("currentTrack", playlist.getCurrentIndex());
                                        }
                                        editor.commit();
                                }
                        }
                }
        }

        /**
         * Needs both blinkTimer and the label; the label is made visible so it is not left hidden
         * mid-blink.
         */
        private void stopBlinking()
        {
                if (blinkTimer != null && timeCurrentView != null)
                {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                }
        }

        /**
         * True only when a service exists and isSamePlaylist matches its playlist with this one;
         * most UI updates and the service receiver depend on it.
         */
        private boolean isPlayingPlaylist()
        {
                return audioService != null && playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
        }

        /**
         * Settings.System.canWrite exists only from VERSION_CODES.M; on older releases this
         * returns true and the write-settings step is skipped.
         */
        private boolean canWriteSettings()
        {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        }

        /**
         * The only place seekBar is looked up; it sets the bar and the label back to zero.
         */
        private void resetProgress()
        {
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) seekBar.setProgress(0);
                setCurrentTime("0:00");
        }

        /**
         * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, a device
         * with no phone radio, returns false.
         */
        private boolean hasTelephony()
        {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                                Context.TELEPHONY_SERVICE);
                return telephonyManager == null ||
                                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        /**
         * setTrackAsSound requires this state; read-only or unmounted media fail the test.
         */
        private static boolean isStorageMounted()
        {
                return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

        /**
         * If the refresh menu item exists, its action view becomes the progress layout now;
         * otherwise refreshSpinning keeps the request for onCreateOptionsMenu.
         */
        private void startRefreshSpinner()
        {
                boolean spinWhenReady;
                if (refreshItem != null)
                {
                        refreshItem.setActionView(R.layout.refresh_progress);
                        spinWhenReady = false;
                } else
                {
                        spinWhenReady = true;
                }
                refreshSpinning = spinWhenReady;
        }

        /**
         * Removes the progress view and drops any deferred spinner request.
         */
        private void stopRefreshSpinner()
        {
                if (refreshItem != null) refreshItem.setActionView(null);
                refreshSpinning = false;
        }

        private void startBlinking()
        {
                if (blinkTimer != null) blinkTimer.start();
        }

        /**
         * Acts only when the service plays this playlist. With a current track it sets the title
         * if the title view is not cached yet, shows the position, and while playing restarts the
         * one-second progress chain on the time label, removing a pending run first so two chains
         * do not start from here. The buttons then follow the playing state.
         */
        private void updatePlaybackUi()
        {
                if (audioService != null && isPlayingPlaylist())
                {
                        if (audioService.hasCurrentTrack())
                        {
                                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                                int position = audioService.getPosition();
                                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                                if (audioService.isPlaying() && timeCurrentView != null)
                                {
                                        timeCurrentView.removeCallbacks(progressUpdater);
                                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                                }
                        } else
                        {
                                setCurrentTime("0:00");
                        }
                        updatePlayPauseButtons(audioService.isPlaying());
                }
        }

        /**
         * Hands the current playlist to Radio97544_PlaylistManager through setLoadedPlaylist and
         * asks it to write the JSON file named in the intent; success comes back as
         * PLAYLIST_SAVED.
         */
        private void savePlaylist()
        {
                Intent serviceIntent = new Intent(
                                "com.galravik.unitedkingdomradio.Radio97544.PlaylistManager.action.SAVE",
                                null, this, Radio97544_PlaylistManager.class);
                serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                                "Radio97544_playlist.json");
                Radio97544_PlaylistManager.setLoadedPlaylist(playlist);
                startService(serviceIntent);
        }

        // Brings the given playlist in line with the one the audio service is playing.
        private void syncWithServicePlaylist(Playlist newPlaylist)
        {
                // Needs a service and a new playlist. When the service holds a different playlist
                // object that isSamePlaylist matches, the track it plays is located in the new
                // playlist so the list's current row follows playback; a service playlist that
                // does not match is left in place.
                if (audioService != null && newPlaylist != null)
                {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                                Playlist.checkState();
                                // Compares against the playlist field, which both callers have
                                // already set to newPlaylist.
                                if (!servicePlaylist.equals(playlist))
                                {
                                        if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                                        // The service's own index is used only if the item at it
                                        // is the one playing; otherwise the playing item is
                                        // searched in the new list, first by item and then by uri.
                                        // Example: service index 3 holding the playing track makes
                                        // row 3 current; a playing track now at row 5 is found by
                                        // indexOf and row 5 becomes current.
                                        int playingTrack = servicePlaylist.getCurrentIndex();
                                        if (playingTrack == -1 || !AudioItem.areSame(
                                                        servicePlaylist.getItem(playingTrack),
                                                        audioService.getCurrentItem()))
                                        {
                                                AudioItem item = audioService.getCurrentItem();
                                                if (item != null)
                                                {
                                                        playingTrack = newPlaylist.indexOf(item);
                                                        if (playingTrack == -1)
                                                                playingTrack = newPlaylist.indexOfUri(item.uri);
                                                } else
                                                {
                                                        playingTrack = -1;
                                                }
                                        }
                                        // -1 or an index past the end leaves the new playlist's
                                        // current index as it was.
                                        if (newPlaylist.isValidIndex(playingTrack))
                                                newPlaylist.setCurrentIndex(playingTrack);
                                }
                                // The new playlist takes the service's playback state before it is
                                // handed to the service.
                                newPlaylist.playbackState = audioService.getState();
                        }
                        // Also reached when the service has no playlist, which then simply adopts
                        // the new one.
                        audioService.setPlaylist(newPlaylist);
                        audioService.playerType = 3;
                }
        }

        public class SetRingtoneReceiver extends BroadcastReceiver
        {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        String action = intent.getAction();
                        if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET"
                                        .equals(action))
                        {
                                return;
                        }
                        if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action))
                        {
                                return;
                        }
                }
        }

        /**
         * Receives the manager's results: a loaded or expanded playlist replaces the activity's, a
         * missing saved file leads to an expansion, and an expansion error stops the spinner.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver
        {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        String action = intent.getAction();
                        if ("com.galravik.unitedkingdomradio.Radio97544.PlaylistManager.broadcast.PLAYLIST_LOADED"
                                        .equals(action))
                        {
                                // Worked out before playlist is replaced, so it compares the
                                // service with the old playlist: true when the service has none or
                                // plays the same one.
                                boolean resumePlayback = audioService != null &&
                                                (audioService.getPlaylist() == null || audioService.
                                                getPlaylist().isSamePlaylist(playlist));

                                // Every load takes the stored repeat mode (OFF when none is
                                // stored), whatever the stored playlist held. Shuffle comes from
                                // getPlayMode.
                                Playlist.RepeatMode audioRepeatMode = getStoredRepeatMode();
                                Playlist.ShuffleMode audioShuffleMode = getPlayMode();

                                // The manager returns the playlist through the same static slot
                                // that savePlaylist and expandPlaylist fill.
                                Playlist loadedPlaylist = Radio97544_PlaylistManager.getLoadedPlaylist();
                                if (loadedPlaylist != null)
                                {
                                        playlist = loadedPlaylist;
                                        playlist.repeatMode = audioRepeatMode;
                                        playlist.shuffleMode = audioShuffleMode;

                                        // Order matters: the service is synced first so the
                                        // current row is known, refreshList may then autoplay, and
                                        // the result is written back to the JSON file.
                                        syncWithServicePlaylist(playlist);

                                        refreshList();
                                        savePlaylist();

                                        // The service is given the new instance only when it had
                                        // no playlist or the same one, so another playing playlist
                                        // is not replaced.
                                        if (resumePlayback)
                                        {
                                                audioService.setPlaylist(playlist);
                                                audioService.playerType = 3;
                                        }

                                        updatePlaybackUi();

                                        // A service paused on this playlist gets the blinking time
                                        // label back.
                                        if (audioService != null && isPlayingPlaylist())
                                        {
                                                boolean paused = audioService.getState() ==
                                                                AudioService.PlaybackState.Paused;
                                                if (paused)
                                                {
                                                        startBlinking();
                                                }
                                        }
                                }
                        } else if ("com.galravik.unitedkingdomradio.Radio97544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                                        .equals(action))
                        {
                                // No usable saved file: the playlist is rebuilt from the resource
                                // arrays.
                                expandPlaylist();
                        } else if ("com.galravik.unitedkingdomradio.Radio97544.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                                        .equals(action))
                        {
                                // Same handling as PLAYLIST_LOADED, except that the expansion
                                // already asked to be saved, the blink is not restored, and the
                                // spinner stops even when no playlist came back.
                                boolean resumePlayback = audioService != null &&
                                                (audioService.getPlaylist() == null || audioService.
                                                getPlaylist().isSamePlaylist(playlist));

                                Playlist.RepeatMode audioRepeatMode = getStoredRepeatMode();
                                Playlist.ShuffleMode audioShuffleMode = getPlayMode();

                                Playlist loadedPlaylist = Radio97544_PlaylistManager.getLoadedPlaylist();
                                if (loadedPlaylist != null)
                                {
                                        playlist = loadedPlaylist;
                                        playlist.repeatMode = audioRepeatMode;
                                        playlist.shuffleMode = audioShuffleMode;

                                        syncWithServicePlaylist(playlist);

                                        refreshList();

                                        if (resumePlayback)
                                        {
                                                audioService.setPlaylist(playlist);
                                                audioService.playerType = 3;
                                        }
                                }

                                stopRefreshSpinner();
                        } else if (!"com.galravik.unitedkingdomradio.Radio97544.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                        .equals(action) &&
                                        "com.galravik.unitedkingdomradio.Radio97544.PlaylistManager.broadcast.ERROR"
                                        .equals(action))
                        {
                                // The condition reduces to the ERROR action. The status name must
                                // match a PlaylistStatus constant, since valueOf throws otherwise;
                                // only ERROR_EXPANDING needs handling, to stop the spinner that
                                // expandPlaylist started.
                                String statusString = intent.getStringExtra(
                                                "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                                if (statusString != null)
                                {
                                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                                        switch (status)
                                        {
                                        case ERROR_EXPANDING:
                                        {
                                                stopRefreshSpinner();
                                        }
                                        break;
                                        default:
                                                break;
                                        }
                                }
                        }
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
         * Turns AudioService broadcasts into UI updates. All of them are ignored while the service
         * plays another playlist, so its events do not alter this screen.
         */
        public class AudioServiceReceiver extends BroadcastReceiver
        {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        String action = intent.getAction();
                        if (!isPlayingPlaylist()) return;

                        if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action))
                        {
                                String state = intent.getStringExtra(
                                                "com.galravik.unitedkingdomradio.extra.STATE");
                                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                                switch (AudioService.PlaybackState.valueOf(state))
                                {
                                // Preparing: shows the new title and the pause button at once,
                                // stops any blink, and zeroes the progress before audio starts.
                                case Preparing:
                                {
                                        if (audioService != null)
                                                setTrackTitle(audioService.getNowPlayingText());
                                        updatePlayPauseButtons(true);
                                        stopBlinking();
                                        if (seekBar != null) seekBar.setProgress(0);
                                        setCurrentTime("0:00");
                                }
                                break;
                                case Stopped:
                                {
                                        // Stopped: progress and buttons reset. The title is
                                        // blanked unless it already reads no_track, so that text
                                        // stays visible.
                                        resetProgress();
                                        updatePlayPauseButtons(false);
                                        stopBlinking();
                                        if (statusText != null &&
                                                        !statusText.equals(getString(R.string.no_track)))
                                        {
                                                setTrackTitle("");
                                        }
                                }
                                break;
                                case Playing:
                                {
                                        // Playing: updatePlaybackUi restarts the progress chain.
                                        updatePlaybackUi();
                                        updatePlayPauseButtons(true);
                                        stopBlinking();
                                }
                                break;
                                case Paused:
                                {
                                        // Paused: the play button returns and the time label
                                        // blinks until the state changes.
                                        updatePlayPauseButtons(false);
                                        startBlinking();
                                }
                                break;
                                default:
                                        break;
                                }

                                // Every state change redraws the rows so their indicators follow
                                // the service.
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                                return;
                        }

                        if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action))
                        {
                                if (seekBar != null)
                                {
                                        // The seek position defaults to 0 when missing; it moves
                                        // the bar when one exists, and the label is formatted
                                        // either way.
                                        int position = intent.getIntExtra(
                                                        "com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                                        seekBar.setProgress(position);
                                        setCurrentTime(TimeFormatter.format(position));
                                        return;
                                }
                                int position = intent.getIntExtra(
                                                "com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                                setCurrentTime(TimeFormatter.format(position));
                                return;
                        }

                        if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED"
                                        .equals(action))
                        {
                                // Empty or missing text shows the no_track string. While the
                                // service is stopped and the title shows something other than
                                // no_track, new text is blanked instead. Example: stopped with
                                // title X, text Y arrives, and the title becomes empty.
                                String text = intent.getStringExtra(
                                                "com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                                if (text != null && text.length() != 0)
                                {
                                        if (audioService != null &&
                                                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                                                        statusText != null &&
                                                        !statusText.equals(getString(R.string.no_track)))
                                        {
                                                text = "";
                                        }
                                } else
                                {
                                        text = getString(R.string.no_track);
                                }
                                setTrackTitle(text);
                                return;
                        }

                        // The condition reduces to the ERROR action; TRACK_CHANGED needs nothing
                        // here. A non-null error message is shown in the title line.
                        if (!"com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action) &&
                                        "com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action))
                        {
                                String message = intent.getStringExtra(
                                                "com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                                if (message != null) setTrackTitle(message);
                        }
                }
        }

        /**
         * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row is
         * started through playTrack.
         */
        @Override
        public final void onItemClick(int position)
        {
                if (position < 0) return;

                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
        }

        /**
         * Builds the row menu only for a valid row. Each entry uses its action as group id (6
         * info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the row as item id, so
         * onContextItemSelected can recover both. The ringtone entry also needs telephony.
         */
        @Override
        public final void onCreateItemContextMenu(ContextMenu menu, int position)
        {
                if (playlist != null && playlist.isValidIndex(position))
                {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                                menu.setHeaderTitle(item.title);
                                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                        } else
                        {
                                menu.setHeaderTitle(R.string.audio_context_menu_title);
                        }

                        if (canSetRingtone && hasTelephony())
                        {
                                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                        }
                        if (canSetNotificationSound)
                        {
                                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                        }
                        if (canSetAlarmSound)
                        {
                                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                        }
                        if (showShareAction)
                        {
                                menu.add(4, position, 0, R.string.audio_context_menu_share);
                        }
                }
        }

        @Override
        protected String getActivityTitleForAnalytics()
        {
                return getString(R.string.Radio97544_activity_title);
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
         * Retrieve an array of parent activities' class names.
         *
         * @return The activities' names.
         */
        @Override
        public String[] getParentClassNamesArray()
        {
                return getResources().
                                getStringArray(
                                                com.galravik.unitedkingdomradio.R.array.activity_000_classes);
        }

        /**
         * Tells if this activity is a detail one or one that would be at a "top level."
         *
         * @return true if this activity is a detail one; false otherwise.
         */
        @Override
        protected boolean isDetailActivity()
        {
                return false;
        }

        /**
         * Tells if navigating up to the parent activity can be done.
         *
         * @return Whether or not navigating up to the parent activity can be done.
         */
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

        /**
         * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. When
         * writing is now allowed and a request and row are still pending, the storage-permission
         * step follows; otherwise the pending request is dropped. Every result is also passed to
         * the superclass.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
                switch (requestCode)
                {
                case 50:
                {
                        boolean hasPermission = canWriteSettings();
                        if (hasPermission)
                        {
                                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                                {
                                        applyWithStoragePermission(pendingRequestCode,
                                                        pendingItemIndex);
                                }
                        } else
                        {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                }
                break;
                }

                super.onActivityResult(requestCode, resultCode, data);
        }

        private ImageButton stopButton;

        @Override
        public void onBackPressed()
        {
                super.onBackPressed();
        }

        /**
         * Routes the control buttons and the shuffle and repeat indicators to the service or to
         * the stored modes.
         */
        @Override
        public void onClick(View view)
        {
                if (view != null)
                {
                        final int id = view.getId();
                        if (id == R.id.play)
                        {
                                // Play needs a connected service; it hands over this playlist each
                                // time so the service plays what the list shows.
                                if (audioService != null)
                                {
                                        audioService.setPlaylist(playlist);
                                        audioService.playerType = 3;

                                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                                        audioService.getClass());
                                        // Without a playlist the intent asks for index 0.
                                        int current = playlist != null ? playlist.getCurrentIndex() : 0;
                                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                                                        current);
                                        int type = 3;
                                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE",
                                                        type);

                                        startService(playIntent);

                                        getEventName();
                                        getActivityTitleForAnalytics();
                                }
                        } else if (id == R.id.pause)
                        {
                                if (audioService != null)
                                {
                                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                                        this, audioService.getClass());
                                        startService(pauseIntent);
                                }
                        } else if (id == R.id.stop)
                        {
                                if (audioService != null)
                                {
                                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                        audioService.getClass());
                                        startService(stopIntent);
                                }
                        } else if (id == R.id.prev)
                        {
                                // When the service plays this playlist it moves to the previous
                                // track itself; otherwise only the local current row moves and the
                                // list is redrawn, and no intent is sent. Next below works the
                                // same way.
                                if (isPlayingPlaylist())
                                {
                                        Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                                                        this, audioService.getClass());
                                        startService(prevIntent);
                                } else
                                {
                                        if (playlist != null)
                                        {
                                                playlist.previous();

                                                RecyclerView.Adapter adapter = recyclerView.
                                                                getAdapter();
                                                if (adapter != null) adapter.notifyDataSetChanged();
                                        } else
                                        {
                                                Toast.makeText(this, R.string.error_no_playlist,
                                                                Toast.LENGTH_LONG).show();
                                        }
                                }
                        } else if (id == R.id.next)
                        {
                                if (isPlayingPlaylist())
                                {
                                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                                        audioService.getClass());
                                        startService(nextIntent);
                                } else
                                {
                                        if (playlist != null)
                                        {
                                                playlist.advance(Playlist.AdvanceMode.MANUAL);

                                                RecyclerView.Adapter adapter = recyclerView.
                                                                getAdapter();
                                                if (adapter != null) adapter.notifyDataSetChanged();
                                        } else
                                        {
                                                Toast.makeText(this, R.string.error_no_playlist,
                                                                Toast.LENGTH_LONG).show();
                                        }
                                }
                        } else if (id == R.id.indicator_shuffle)
                        {
                                // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                                // SEQUENTIAL, with a toast either way.
                                Playlist.ShuffleMode mode = getPlayMode();
                                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                                {
                                        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                                        String messageText = getString(R.string.audio_shuffle_is_on);
                                        setPlayMode(newMode, messageText);
                                } else
                                {
                                        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.
                                                        SEQUENTIAL;
                                        String messageText = getString(R.string.audio_shuffle_is_off);
                                        setPlayMode(newMode, messageText);
                                }
                        } else if (id == R.id.indicator_repeat)
                        {
                                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the
                                // current mode from the playlist, or OFF without one. Example:
                                // ONE_TRACK becomes ALL_TRACKS and shows repeating_all_songs.
                                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode :
                                                Playlist.RepeatMode.OFF;
                                switch (mode)
                                {
                                case OFF:
                                {
                                        Playlist.RepeatMode newMode = Playlist.RepeatMode.
                                                        ONE_TRACK;
                                        String messageText = getString(R.string.
                                                        repeating_current_song);
                                        setRepeatMode(newMode, messageText);
                                }
                                break;
                                case ONE_TRACK:
                                {
                                        Playlist.RepeatMode newMode = Playlist.RepeatMode.
                                                        ALL_TRACKS;
                                        String messageText = getString(R.string.
                                                        repeating_all_songs);
                                        setRepeatMode(newMode, messageText);
                                }
                                break;
                                case ALL_TRACKS:
                                {
                                        Playlist.RepeatMode newMode = Playlist.RepeatMode.
                                                        OFF;
                                        String messageText = getString(R.string.repeat_is_off);
                                        setRepeatMode(newMode, messageText);
                                }
                                break;
                                default:
                                        break;
                                }
                        }
                }
        }

        /**
         * The item id is the row position and the group id the action. An id of -1 and any group
         * not listed go to the superclass; handled groups return true.
         */
        @Override
        public boolean onContextItemSelected(MenuItem item)
        {
                int pos = item.getItemId();
                if (pos == -1)
                {
                        return super.onContextItemSelected(item);
                }

                int groupId = item.getGroupId();
                // Track info: the row becomes pendingItem and managed dialog 3 is shown, whose
                // onPrepareDialog starts the fetch.
                if (groupId == 6)
                {
                        if (playlist != null)
                        {
                                AudioItem selectedItem = playlist.getItem(pos);
                                if (selectedItem != null)
                                {
                                        pendingItem = selectedItem;
                                        showDialog(3);
                                }
                        }
                        return true;
                }

                switch (groupId)
                {
                case 1:
                {
                        // Setting a sound passes two permissions in turn: write-settings first,
                        // through a system screen, then storage. Groups 2 and 3 follow the same
                        // path.
                        if (canSetRingtone)
                        {
                                if (canWriteSettings())
                                {
                                        applyWithStoragePermission(1, pos);
                                } else
                                {
                                        requestWriteSettingsPermission(1, pos);
                                }
                        }
                }
                break;
                case 2:
                {
                        if (canSetNotificationSound)
                        {
                                if (canWriteSettings())
                                {
                                        applyWithStoragePermission(2, pos);
                                } else
                                {
                                        requestWriteSettingsPermission(2, pos);
                                }
                        }
                }
                break;
                case 3:
                {
                        if (canSetAlarmSound)
                        {
                                if (canWriteSettings())
                                {
                                        applyWithStoragePermission(3, pos);
                                } else
                                {
                                        requestWriteSettingsPermission(3, pos);
                                }
                        }
                }
                break;
                case 4:
                {
                        // Shares describeItem's text, or the listening_to string with the station
                        // name when the item gives nothing, as a plain-text ACTION_SEND. Without a
                        // playlist or item a toast is shown and nothing is started.
                        if (showShareAction)
                        {
                                Intent intent = null;

                                if (playlist != null)
                                {
                                        AudioItem selectedItem = playlist.getItem(pos);
                                        if (selectedItem != null)
                                        {
                                                String text = describeItem(selectedItem);
                                                if (text.length() == 0)
                                                {
                                                        text = getString(R.string.listening_to,
                                                                        StationNames.getName(this, stationColor));
                                                }

                                                intent = new Intent(Intent.ACTION_SEND);
                                                intent.setType("text/plain");
                                                intent.putExtra(Intent.EXTRA_TEXT, text);
                                        } else
                                        {
                                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                                Toast.LENGTH_LONG).show();
                                        }
                                } else
                                {
                                        Toast.makeText(this, R.string.error_no_playlist,
                                                        Toast.LENGTH_LONG).show();
                                }

                                if (intent != null) startActivity(intent);
                        }
                }
                break;
                case 11:
                {
                        if (playlist != null)
                        {
                                AudioItem selectedItem = playlist.getItem(pos);
                                // Download then play: only downloadable items that are not live
                                // streams qualify.
                                if (selectedItem != null && selectedItem.isDownloadable() &&
                                                !selectedItem.type.isLiveStream())
                                {
                                        // A fresh request code keeps this PendingIntent distinct
                                        // from others created for the same service, so it does not
                                        // replace one already handed out.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = selectedItem.title;

                                        // The play intent carries the row, the playlist id, the
                                        // manager prefix, an optional title and an immutable load
                                        // intent for the saved JSON, and is itself wrapped as an
                                        // immutable PendingIntent that accompanies the download
                                        // request.
                                        Intent playIntent = new Intent(
                                                        "com.galravik.unitedkingdomradio.audio.action.PLAY",
                                                        null, this, AudioService.class);
                                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                                                        pos);
                                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE",
                                                        3);
                                        if (currentPlaylist != null)
                                        {
                                                playIntent.putExtra(
                                                                "com.galravik.unitedkingdomradio.extra.PLAYLIST_ID",
                                                                currentPlaylist.id);
                                        }
                                        playIntent.putExtra(
                                                        "com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                                                        Radio97544_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty())
                                        {
                                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE",
                                                                title);
                                        }
                                        Intent loadIntent = Radio97544_PlaylistManager.createLoadIntent(this,
                                                        "Radio97544_playlist.json");
                                        playIntent.putExtra(
                                                        "com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                                                        PendingIntent.getService(this, IdGenerator.next(),
                                                                        loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                                        playIntent, PendingIntent.FLAG_IMMUTABLE);
                                        if (autoplayIntent != null)
                                        {
                                                // A bound cache service takes the request directly;
                                                // otherwise a DOWNLOAD intent carries the uri, the
                                                // autoplay flag and the PendingIntent.
                                                if (cacheService != null)
                                                {
                                                        cacheService.downloadItem(selectedItem.uri, false, true,
                                                                        autoplayIntent);
                                                } else
                                                {
                                                        Intent downloadIntent = new Intent(
                                                                        "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                                                        null, getApplicationContext(),
                                                                        AudioCacheService.class);
                                                        downloadIntent.putExtra(
                                                                        "com.galravik.unitedkingdomradio.extra.FROM_URI",
                                                                        selectedItem.uri);
                                                        downloadIntent.putExtra(
                                                                        "com.galravik.unitedkingdomradio.extra.AUTOPLAY",
                                                                        true);
                                                        downloadIntent.putExtra(
                                                                        "com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
                                                                        autoplayIntent);
                                                        startService(downloadIntent);
                                                }
                                                getEventName();
                                                getActivityTitleForAnalytics();
                                        } else
                                        {
                                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                                Toast.LENGTH_LONG).show();
                                        }
                                }
                        }
                }
                break;
                case 12:
                {
                        if (playlist != null)
                        {
                                AudioItem selectedItem = playlist.getItem(pos);
                                // Download only: same eligibility as above, without autoplay.
                                if (selectedItem != null && selectedItem.isDownloadable() &&
                                                !selectedItem.type.isLiveStream())
                                {
                                        if (cacheService == null)
                                        {
                                                Intent downloadIntent = new Intent(
                                                                "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra(
                                                                "com.galravik.unitedkingdomradio.extra.FROM_URI",
                                                                selectedItem.uri);
                                                downloadIntent.putExtra(
                                                                "com.galravik.unitedkingdomradio.extra.AUTOPLAY",
                                                                false);
                                                startService(downloadIntent);
                                        } else
                                        {
                                                cacheService.requestDownload(selectedItem.uri);
                                        }
                                }
                        }
                }
                break;
                case 13:
                {
                        // Cancelling needs a bound cache service; without one nothing happens.
                        if (playlist != null && cacheService != null)
                        {
                                AudioItem selectedItem = playlist.getItem(pos);
                                if (selectedItem != null) cacheService.cancelDownload(selectedItem.uri);
                        }
                }
                break;
                case 14:
                case 15:
                {
                        playTrack(pos);
                        getEventName();
                        getActivityTitleForAnalytics();
                }
                break;
                case 16:
                {
                        // Pause, and stop in group 17, act only when the row is the current track
                        // of the playlist the service is playing.
                        if (audioService != null && playlist != null &&
                                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(pos))
                        {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass()));
                        }
                }
                break;
                case 17:
                {
                        if (audioService != null && playlist != null &&
                                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(pos))
                        {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass()));
                        }
                }
                break;
                case 18:
                {
                        // Resets progress to zero. For the row playing in this playlist the
                        // service playback is reset too; for other rows only the cached progress,
                        // which needs a bound cache service. The list is redrawn when anything
                        // changed.
                        if (audioService != null && playlist != null)
                        {
                                boolean changed = false;
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                                playlist.isCurrentIndex(pos))
                                {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.resetPlayback();
                                        if (cacheService != null)
                                        {
                                                cacheService.setItemProgress(playlist.getUri(pos), 0);
                                        }
                                        changed = true;
                                } else if (cacheService != null)
                                {
                                        cacheService.setItemProgress(playlist.getUri(pos), 0);
                                        changed = true;
                                }
                                if (changed)
                                {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) adapter.notifyDataSetChanged();
                                }
                        }
                }
                break;
                case 19:
                {
                        if (playlist != null)
                        {
                                AudioItem selectedItem = playlist.getItem(pos);
                                if (selectedItem != null)
                                {
                                        // Deletion goes through the bound cache service, or
                                        // through a DELETE intent when none is bound.
                                        if (cacheService == null)
                                        {
                                                Intent deleteIntent = new Intent(
                                                                "com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                deleteIntent.putExtra(
                                                                "com.galravik.unitedkingdomradio.extra.FROM_URI",
                                                                selectedItem.uri);
                                                startService(deleteIntent);
                                        } else
                                        {
                                                cacheService.deleteFile(selectedItem.uri);
                                        }
                                }
                        }
                }
                break;
                default:
                        return super.onContextItemSelected(item);
                }

                return true;
        }

        /**
         * Builds the screen: inflates the playback controls, wires the buttons, sets up the list,
         * restores saved state, reads launch flags, and then either builds a fixed playlist from
         * resources or asks the manager to load the saved one. Binding and receivers wait for
         * onStart.
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);

                broadcastManager = LocalBroadcastManager.getInstance(this);

                setToolbarTitle(com.galravik.unitedkingdomradio.R.string.
                                Radio97544_activity_title);

                ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
                if (stub != null)
                {
                        // The stub becomes the radio controls; NO_ID lets the inflated root keep
                        // the id from its own layout. A failed inflation hides the stub.
                        stub.setLayoutResource(R.layout.radio_controls);
                        stub.setInflatedId(View.NO_ID);
                        View inflated = stub.inflate();
                        if (inflated == null)
                        {
                                stub.setVisibility(View.GONE);
                        }
                }

                if (playButton == null)
                {
                        playButton = (ImageButton) findViewById(R.id.play);
                }
                if (playButton != null)
                {
                        playButton.setOnClickListener(this);
                }

                if (pauseButton == null)
                {
                        pauseButton = (ImageButton) findViewById(R.id.pause);
                }
                if (pauseButton != null)
                {
                        pauseButton.setOnClickListener(this);
                }

                if (stopButton == null)
                {
                        stopButton = (ImageButton) findViewById(R.id.stop);
                }
                if (stopButton != null)
                {
                        stopButton.setOnClickListener(this);
                }

                recyclerView = (RecyclerView) findViewById(R.id.recycler);
                // A fixed size lets RecyclerView skip re-measuring itself when row contents
                // change.
                recyclerView.setHasFixedSize(true);

                layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);

                boolean showingInfo = false;

                // -1 means no station chosen yet, so the default id is used.
                if (stationColor == -1)
                {
                        stationColor = StationNames.getDefaultId(this);
                }

                if (savedInstanceState != null)
                {
                        // showingInfo covers both an open info dialog and an interrupted fetch;
                        // either one makes the playlist load below ask for maximum age 0.
                        showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                        showingTrackInfo = showingInfo;

                        // Key names must match those in onSaveInstanceState; changing one side
                        // alone loses the value.
                        lastBadUrl = savedInstanceState.getString("LastBad7Html");

                        pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                        if (pendingItem != null) showingInfo = true;

                        infoTitle = savedInstanceState.getString("TrackInfoTitle");
                        infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                        infoArtist = savedInstanceState.getString("TrackInfoArtist");
                        infoYear = savedInstanceState.getString("TrackInfoYear");
                        infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                        infoDescription = savedInstanceState.getString("TrackInfoDescription");
                        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

                        statusText = savedInstanceState.getString("StatusText");
                        if (statusText != null)
                        {
                                // The title is shown again before the service reconnects.
                                setTrackTitle(statusText);
                        }

                        refreshSpinning = savedInstanceState.getBoolean(
                                        "StartProgressWhenActionReady");
                        needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

                        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
                }

                boolean fromNotification = false;

                Intent callerIntent = getIntent();
                if (callerIntent != null)
                {
                        // -1 when the launch intent names no track or the activity is recreated.
                        // Otherwise that track plays once the service connects or the list refreshes.
                        autoPlayTrack = savedInstanceState == null ? callerIntent.getIntExtra("AutoPlayTrack", -1) : -1;

                        fromNotification = callerIntent.getBooleanExtra("fromNotification", false);
                } else
                {
                        fromNotification = false;
                }

                // Autoplay is meant for a fresh launch only; recreation or an opening from the
                // notification leaves playback as it is.
                autoPlayOnStart = savedInstanceState == null && !fromNotification;

                // Manager idle: an expandable playlist is loaded from its JSON file and arrives by
                // broadcast, while a fixed one is built here from the resource arrays and shown at
                // once. Manager busy: its result will come by broadcast, so only the refresh flags
                // and the spinner are set.
                if (!Radio97544_PlaylistManager.isLoadingOrExpanding(this))
                {
                        playlistExpandable = Playlist.isExpandable(this, R.array.Radio97544_track_types,
                                        R.array.Radio97544_track_files);
                        if (playlistExpandable)
                        {
                                needRefresh = true;

                                // 0 when an info dialog was open or pending, otherwise one day:
                                // 1000*60*60*24 = 86,400,000 ms, which fits in an int.
                                long maxAge = showingTrackInfo || showingInfo ? 0 : 1000 * 60 * 60 *
                                                24;

                                loadPlaylist(maxAge);
                        } else
                        {
                                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                                                this);
                                expander.path = "Radio97544/radio_playlist_468639_504518_97544";
                                expander = expander.addTracks(this, R.array.Radio97544_track_files,
                                                R.array.Radio97544_track_titles, R.array.Radio97544_track_descriptions,
                                                R.array.Radio97544_track_types);
                                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                                expander.shuffleMode = getPlayMode();
                                // Fixed playlists start with repeat OFF and the stored shuffle
                                // mode; only playlists from the manager take the stored repeat
                                // mode.
                                expander.repeatMode = Playlist.RepeatMode.OFF;
                                expander.ownerClassName = getClass().getName();
                                playlist = expander.build();

                                refreshList();
                        }
                } else
                {
                        if (savedInstanceState == null)
                        {
                                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Radio97544_track_types,
                                                R.array.Radio97544_track_files);

                                // For a recreated activity the saved values are kept instead.
                                needRefresh = playlistExpandable;
                        }

                        if (Radio97544_PlaylistManager.isExpanding(this)) startRefreshSpinner();
                }

                // Hardware volume keys adjust the music stream while this screen is in front.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);

                LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
                AdManager.loadBanner(this, layout);

                WindowManager windowManager = (WindowManager) getSystemService(Context.
                                WINDOW_SERVICE);
                // rotation stays -1 when no display is reported.
                Display display = windowManager.getDefaultDisplay();
                if (display != null) rotation = display.getRotation();

                // -1 asks applyToolbarTheme for the theme's colours until a swatch arrives in
                // onToolbarSwatchReady.
                applyToolbarTheme(-1);
        }

        private View trackInfoView;

        /**
         * Managed dialogs: 2 is the track info dialog, inflated once and kept in trackInfoView for
         * onPrepareDialog; 3 is the indeterminate progress shown while info is fetched. Other ids
         * go to the superclass.
         */
        @Override
        protected Dialog onCreateDialog(int id)
        {
                Dialog dialog;

                switch (id)
                {
                case 2:
                {
                        LayoutInflater inflater = LayoutInflater.from(this);
                        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                        .setTitle(R.string.audio_context_menu_track_info)
                                        .setView(trackInfoView)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                        {
                                                                @Override
                                                                public void onClick(
                                                                                DialogInterface dialogInterface,
                                                                                int i)
                                                                {
                                                                        // OK and cancel both end the info state, so
                                                                        // onSaveInstanceState stops capturing the scroll
                                                                        // offset.
                                                                        showingTrackInfo = false;
                                                                }
                                                        })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                                        {
                                                @Override
                                                public void onCancel(
                                                                DialogInterface dialogInterface)
                                                {
                                                        showingTrackInfo = false;
                                                }
                                        })
                                        .create();
                }
                break;
                case 3:
                {
                        ProgressDialog progressDialog = new ProgressDialog(this);
                        dialog = progressDialog;

                        final ProgressDialog progressDialog_ = progressDialog;
                        progressDialog_.setMessage(getString(R.string.getting_track_info));
                        progressDialog_.setIndeterminate(true);

                        progressDialog_.setOnCancelListener(new
                                        DialogInterface.OnCancelListener()
                        {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                        // Cancelling the progress dialog cancels a running fetch,
                                        // clears it, and removes dialog 3 so the next info request
                                        // builds a new one.
                                        if (pendingTask != null)
                                        {
                                                pendingTask.cancel(true);
                                                pendingTask = null;
                                                pendingItem = null;
                                                removeDialog(3);
                                        }
                                }
                        });
                }
                break;
                default:
                {
                        dialog = super.onCreateDialog(id);
                }
                break;
                }

                return dialog;
        }

        private MenuItem refreshItem;

        /**
         * The share item is kept and forced into the toolbar only when showShareMenuItem is set.
         * The refresh item stays only when needRefresh is set; refreshItem then points at it and a
         * deferred spinner starts now.
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu)
        {
                final MenuInflater inflater = getMenuInflater();
                inflater.inflate(com.galravik.unitedkingdomradio.R.
                                menu.radio_list_options_menu, menu);
                if (showShareMenuItem)
                {
                        MenuItem item = menu.findItem(R.id.share);
                        if (item != null)
                        {
                                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                if (item != null)
                                {
                                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                        item.setIcon(R.drawable.ic_share_black_24dp);
                                }
                        }
                } else
                {
                        menu.removeItem(R.id.share);
                }

                if (needRefresh)
                {
                        refreshItem = menu.findItem(R.id.refresh);
                        if (refreshSpinning) startRefreshSpinner();
                } else
                {
                        refreshItem = null;
                        menu.removeItem(R.id.refresh);
                }

                return super.onCreateOptionsMenu(inflater, menu, false);
        }

        /**
         * Repeats the banner load of onCreate once the base class signals a delayed ad load.
         */
        @Override
        public void onDelayedAdLoad()
        {
                super.onDelayedAdLoad();

                LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
                AdManager.loadBanner(this, layout);
        }

        /**
         * Stops any running info fetch and drops the service reference; unbinding and receiver
         * removal happen in onStop.
         */
        @Override
        public void onDestroy()
        {
                if (pendingTask != null)
                {
                        pendingTask.cancel(true);
                        pendingTask = null;
                }
                pendingItem = null;

                audioService = null;

                super.onDestroy();
        }

        /**
         * Items handled here return true. The rest, including the shuffle items, which change the
         * mode but leave handled false, reach the superclass.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
                boolean handled = false;

                switch (item.getItemId())
                {
                // This item only shows the no_current_track toast.
                case R.id.goto_current_track:
                {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        handled = true;
                }
                break;
                case R.id.refresh:
                {
                        // The scroll position is saved before the expansion replaces the list, so
                        // refreshList can restore it.
                        savePlaybackState();

                        expandPlaylist();

                        getEventName();
                        getActivityTitleForAnalytics();

                        handled = true;
                }
                break;
                case R.id.repeat_mode_all:
                {
                        if (playlist != null)
                        {
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                                handled = true;
                        }
                }
                break;
                case R.id.repeat_mode_off:
                {
                        if (playlist != null)
                        {
                                setRepeatMode(Playlist.RepeatMode.OFF, null);
                                handled = true;
                        }
                }
                break;
                case R.id.repeat_mode_single:
                {
                        if (playlist != null)
                        {
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                                handled = true;
                        }
                }
                break;
                case R.id.share:
                {
                        String message = "";
                        // Share text prefers the service's now-playing text, unless it is empty or
                        // no_track, plus the current item's uri when shareable. Without a current
                        // service track it describes the playlist's current row, and the station
                        // name is the last fallback. Example: text T with a shareable item gives
                        // listening_to(T), a space, then the uri.
                        if (audioService != null && audioService.hasCurrentTrack())
                        {
                                String statusText = audioService.getNowPlayingText();
                                if (statusText != null && statusText.length() > 0 &&
                                                !statusText.equals(getString(
                                                                R.string.no_track)))
                                {
                                        message = getString(R.string.listening_to,
                                                        statusText);
                                }

                                AudioItem item_ = audioService.getCurrentItem();
                                if (item_ != null && item_.hasShareableUri())
                                        message += (message.length() > 0 ? " " : "") + item_.uri;
                        } else if (playlist != null && playlist.getCurrentIndex() != -1)
                        {
                                message = describeItem(playlist.getCurrentItem());
                        }

                        if (message.length() == 0)
                        {
                                message = getString(R.string.listening_to, StationNames.getName(this,
                                                stationColor));
                        }

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(intent);

                        handled = true;
                }
                break;
                case R.id.shuffle_mode_off:
                {
                        setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }
                break;
                case R.id.shuffle_mode_on:
                {
                        setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                break;
                case R.id.stop:
                {
                        if (audioService != null)
                        {
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                                startService(stopIntent);
                        }
                        handled = true;
                }
                break;
                default:
                        break;
                }

                return handled ? true : super.onOptionsItemSelected(item);
        }

        /**
         * Saves the list position on every pause so refreshList can scroll back to it.
         */
        @Override
        public void onPause()
        {
                super.onPause();

                savePlaybackState();

                retainedInstance = false;
        }

        /**
         * Dialog 2: fills the info views from the fields, hiding each optional section whose text
         * is empty. Dialog 3: starts the fetch for pendingItem, choosing a stream, asset or file
         * lookup by item type.
         */
        @Override
        protected void onPrepareDialog(int id, Dialog dialog)
        {
                super.onPrepareDialog(id, dialog);

                if (id == 2)
                {
                        if (showingTrackInfo && trackInfoView != null)
                        {
                                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                                if (titleText != null)
                                {
                                        // An empty or null title shows track_has_no_title.
                                        titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                                                        : getString(R.string.track_has_no_title));
                                }

                                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                                // Each optional section has a heading, a line view and a text
                                // view, all shown or hidden together by whether its text is empty.
                                if (infoArtist != null && infoArtist.length() > 0)
                                {
                                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                                        if (artistText != null)
                                        {
                                                artistText.setText(infoArtist);
                                                artistText.setVisibility(View.VISIBLE);
                                        }
                                } else
                                {
                                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                                        if (artistText != null) artistText.setVisibility(View.GONE);
                                }

                                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                                View albumLine = trackInfoView.findViewById(R.id.album_line);
                                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                                if (infoAlbum != null && infoAlbum.length() > 0)
                                {
                                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                                        if (albumText != null)
                                        {
                                                albumText.setText(infoAlbum);
                                                albumText.setVisibility(View.VISIBLE);
                                        }
                                } else
                                {
                                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                                        if (albumText != null) albumText.setVisibility(View.GONE);
                                }

                                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                                View yearLine = trackInfoView.findViewById(R.id.year_line);
                                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                                if (infoYear != null && infoYear.length() > 0)
                                {
                                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                                        if (yearText != null)
                                        {
                                                yearText.setText(infoYear);
                                                yearText.setVisibility(View.VISIBLE);
                                        }
                                } else
                                {
                                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                                        if (yearText != null) yearText.setVisibility(View.GONE);
                                }

                                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                                if (infoShoutcast != null && infoShoutcast.length() > 0)
                                {
                                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                                        if (shoutcastText != null)
                                        {
                                                shoutcastText.setText(infoShoutcast);
                                                shoutcastText.setVisibility(View.VISIBLE);
                                        }
                                } else
                                {
                                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                                }

                                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                                TextView descriptionText = (TextView) trackInfoView.findViewById(
                                                R.id.description_text);
                                if (infoDescription != null && infoDescription.length() > 0)
                                {
                                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                                        if (descriptionText != null)
                                        {
                                                descriptionText.setText(infoDescription);
                                                descriptionText.setVisibility(View.VISIBLE);

                                                // The saved scroll offset is applied in a posted
                                                // runnable, after the view has been laid out and can
                                                // scroll that far. The description is the last
                                                // section, so returning here skips nothing.
                                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                                                R.id.scrollview);
                                                if (scrollView != null)
                                                {
                                                        scrollView.post(new Runnable()
                                                        {
                                                                @Override
                                                                public final void run()
                                                                {
                                                                        scrollView.scrollTo(0, trackInfoScrollY);
                                                                }
                                                        });
                                                }
                                                return;
                                        }
                                } else
                                {
                                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                                }
                        }
                } else if (id == 3)
                {
                        final AudioItem item = pendingItem;
                        if (item != null)
                        {
                                // Live streams use StreamInfoTask unless the url matches the last
                                // failed lookup, in which case only the title is shown.
                                if (item.type.isLiveStream())
                                {
                                        if (isDifferentFromLastBad(item.uri))
                                        {
                                                pendingItem = item;

                                                pendingTask = new StreamInfoTask(
                                                                new StreamInfoTask.ResolveListener()
                                                                {
                                                                        @Override
                                                                        public final void onResolved(TrackInfo2 info)
                                                                        {
                                                                                // The result is read from the task's get(); a
                                                                                // cancelled task or an exception leaves it null, and
                                                                                // showTrackInfo then shows the title alone.
                                                                                TrackInfo2 result = null;

                                                                                TrackInfoTask pendingTask_ = pendingTask;
                                                                                if (pendingTask_ != null &&
                                                                                                !pendingTask_.isCancelled())
                                                                                {
                                                                                        try
                                                                                        {
                                                                                                result = (TrackInfo2) pendingTask_.get();
                                                                                        }
                                                                                        catch (Exception e)
                                                                                        {
                                                                                                e.printStackTrace();
                                                                                        }
                                                                                }

                                                                                showTrackInfo(item, result);
                                                                        }

                                                                        @Override
                                                                        public final void onError(String message, int code)
                                                                        {
                                                                                // Failure clears the fetch, remembers the message
                                                                                // for isDifferentFromLastBad, and closes the
                                                                                // progress dialog on the main thread.
                                                                                pendingTask = null;

                                                                                pendingItem = null;

                                                                                lastBadUrl = message;
                                                                                if (handler != null)
                                                                                {
                                                                                        handler.post(new Runnable()
                                                                                        {
                                                                                                @Override
                                                                                                public final void run()
                                                                                                {
                                                                                                        removeDialog(3);
                                                                                                }
                                                                                        });
                                                                                }
                                                                        }
                                                                });

                                                // The lookup runs on the item's uri and ends through
                                                // onResolved or onError.
                                                pendingTask.execute(item.uri);
                                        } else showTrackInfo(item, TrackInfo2.empty());
                                } else
                                {
                                        pendingItem = item;

                                        TrackInfoCallback taskHandler =
                                                        new TrackInfoCallback()
                                                        {
                                                                @Override
                                                                public final void onTrackInfo(TrackInfo info)
                                                                {
                                                                        // A null result shows the title alone through
                                                                        // showTrackInfo.
                                                                        if (info == null)
                                                                        {
                                                                                showTrackInfo(item, null);
                                                                                return;
                                                                        }

                                                                        TrackInfo audioInfo = null;

                                                                        TrackInfoTask pendingTask_ = pendingTask;
                                                                        if (pendingTask_ != null &&
                                                                                        !pendingTask_.isCancelled())
                                                                        {
                                                                                try
                                                                                {
                                                                                        audioInfo = (TrackInfo) pendingTask_.get();
                                                                                }
                                                                                catch (Exception e)
                                                                                {
                                                                                        e.printStackTrace();
                                                                                }
                                                                        }

                                                                        pendingTask = null;
                                                                        pendingItem = null;

                                                                        // The dialog fields are filled in a runnable posted
                                                                        // to the main thread; missing info leaves album,
                                                                        // artist and year empty, which hides those sections.
                                                                        final TrackInfo info_ = audioInfo;
                                                                        if (handler != null)
                                                                        {
                                                                                handler.post(new Runnable()
                                                                                {
                                                                                        @Override
                                                                                        public final void run()
                                                                                        {
                                                                                                removeDialog(3);

                                                                                                infoTitle = item.title;
                                                                                                infoAlbum = info_ != null ? info_.album : "";
                                                                                                infoArtist = info_ != null ? info_.artist : "";
                                                                                                infoYear = info_ != null ? info_.year : "";
                                                                                                infoShoutcast = "";
                                                                                                infoDescription = item.description;

                                                                                                trackInfoScrollY = 0;
                                                                                                showingTrackInfo = true;
                                                                                                showDialog(2);
                                                                                        }
                                                                                });
                                                                        }
                                                                }
                                                        };

                                        // Assets live under the playlist folder when one is set:
                                        // folder a and uri b open a/b. An asset that cannot be
                                        // opened clears the fetch and shows the title alone.
                                        if (item.isAsset())
                                        {
                                                AssetInfoTask assetInfoTask = new AssetInfoTask(taskHandler);
                                                pendingTask = assetInfoTask;

                                                try
                                                {
                                                        String assetUri = item.uri;
                                                        String folder = playlist != null ? playlist.folder : null;
                                                        if (folder != null && !"".equals(folder))
                                                                assetUri = folder + "/" + assetUri;

                                                        AssetFileDescriptor afd = getAssets().
                                                                        openFd(assetUri);

                                                        assetInfoTask.execute(afd);
                                                }
                                                catch (IOException e)
                                                {
                                                        e.printStackTrace();

                                                        pendingTask = null;
                                                        pendingItem = null;
                                                        if (handler != null)
                                                        {
                                                                handler.post(new Runnable()
                                                                {
                                                                        @Override
                                                                        public final void run()
                                                                        {
                                                                                showTrackInfo(item, null);
                                                                        }
                                                                });
                                                        }
                                                }
                                        } else
                                        {
                                                // Other items are read by FileInfoTask from their
                                                // uri.
                                                pendingTask = new FileInfoTask(taskHandler);
                                                pendingTask.execute(item.uri);
                                        }
                                }
                        } else
                        {
                                // No pending item: the progress dialog is removed on the next pass
                                // of the main loop, so it does not stay up with nothing to wait
                                // for.
                                if (handler != null)
                                {
                                        handler.post(new Runnable()
                                        {
                                                @Override
                                                public final void run()
                                                {
                                                        removeDialog(3);
                                                }
                                        });
                                }
                        }
                }
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu)
        {
                return super.onPrepareOptionsMenu(menu);
        }

        /**
         * Maps request codes 1, 2 and 3 to sound types 1, 2 and 4 for the stored row when the
         * first result is a grant; a denial does nothing. Unknown codes go to the superclass, and
         * the pending request is cleared in every case.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[],
                        int[] grantResults)
        {
                int type;

                switch (requestCode)
                {
                case 1:
                {
                        if (grantResults.length > 0 && grantResults[0] ==
                                        PackageManager.PERMISSION_GRANTED)
                        {
                                type = 1;
                                setTrackAsSound(pendingItemIndex, type);
                        }
                }
                break;
                case 2:
                {
                        if (grantResults.length > 0 && grantResults[0] ==
                                        PackageManager.PERMISSION_GRANTED)
                        {
                                type = 2;
                                setTrackAsSound(pendingItemIndex, type);
                        }
                }
                break;
                case 3:
                {
                        if (grantResults.length > 0 && grantResults[0] ==
                                        PackageManager.PERMISSION_GRANTED)
                        {
                                type = 4;
                                setTrackAsSound(pendingItemIndex, type);
                        }
                }
                break;
                default:
                        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }

                pendingRequestCode = -1;
                pendingItemIndex = -1;
        }

        /**
         * For expandable playlists only: refreshes ads and reads the manager's last status.
         * EXPANDED starts a new expansion, and SAVED reloads the file with a one-day maximum age;
         * other statuses do nothing.
         */
        @Override
        protected void onRestart()
        {
                super.onRestart();

                if (playlistExpandable)
                {
                        AdManager.refresh();

                        PlaylistStatus status = Radio97544_PlaylistManager.readStatus(this);
                        if (status == PlaylistStatus.EXPANDED)
                        {
                                expandPlaylist();
                        } else if (status == PlaylistStatus.SAVED)
                        {
                                long maxAge = 1000 * 60 * 60 * 24;
                                loadPlaylist(maxAge);
                        }
                }
        }

        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
                super.onRestoreInstanceState(savedInstanceState);
        }

        @Override
        public void onResume()
        {
                super.onResume();
        }

        @Override
        public Object onRetainCustomNonConfigurationInstance()
        {
                retainedInstance = true;
                return super.onRetainCustomNonConfigurationInstance();
        }

        /**
         * Stores the info-dialog state, the refresh flags, expandability and the title under the
         * keys onCreate reads. The scroll offset is captured only while the info dialog is
         * showing.
         */
        @Override
        public void onSaveInstanceState(Bundle outState)
        {
                super.onSaveInstanceState(outState);

                if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
                outState.putString("LastBad7Html", lastBadUrl);
                outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

                if (showingTrackInfo && trackInfoView != null)
                {
                        View scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                                trackInfoScrollY = scrollView.getScrollY();
                                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                        }
                }

                outState.putString("TrackInfoTitle", infoTitle);
                outState.putString("TrackInfoAlbum", infoAlbum);
                outState.putString("TrackInfoArtist", infoArtist);
                outState.putString("TrackInfoYear", infoYear);
                outState.putString("TrackInfoShoutcast", infoShoutcast);
                outState.putString("TrackInfoDescription", infoDescription);

                outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
                outState.putBoolean("NeedRefreshAction", needRefresh);

                outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

                outState.putString("StatusText", statusText);
        }

        /**
         * Binds the audio service once per start, registers the three local receivers, and
         * refreshes the playback UI from whatever service is still known.
         */
        @Override
        public void onStart()
        {
                super.onStart();

                playerType = PodcastPreferences.getPlayerType(this);

                if (!serviceBound && !bindPending)
                {
                        bindPending = true;

                        Intent serviceIntent = new Intent(
                                        "com.galravik.unitedkingdomradio.audio.action.START", null,
                                        this, AudioService.class);
                        // BIND_AUTO_CREATE creates the service if needed. The connection callback
                        // arrives later, so bindPending blocks a second bind in the meantime.
                        serviceIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                        bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }

                if (audioReceiver == null)
                {
                        IntentFilter audioIntentFilter = new IntentFilter(
                                        "com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
                        audioIntentFilter.addAction(
                                        "com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
                        audioIntentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
                        audioIntentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
                        audioIntentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
                        // Each filter lists the exact actions its receiver checks and adds the
                        // default category.
                        audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        audioReceiver = new AudioServiceReceiver();
                        if (audioReceiver != null)
                                broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
                }

                if (ringtoneReceiver == null)
                {
                        IntentFilter ringtoneIntentFilter = new IntentFilter(
                                        "com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
                        ringtoneIntentFilter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
                        ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        ringtoneReceiver = new SetRingtoneReceiver();
                        if (ringtoneReceiver != null)
                                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
                }

                if (playlistReceiver == null)
                {
                        IntentFilter playlistIntentFilter = new IntentFilter(
                                        "com.galravik.unitedkingdomradio.Radio97544.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistIntentFilter.addAction(
                                        "com.galravik.unitedkingdomradio.Radio97544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistIntentFilter.addAction(
                                        "com.galravik.unitedkingdomradio.Radio97544.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        playlistIntentFilter.addAction(
                                        "com.galravik.unitedkingdomradio.Radio97544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistIntentFilter.addAction(
                                        "com.galravik.unitedkingdomradio.Radio97544.PlaylistManager.broadcast.ERROR");
                        playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistReceiver = new PlaylistManagerReceiver();
                        if (playlistReceiver != null)
                                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
                }

                updatePlaybackUi();
        }

        /**
         * Undoes onStart: saves the playlist unless the manager is already saving or expanding,
         * cancels the cache sync, unbinds, stops the timers, unregisters receivers and forgets
         * cached views.
         */
        @Override
        public void onStop()
        {
                super.onStop();

                if (playlistExpandable && !Radio97544_PlaylistManager.isSavingOrExpanding(this))
                {
                        savePlaylist();
                }

                if (cacheSyncTask != null)
                {
                        cacheSyncTask.cancel(true);
                        cacheSyncTask = null;
                }

                if (serviceBound || bindPending)
                {
                        unbindService(playerConnection);
                        serviceBound = false;
                        bindPending = false;
                }

                // onServiceConnected starts it again after the next bind when still paused.
                stopBlinking();

                // updatePlaybackUi in onStart starts it again while playing.
                if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);

                if (audioReceiver != null)
                {
                        broadcastManager.unregisterReceiver(audioReceiver);
                        audioReceiver = null;
                }

                if (ringtoneReceiver != null)
                {
                        broadcastManager.unregisterReceiver(ringtoneReceiver);
                        ringtoneReceiver = null;
                }

                if (playlistReceiver != null)
                {
                        broadcastManager.unregisterReceiver(playlistReceiver);
                        playlistReceiver = null;
                }

                // Looked up again after the next start.
                trackTitleView = null;
                seekBar = null;

                stopRefreshSpinner();
        }

        /**
         * bg of -1 means no background colour, so the bar keeps its current one. The text colour
         * is applied in any case, and -1 lets applyToolbarTheme fall back to the theme.
         */
        @Override
        protected void onToolbarSwatchReady(int bg, int text)
        {
                if (bg != -1)
                {
                        toolbarColor = bg;

                        LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
                        if (layout != null)
                        {
                                layout.setBackgroundColor(toolbarColor);
                        }
                }

                applyToolbarTheme(text);
        }

        @Override
        protected void onUserLeaveHint()
        {
        }

        /**
         * Supplies the base class with the audio_main layout, in which onCreate looks up the
         * controls stub, the recycler and the ad container.
         */
        @Override
        protected void setContentView()
        {
                setContentView(com.galravik.unitedkingdomradio.R.layout.audio_main);
        }
}
