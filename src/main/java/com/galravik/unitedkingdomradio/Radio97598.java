/*
 * Runs one radio station's playlist screen: it lists the tracks in a RecyclerView, drives playback
 * through a bound AudioService, and offers per-track actions from a context menu, such as track
 * info, share, setting a ringtone, notification or alarm sound, and cache download or delete. The
 * playlist is built straight from resource arrays in onCreate, or, when expandable, comes from the
 * Radio97598_PlaylistManager service, which hands it over through a static current-playlist slot
 * and then announces it with a local broadcast. onStart binds the audio service and registers the
 * local receivers, and onStop saves, unbinds and unregisters them. When the service connects, the
 * activity and service playlists are reconciled, and a pending auto-play request is consumed at
 * most once. Shuffle and repeat modes persist in a shared preference file, while list scroll
 * position and player state go to the activity's own preferences.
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

public class Radio97598 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean enabled = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Background cache reconciliation run; onStop cancels it and drops the reference.
   */
  private Radio97598.CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Track info dialog contents. showTrackInfo fills them, onCreate restores them from the bundle,
   * and onPrepareDialog for dialog 2 reads them back.
   */
  int trackInfoScrollY;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Item whose info is being fetched for dialog 3. It is set from the context menu, cleared when
   * showTrackInfo runs or the fetch is cancelled, and saved in the bundle so a recreated activity
   * resumes the fetch.
   */
  AudioItem pendingItem;
  /**
   * Running info fetch started by onPrepareDialog; cancelled when dialog 3 is cancelled or the
   * activity is destroyed.
   */
  TrackInfoTask pendingTask;
  /**
   * Compared by isNewBadHtml: a live stream's info is fetched only when its URI differs from this
   * value. It is carried across recreation under the bundle key "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist comes from the manager service rather than straight from resources; it
   * gates loading in onCreate, reloading in onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Set only on a fresh launch that did not come from a notification. It makes track 0 start once
   * the playlist and the service are both ready, and it is cleared after that first check.
   */
  private boolean autoPlayPending;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh spinner request made before the options menu existed; onCreateOptionsMenu
   * applies it once refreshMenuItem is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh item stays in the options menu; it is true only for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheHandle cacheConnection;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not yet chosen. onCreate replaces it with StationNames.getDefaultId, and share
   * actions pass it to StationNames.getName for the fallback text.
   */
  int accentColor = -1;
  /**
   * Ringtone action (1, 2 or 3) waiting for a permission, paired with pendingItemIndex; -1 means
   * none. Each permission path resets both fields once it finishes or is abandoned.
   */
  private int pendingRequestCode = -1;
  /**
   * Holds the playlist item index of the pending request.
   */
  private int pendingItemIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Starting toolbar colors, replaced by applyToolbarColors as soon as onCreate runs.
   */
  private int toolbarTextColor = -536870913;
  private int toolbarTintColor = -536870913;
  /**
   * True once playbackConnection has connected; cleared on disconnect and in onStop.
   */
  private boolean serviceBound = false;
  /**
   * True from the bindService call onward. onStart skips binding while either flag is set, and
   * onStop unbinds when either is set, so a bind still in flight is released too.
   */
  private boolean serviceBinding = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  private boolean timeVisible = false;
  private final Handler handler = new Handler();
  /**
   * Display rotation captured at creation.
   */
  private int rotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, read only on fresh creation; -1
   * means none. When set, it takes precedence over autoPlayPending.
   */
  private int autoPlayTrack = -1;
  /**
   * Binding to AudioService. On connect it reconciles playlists and fires any pending auto-play;
   * whichever of this callback and refreshPlaylistView runs with both the playlist and the service
   * present consumes the request.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder holds a reference that can yield null, which the later null checks allow for.
      Radio97598.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      Radio97598.this.serviceBound = true;
      Radio97598.this.updateNowPlayingUi();
      // If the service is paused on this playlist, the time text must stay steady, so the blinking
      // is stopped.
      if(Radio97598.this.audioService != null && Radio97598.this.isPlaybackActive() && Radio97598.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio97598.this.blinkTimer != null) {
        Radio97598.this.blinkTimer.stop();
      }

      // Reconciliation needs both sides, so a connect before the playlist has loaded does nothing
      // here and leaves auto-play to refreshPlaylistView.
      if(Radio97598.this.playlist != null && Radio97598.this.audioService != null) {
        Playlist servicePlaylist = Radio97598.this.audioService.getPlaylist();
        // A non-empty service playlist belongs either to this station or to another one; only a
        // match is adopted, and another station's session is left untouched.
        if(servicePlaylist != null && servicePlaylist.size() != 0) {
          // Adopting the service's own instance means the activity and the service share one
          // current index and playback state from here on.
          if(Radio97598.this.playlist.isSamePlaylist(servicePlaylist)) {
            Radio97598.this.playlist = servicePlaylist;
            Radio97598.this.audioService.playerType = 3;
            Radio97598.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Radio97598.this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // An empty or missing service playlist is replaced by this activity's playlist, without
          // starting playback.
          Radio97598.this.audioService.setPlaylist(Radio97598.this.playlist);
          Radio97598.this.audioService.playerType = 3;
          Radio97598.this.audioService.setAutoPlay(false);
        }

        // Example: launched with AutoPlayTrack=4 while the service is stopped, track 4 starts;
        // while it plays this same playlist, nothing restarts. Both flags are cleared either way,
        // and the return keeps the generic track-0 start below from also running.
        if(Radio97598.this.autoPlayTrack >= 0) {
          if(Radio97598.this.audioService.isStopped() || Radio97598.this.audioService.isPaused() && !Radio97598.this.playlist.isSamePlaylist(Radio97598.this.audioService.getPlaylist())) {
            Radio97598.this.playTrack(Radio97598.this.autoPlayTrack);
          }
          Radio97598.this.autoPlayTrack = -1;
          Radio97598.this.autoPlayPending = false;
          return;
        }

        // On a fresh launch, track 0 starts only if the service is stopped, or paused on a
        // different playlist, so ongoing playback is not interrupted.
        if(Radio97598.this.autoPlayPending) {
          boolean sameAsService = Radio97598.this.playlist.isSamePlaylist(Radio97598.this.audioService.getPlaylist());
          if(Radio97598.this.audioService.isStopped() || Radio97598.this.audioService.isPaused() && !sameAsService) {
            Radio97598.this.playTrack(0);
          }
          Radio97598.this.autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      Radio97598.this.serviceBound = false;
    }
  };
  /**
   * Cache service binding. On connect it makes "audio_cache.dat" the active cache and folds this
   * activity's own cache file into it.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Radio97598.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      Radio97598.this.cacheBound = true;
      Radio97598.this.audioCacheService.setActiveCache("audio_cache.dat");
      Radio97598.this.audioCacheService.mergeAndDeleteCache("Radio97598_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Radio97598.this.cacheBound = false;
      // Dropping cacheConnection with the binding keeps a stale handle from outliving the service.
      Radio97598.this.cacheConnection = null;
    }
  };
  /**
   * Each tick shows the time if timeVisible is true and hides it otherwise, then flips the flag,
   * so consecutive ticks alternate the time between visible and invisible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if(Radio97598.this.currentTimeView != null) {
        if(Radio97598.this.timeVisible) {
          Radio97598.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Radio97598.this.currentTimeView.setVisibility(View.INVISIBLE);
        }

        Radio97598.this.timeVisible = !Radio97598.this.timeVisible;
      }
    }
  });
  /**
   * Progress ticker. It shows the service position, with -1 shown as "0:00", and reposts itself
   * every 1000 ms only while the service is playing, so the chain ends by itself once playback
   * stops.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if(Radio97598.this.audioService != null) {
        if(Radio97598.this.seekBar != null) {
          int position = Radio97598.this.audioService.getPosition();
          if(position != -1) {
            Radio97598.this.seekBar.setProgress(position);
            Radio97598.this.setTimeText(TimeFormatter.format(position));
          } else {
            Radio97598.this.seekBar.setProgress(position);
            Radio97598.this.setTimeText("0:00");
          }

          // With a seek bar present, the next tick is posted on the seek bar; the branch below
          // posts on the time view instead.
          if(Radio97598.this.audioService.isPlaying()) {
            Radio97598.this.seekBar.postDelayed(Radio97598.this.progressRunnable, 1000L);
          }
          return;
        }

        // Without a seek bar, only the time text is updated.
        int position = Radio97598.this.audioService.getPosition();
        if(position != -1) {
          Radio97598.this.setTimeText(TimeFormatter.format(position));
        } else {
          Radio97598.this.setTimeText("0:00");
        }

        if(Radio97598.this.audioService.isPlaying()) {
          Radio97598.this.currentTimeView.postDelayed(Radio97598.this.progressRunnable, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text. A title with details becomes "title (artist, album, year)", leaving out
   * missing parts. Title "Song", artist "A", year "1999" gives "Song (A, 1999)"; album "B" alone
   * gives "Song (B)". A shareable item gets its URL appended. An item without a title uses its URL
   * alone. A non-empty result is wrapped in R.string.listening_to; otherwise it is empty.
   */
  private String getNowPlayingText(AudioItem item) {
    String text = "";
    if(item != null) {
      String title = item.title;
      if(title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if(hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if(hasArtist) {
            details = details + artist;
            if(hasAlbum) {
              details = details + ", " + album;
            }
            if(hasYear) {
              details = details + ", " + year;
            }
          } else if(!hasAlbum) {
            if(hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if(hasYear) {
              details = details + ", " + year;
            }
          }

          title = details + ")";
        }

        if(item.hasShareableUri()) {
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          text = title;
        }
      } else {
        String url = item.uri;
        if(url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }

    return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
  }

  /**
   * Starts a ringtone, notification or alarm action once external storage write permission is
   * held. The code and index are stored first because the dialog and onRequestPermissionsResult
   * finish the action later, from these fields.
   */
  private void requestRingtonePermission(int requestCode, int itemIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;
    // Permission missing: either explain it first with a confirm dialog, or ask the system
    // directly. In both cases the result arrives in onRequestPermissionsResult under the same
    // request code.
    if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            // Any other code abandons the request.
            case DialogInterface.BUTTON_NEGATIVE:
              Radio97598.this.pendingRequestCode = -1;
              Radio97598.this.pendingItemIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Radio97598.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio97598.this.pendingRequestCode);
              return;
            default:
              Radio97598.this.pendingRequestCode = -1;
              Radio97598.this.pendingItemIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio97598.this.pendingRequestCode = -1;
            Radio97598.this.pendingItemIndex = -1;
          }
        });
        return;
      }
      // No rationale needed: the system prompt is shown right away.
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }

    // Request codes map to ringtone types 1→1, 2→2 and 3→4. Example: the alarm menu entry uses
    // request code 3, which becomes type 4, one of the values getRingtoneTypeName accepts.
    int ringtoneType;
    switch(requestCode) {
    case 1:
      this.setRingtoneFromItem(itemIndex, 1);
      break;
    case 2:
      ringtoneType = 2;
      this.setRingtoneFromItem(itemIndex, ringtoneType);
      break;
    case 3:
      ringtoneType = 4;
      this.setRingtoneFromItem(itemIndex, ringtoneType);
      break;
    default:
      break;
    }

    // The action ran synchronously, so nothing stays pending.
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * Asks the manager service to load the saved playlist JSON. Its answer comes back as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97598.PlaylistManager.action.LOAD", null, this, Radio97598_PlaylistManager.class);
    intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97598_playlist.json");
    // The callers pass 86400000 ms, one day, or 0 when track info is being shown or fetched.
    intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(intent);
  }

  /**
   * Final step of a track info request: it fills the dialog fields and shows dialog 2.
   * onPrepareDialog calls it directly with TrackInfo2.empty() when no fetch is needed.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    // Clearing these first keeps a later recreation from restarting the finished fetch.
    this.pendingTask = null;
    this.pendingItem = null;
    if(this.handler != null) {
      // The UI work is posted to the activity's handler, which runs it on the main thread.
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          // The "getting info" progress dialog 3 is removed before the result dialog appears.
          Radio97598.this.removeDialog(3);
          String shoutcast;
          // The shared empty instance is matched by identity and treated as having no stream data.
          if(info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line, and then
            // the song, e.g. "Station\n\nSong".
            Radio97598.this.trackTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Stream status lines: online or offline, current and unique listeners, peak, maximum
            // and bitrate, one per line.
            shoutcast = new StringBuilder()
              .append(Radio97598.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
              .append(Radio97598.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
              .append(Radio97598.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
              .append(Radio97598.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
              .append(Radio97598.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
          } else {
            Radio97598.this.trackTitle = item.title;
            shoutcast = "";
          }

          Radio97598.this.trackShoutcast = shoutcast;
          // Empty artist, album and year make onPrepareDialog hide those three sections.
          Radio97598.this.trackArtist = "";
          Radio97598.this.trackAlbum = "";
          Radio97598.this.trackYear = "";
          Radio97598.this.trackDescription = item.description;
          Radio97598.this.trackInfoScrollY = 0;
          Radio97598.this.showingTrackInfo = true;
          // showDialog(2) triggers onPrepareDialog, which copies the fields above into the view.
          Radio97598.this.showDialog(2);
          Radio97598.this.isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies a shuffle mode to both the activity playlist and the service playlist, which may be a
   * separate instance, then persists it so getPlaylistMode returns it later.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if(this.playlist != null) {
      this.playlist.shuffleMode = mode;
    }

    Playlist servicePlaylist;
    if(this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }

    if(servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    // commit writes synchronously, so the stored value is in place before any playlist rebuild
    // reads it.
    SharedPreferences preferences = this.getPrefs();
    if(preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if(message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  /**
   * Applies a repeat mode through the service, on the activity playlist, and in preferences;
   * getRepeatMode reads it back when a loaded or expanded playlist arrives.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if(this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }

    if(this.playlist != null) {
      this.playlist.repeatMode = mode;
    }

    SharedPreferences preferences = this.getPrefs();
    if(preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if(message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service. When the service already holds a
   * different instance of the same playlist, the current index and playback state are carried over
   * so playback continues on the same track.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if(this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if(servicePlaylist != null) {
        Playlist.checkState();
        // When the service already holds this very object, nothing needs transferring.
        if(!servicePlaylist.equals(this.playlist)) {
          // A service playlist from another station is left in place and nothing is handed over.
          if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // The service index is kept only if it still points at the item being played; otherwise
          // the current item is searched for in the new list, first by item, then by URI.
          int index = servicePlaylist.getCurrentIndex();
          if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null) {
              // Example: the playing track sat at index 2 in the old list but is at 5 in the new
              // one; indexOf returns 5, and that becomes the new current index.
              index = newPlaylist.indexOf(currentItem);
              if(index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }

          // If the lookup yields -1, the new playlist keeps its own current index.
          if(newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // Copying the state lets isPlaying-style checks on the playlist match the service.
        newPlaylist.playbackState = this.audioService.getState();
      }

      // Reached also when the service had no playlist at all, which simply hands the new one over.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * One listener serves both buttons; it tells them apart by the which argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Play and pause are shown one at a time. Pause appears only when playing is true and the
   * service holds this activity's playlist, so another station's playback shows play here.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && this.isPlaybackActive();

    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      if(showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      if(showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * A cache entry counts only when the cache service is bound, a file name is given and the file
   * exists on disk.
   */
  private boolean isCachedFilePresent(String fileName) {
    return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
  }

  /**
   * A null URL yields false, so onPrepareDialog shows empty info instead of fetching.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(this.lastBadHtml);
  }

  /**
   * Asks the user to grant the system write-settings permission, which ringtone changes need. The
   * stored code and index let onActivityResult resume with the storage permission step.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch(which) {
        case DialogInterface.BUTTON_NEGATIVE:
          Radio97598.this.pendingRequestCode = -1;
          Radio97598.this.pendingItemIndex = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE:
          // Opens the system settings screen for this package; its result returns under request
          // code 50.
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
          Radio97598.this.startActivityForResult(intent, 50);
          return;
        default:
          Radio97598.this.pendingRequestCode = -1;
          Radio97598.this.pendingItemIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Radio97598.this.pendingRequestCode = -1;
        Radio97598.this.pendingItemIndex = -1;
      }
    });
  }

  /**
   * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
   * it.
   */
  private void showToast(String message) {
    if(message != null && message.length() > 0) {
      if(this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if(this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Colors the player controls to match the toolbar. With -1 the text color comes from the toolbar
   * theme; if no theme attribute resolves, the previous toolbarTextColor stays.
   */
  private void applyToolbarColors(int color) {
    if(color == -1) {
      int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(themeAttr != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
        this.toolbarTextColor = color;
      }
    } else {
      this.toolbarTextColor = color;
    }

    // The tint defaults to the text color and is replaced by the theme accent when a toolbar theme
    // exists.
    this.toolbarTintColor = this.toolbarTextColor;
    int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if(themeAttr != 0) {
      this.toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), this.toolbarTextColor);
    }

    ImageView imageView = (ImageView)this.findViewById(R.id.play);
    if(imageView != null) {
      imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)this.findViewById(R.id.pause);
    if(imageView != null) {
      imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)this.findViewById(R.id.track_title);
    if(textView != null) {
      textView.setTextColor(this.toolbarTextColor);
    }

    textView = (TextView)this.findViewById(R.id.time_current);
    if(textView != null) {
      textView.setTextColor(this.toolbarTextColor);
    }

    imageView = (ImageView)this.findViewById(R.id.stop);
    if(imageView != null) {
      imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the selected track as a ringtone, notification or alarm sound through SetRingtoneService.
   * Checks run in order: storage mounted, playlist present, item found, not a live stream, and for
   * type 1 a phone radio. Each failure shows its own long toast.
   */
  private void setRingtoneFromItem(int index, int ringtoneType) {
    if(isExternalStorageMounted()) {
      if(this.playlist != null) {
        AudioItem item;
        if(this.playlist.isValidIndex(index)) {
          item = this.playlist.getItem(index);
        } else {
          item = null;
        }

        if(item != null) {
          // Live streams are rejected because they have no finite file to use.
          if(item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }

          // Only the ringtone type needs telephony; notification and alarm sounds work on devices
          // without a phone radio.
          if(!this.hasPhoneService() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          // The folder is sent along with the item because item URIs are relative to the playlist
          // folder.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          this.startService(intent);
          return;
        }

        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * The view is looked up lazily because onStop drops cached views.
   */
  private void setTimeText(String text) {
    if(this.currentTimeView == null) {
      this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
    }

    if(this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * The text is also kept in statusText so it survives recreation and can be compared against
   * R.string.no_track.
   */
  private void setTrackTitle(String text) {
    this.statusText = text;
    if(this.trackTitleView == null) {
      this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
    }

    if(this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  /**
   * Starts the given index through the service. The playlist is handed over first so the
   * TRACK_INDEX extra refers to this list.
   */
  private void playTrack(int index) {
    if(this.playlist != null) {
      // Without a playlist or a bound service nothing plays, though the index is still set when a
      // playlist exists.
      this.playlist.setCurrentIndex(index);
    }

    // The item is taken from the adapter, so an index outside its list yields no item and no
    // playback.
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item;
    if(adapter != null) {
      item = adapter.getItem(index);
    } else {
      item = null;
    }

    if(item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
      this.startService(intent);
      // updateNowPlayingUi sets the title only when trackTitleView is null, so clearing it forces
      // the new track title to show.
      this.trackTitleView = null;
      // When the binding is gone, the play intent also rebinds; the connection callback then
      // refreshes the UI.
      if(!this.serviceBound) {
        this.serviceBinding = true;
        this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      this.updateNowPlayingUi();
    }
  }

  /**
   * Turns a ringtone type into its display name. Only 1, 2 and 4 are accepted; 3 and any other
   * value throw IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    switch(type) {
    case 1:
      return this.getString(R.string.ringtone);
    case 2:
      return this.getString(R.string.notification_sound);
    case 3:
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    case 4:
      return this.getString(R.string.alarm_sound);
    }
  }

  /**
   * Yields "radio_event".
   */
  private static String getEventPrefix() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Asks the manager service to rebuild the playlist from the resource arrays and save it
   * afterwards. The refresh spinner shows until PLAYLIST_EXPANDED, or an ERROR with status
   * ERROR_EXPANDING, hides it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97598.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio97598_PlaylistManager.class);
    // The template carries path, modes and owner class; the manager receives it through the static
    // current-playlist slot before the intent arrives.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio97598/radio_playlist_468639_504518_97598";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = this.getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = this.getClass().getName();
    // The slot is set before startService, so the service finds the template when it handles
    // EXPAND.
    Radio97598_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97598_track_files);
    intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97598_track_titles);
    intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97598_track_descriptions);
    intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97598_track_types);
    intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97598_playlist.json");
    intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    // If the options menu is not built yet, the spinner request is remembered and applied later.
    this.showRefreshProgress();
  }

  /**
   * Shows the current playlist in the list, then consumes any pending auto-play. It mirrors the
   * check in playbackConnection, so auto-play fires whichever of the playlist and the service
   * becomes ready last.
   */
  private void refreshPlaylistView() {
    if(this.recyclerView == null) {
      return;
    }

    // The first call creates the adapter; later calls only swap in the new playlist, which keeps
    // the adapter's listeners.
    if(this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio97598));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if(adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    // The scroll position saved at the last pause is restored after each rebuild.
    this.restoreScrollPosition();
    // Without a bound service, the auto-play flags stay set for onServiceConnected to handle.
    if(this.playlist != null && this.audioService != null) {
      if(this.autoPlayTrack >= 0) {
        boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
          this.playTrack(this.autoPlayTrack);
        }

        this.autoPlayTrack = -1;
      } else {
        // With neither request pending there is nothing to clear.
        if(!this.autoPlayPending) {
          return;
        }

        boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
          this.playTrack(0);
        }
      }

      this.autoPlayPending = false;
    }
  }

  /**
   * Shared preference file for shuffle and repeat modes. List position and player state go to the
   * per-activity getPreferences(Context.MODE_PRIVATE) instead.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Shuffle mode lookup order: stored preference, then the activity playlist, then the service,
   * then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    SharedPreferences preferences = this.getPrefs();
    String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if(mode == null) {
      if(this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if(this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Repeat mode comes only from preferences, with OFF when nothing is stored.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences preferences = this.getPrefs();
    String savedMode = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
    return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
  }

  private void restoreScrollPosition() {
    // listIndex is written by savePlaybackState and defaults to 0.
    SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
    if(preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if(this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void savePlaybackState() {
    if(this.layoutManager != null) {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION means no row is fully visible; the top of the list is stored instead.
      if(firstVisible == RecyclerView.NO_POSITION) {
        firstVisible = 0;
      }

      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if(preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if(editor != null) {
          editor.putInt("listIndex", firstVisible);
          // Player state and current track are written only when a playlist exists; the scroll
          // index is written regardless.
          if(this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds this activity's playlist. It gates UI updates and
   * AudioServiceReceiver so another station's playback does not drive this screen.
   */
  private boolean isPlaybackActive() {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  /**
   * Before API 23 (M) no runtime grant exists, so writing settings counts as allowed.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A phone type of 0 means the device has no phone radio; a missing TelephonyManager is treated
   * as having one.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * Compares against the literal that Environment.MEDIA_MOUNTED holds.
   */
  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Puts a spinner in place of the refresh item, or remembers the request when the menu item does
   * not exist yet.
   */
  private void showRefreshProgress() {
    boolean pending = true;
    if(this.refreshMenuItem != null) {
      this.refreshMenuItem.setActionView(R.layout.refresh_progress);
      pending = false;
    }

    this.startProgressWhenReady = pending;
  }

  /**
   * Restores the refresh item and cancels any remembered spinner request.
   */
  private void hideRefreshProgress() {
    if(this.refreshMenuItem != null) {
      this.refreshMenuItem.setActionView(null);
    }

    this.startProgressWhenReady = false;
  }

  /**
   * Syncs title, time and buttons with the service, but only while the service holds this
   * playlist.
   */
  void updateNowPlayingUi() {
    if(this.audioService != null && this.isPlaybackActive()) {
      if(this.audioService.hasCurrentTrack()) {
        // The title is set only when the view is not cached; playTrack and onStop clear the cache
        // to force a refresh.
        if(this.trackTitleView == null) {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }

        // Position -1 means nothing to report and is shown as "0:00".
        int position = this.audioService.getPosition();
        this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

        // Removing before posting keeps a single tick chain running, even when this is called
        // repeatedly.
        if(this.audioService.isPlaying() && this.currentTimeView != null) {
          this.currentTimeView.removeCallbacks(this.progressRunnable);
          this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
        }
      } else {
        this.setTimeText("0:00");
      }
      this.updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  /**
   * Publishes the playlist in the manager's static slot and asks the manager to write it to the
   * JSON file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97598.PlaylistManager.action.SAVE", null, this, Radio97598_PlaylistManager.class);
    intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97598_playlist.json");
    // The slot must be set before the intent is handled, because the manager saves whatever
    // playlist the slot holds.
    Radio97598_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as a row no longer bound, are ignored.
    if(position < 0) {
      return;
    }

    this.playTrack(position);
    // analytics values are computed but not reported
    getEventPrefix();
    this.getActivityTitleForAnalytics();
  }

  /**
   * Builds a track's context menu. The group id encodes the action and the item id carries the row
   * position, and onContextItemSelected reads both back.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if(this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);
      if(item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only for a real item.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone radio, matching the check in setRingtoneFromItem.
      if(this.ringtoneEnabled && this.hasPhoneService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if(this.notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if(this.alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if(this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio97598_activity_title);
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
    return this.getResources().getStringArray(R.array.activity_000_classes);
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

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 marks the return from the write-settings screen opened by requestWriteSettingsPermission.
    if(requestCode == 50) {
      if(this.canWriteSettings()) {
        // With the grant in place, the stored action moves on to the storage permission step; both
        // stored values must be set.
        if(this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
          this.requestRingtonePermission(this.pendingRequestCode, this.pendingItemIndex);
        }
      } else {
        // A refusal abandons the stored action.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control buttons. Play, pause and stop are sent to the service as intents; prev and
   * next either go to the service or only move the local index; shuffle and repeat cycle their
   * modes.
   */
  @Override
  public void onClick(View view) {
    if(view != null) {
      int id = view.getId();
      if(id == R.id.play) {
        if(this.audioService != null) {
          // Play hands this playlist to the service and starts at the playlist's current index, or
          // 0 without a playlist.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
          this.startService(intent);
          getEventPrefix();
          this.getActivityTitleForAnalytics();
        }
      } else if(id == R.id.pause) {
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      } else if(id == R.id.stop) {
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      } else {
        if(id == R.id.prev) {
          // While the service holds this playlist, the service moves tracks; otherwise only the
          // local current index moves and the list is redrawn, without starting playback.
          if(this.isPlaybackActive()) {
            this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
          } else if(this.playlist != null) {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          return;
        }

        if(id == R.id.next) {
          if(this.isPlaybackActive()) {
            this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
          } else if(this.playlist != null) {
            this.playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          return;
        }

        // Shuffle toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
        if(id == R.id.indicator_shuffle) {
          if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            return;
          }

          this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
          return;
        }

        if(id == R.id.indicator_repeat) {
          // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the playlist's value,
          // or from OFF without a playlist.
          Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch(repeatMode) {
          case OFF:
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Dispatches a context menu choice by group id. The item id is the row position from
   * onCreateItemContextMenu or other menu sources.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    // Item id -1 carries no position, so the choice goes to the superclass.
    if(itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }

    int groupId = menuItem.getGroupId();
    // Track info: the item is stored and progress dialog 3 is shown, whose onPrepareDialog starts
    // the fetch.
    if(groupId == 6) {
      if(this.playlist != null) {
        AudioItem selected = this.playlist.getItem(itemId);
        if(selected != null) {
          this.pendingItem = selected;
          this.showDialog(3);
        }
      }
      return true;
    }

    boolean reportEvent = false;
    switch(groupId) {
    // Ringtone, notification and alarm entries first make sure settings may be written, then go to
    // the storage permission step with request codes 1, 2 and 3.
    case 1:
      if(this.ringtoneEnabled) {
        if(this.canWriteSettings()) {
          this.requestRingtonePermission(1, itemId);
        } else {
          this.requestWriteSettingsPermission(1, itemId);
        }
      }
      break;
    case 2:
      if(this.notificationSoundEnabled) {
        if(this.canWriteSettings()) {
          this.requestRingtonePermission(2, itemId);
        } else {
          this.requestWriteSettingsPermission(2, itemId);
        }
      }
      break;
    case 3:
      if(this.alarmSoundEnabled) {
        if(this.canWriteSettings()) {
          this.requestRingtonePermission(3, itemId);
        } else {
          this.requestWriteSettingsPermission(3, itemId);
        }
      }
      break;
    // Share sends the track's formatted text; when that text is empty, it falls back to "listening
    // to" with the station name.
    case 4:
      if(this.shareEnabled) {
        Intent shareIntent = null;
        if(this.playlist != null) {
          AudioItem selected = this.playlist.getItem(itemId);
          if(selected != null) {
            String text = this.getNowPlayingText(selected);
            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, StationNames.getName(this, this.accentColor)) : text;
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if(shareIntent != null) {
          this.startActivity(shareIntent);
        }
      }
      break;
    // Download, then play: a play PendingIntent is built and passed with the download, so playback
    // starts when the download completes.
    case 11:
      if(this.playlist != null) {
        AudioItem selected = this.playlist.getItem(itemId);
        if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
          // Fresh request codes from IdGenerator keep each PendingIntent distinct; a repeated code
          // with an equal intent would make the system reuse the earlier PendingIntent.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = this.playlist;
          String title = selected.title;
          Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
          if(currentPlaylist != null) {
            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", currentPlaylist.id);
          }

          playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97598_PlaylistManager.getActionPrefix());
          if(title != null && !title.isEmpty()) {
            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
          }

          // A load intent rides along, so the playlist can be loaded from its JSON file when the
          // play intent runs.
          Intent loadIntent = Radio97598_PlaylistManager.createLoadIntent(this, "Radio97598_playlist.json");
          playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
          PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
          if(playPendingIntent != null) {
            // A bound cache service is called directly; otherwise the same download is sent as a
            // DOWNLOAD intent to the cache service.
            if(this.audioCacheService != null) {
              this.audioCacheService.downloadItem(selected.uri, false, true, playPendingIntent);
            } else {
              Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", selected.uri);
              downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", playPendingIntent);
              this.startService(downloadIntent);
            }
            reportEvent = true;
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Download without playing, either directly or through a DOWNLOAD intent.
    case 12:
      if(this.playlist != null) {
        AudioItem selected = this.playlist.getItem(itemId);
        if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
          if(this.audioCacheService == null) {
            Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", selected.uri);
            downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
            this.startService(downloadIntent);
          } else {
            this.audioCacheService.requestDownload(selected.uri);
          }
        }
      }
      break;
    // Cancelling needs the bound cache service; without it this does nothing.
    case 13:
      if(this.playlist != null && this.audioCacheService != null) {
        AudioItem selected = this.playlist.getItem(itemId);
        if(selected != null) {
          this.audioCacheService.cancelDownload(selected.uri);
        }
      }
      break;
    // Both ids play the chosen track.
    case 14:
    case 15:
      this.playTrack(itemId);
      reportEvent = true;
      break;
    // Pause and stop act only when the chosen row is the current track of the playlist the service
    // holds.
    case 16:
      if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);
        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17:
      if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);
        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // Resets a track's progress. The current track is also reset in the service, and any other
    // track only in the cache, which needs the bound cache service. The list is redrawn only when
    // something changed.
    case 18:
      if(this.audioService != null && this.playlist != null) {
        boolean changed = false;
        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          this.audioService.resetPlayback();
          if(this.audioCacheService != null) {
            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
          }
          changed = true;
        } else if(this.audioCacheService != null) {
          this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
          changed = true;
        }

        if(changed) {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Deletes a track's cached file, either directly or through a DELETE intent.
    case 19:
      if(this.playlist != null) {
        AudioItem selected = this.playlist.getItem(itemId);
        if(selected != null) {
          if(this.audioCacheService == null) {
            Intent deleteIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", selected.uri);
            this.startService(deleteIntent);
          } else {
            this.audioCacheService.deleteItem(selected.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(menuItem);
    }

    if(reportEvent) {
      getEventPrefix();
      this.getActivityTitleForAnalytics();
    }

    return true;
  }

  /**
   * Setup order: controls and buttons, list, restored state, launch intent, then the playlist
   * source. The service binding waits for onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Radio97598_activity_title);
    // The control bar is a ViewStub filled with the radio controls; if inflation yields nothing,
    // the stub is hidden.
    ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
    if(controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      // With View.NO_ID the inflated controls keep the id from their own layout.
      controlsStub.setInflatedId(View.NO_ID);
      if(controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // Buttons are found once here and wired to onClick.
    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    if(this.stopButton == null) {
      this.stopButton = (ImageButton)this.findViewById(R.id.stop);
    }

    if(this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // Only the -1 placeholder is replaced, so a value already set is kept.
    if(this.accentColor == -1) {
      this.accentColor = StationNames.getDefaultId(this);
    }

    boolean trackInfoPending;
    // After recreation, the dialog state, refresh-spinner state and title text come back from the
    // bundle.
    if(savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A saved pending item means a fetch was cut off by recreation; it counts as track info in
      // progress.
      this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if(this.pendingItem != null) {
        trackInfoPending = true;
      }

      this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackYear = savedInstanceState.getString("TrackInfoYear");
      this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if(this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    Intent intent = this.getIntent();
    boolean fromNotification;
    if(intent != null) {
      // The intent index is honoured only on fresh creation, so a rotation does not restart a
      // track.
      this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    } else {
      fromNotification = false;
    }

    // A notification tap returns to an existing session, so it must not trigger the track-0
    // auto-play.
    this.autoPlayPending = savedInstanceState == null && !fromNotification;
    // If the manager is already loading or expanding, its broadcast delivers the playlist, and a
    // second request is skipped.
    if(!Radio97598_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandable playlists load through the manager with a one-day age limit, or 0 when track
      // info is showing or pending.
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97598_track_types, R.array.Radio97598_track_files);
      if(this.playlistExpandable) {
        this.needRefreshAction = true;
        this.startPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        // A non-expandable playlist is built directly from the resource arrays, with no service
        // round-trip, and is shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97598/radio_playlist_468639_504518_97598";
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio97598_track_files, R.array.Radio97598_track_titles, R.array.Radio97598_track_descriptions, R.array.Radio97598_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = this.getPlaylistMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.ownerClassName = this.getClass().getName();
        this.playlist = resourceExpander.build();
        this.refreshPlaylistView();
      }
    } else {
      // On recreation the bundle already restored the expandable and refresh flags; only a fresh
      // start recomputes them.
      if(savedInstanceState == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97598_track_types, R.array.Radio97598_track_files);
      }

      // An expansion in progress resumes showing its spinner.
      if(Radio97598_PlaylistManager.isExpanding(this)) {
        this.showRefreshProgress();
      }
    }

    // The volume keys adjust music volume.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    // The current display rotation is recorded at creation.
    Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null) {
      this.rotation = display.getRotation();
    }

    // -1 takes the toolbar colors from the theme until onToolbarSwatchReady supplies real ones.
    this.applyToolbarColors(-1);
  }

  /**
   * Builds the managed dialogs: 2 is the track info dialog and 3 is the indeterminate progress
   * shown while info loads. Other ids go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
          // Closing the dialog by OK or cancel clears showingTrackInfo, so it is not shown again
          // after recreation.
          Radio97598.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
          Radio97598.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(this.getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
          // Cancelling the progress cancels the fetch and forgets the item. removeDialog discards
          // the dialog so the next request builds a fresh one.
          if(Radio97598.this.pendingTask != null) {
            Radio97598.this.pendingTask.cancel(true);
            Radio97598.this.pendingTask = null;
            Radio97598.this.pendingItem = null;
            Radio97598.this.removeDialog(3);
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

  /**
   * Inflates the options menu and resolves the refresh item, which the spinner helpers use.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item is kept as an always-visible action with its icon, or removed.
    if(this.shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }

      if(shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // refreshMenuItem exists only when refresh is wanted, and a spinner requested earlier is
    // applied now.
    if(this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if(this.startProgressWhenReady) {
        this.showRefreshProgress();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels the info fetch and stops the blinking before teardown; audioService is dropped here
   * rather than on disconnect.
   */
  @Override
  public void onDestroy() {
    if(this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }

    this.pendingItem = null;
    // Nothing on the way back starts the blinking again, so it stops only here.
    if(this.blinkTimer != null) {
      this.blinkTimer.stop();
    }

    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled;
    switch(menuItem.getItemId()) {
    // Every menu id handled here returns true, except the shuffle items, which set the mode and
    // still fall through to the superclass.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // Refresh saves the scroll position first, so the rebuilt list can return to it.
    case R.id.refresh:
      this.savePlaybackState();
      this.expandPlaylist();
      getEventPrefix();
      this.getActivityTitleForAnalytics();
      handled = true;
      break;
    // The repeat items act only when a playlist exists; otherwise the superclass gets the item.
    case R.id.repeat_mode_all:
      if(this.playlist != null) {
        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if(this.playlist != null) {
        this.setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if(this.playlist != null) {
        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      String text = "";
      // Share text prefers the service's now-playing text, unless that is the "no track" text,
      // followed by the current item's URI when shareable.
      if(this.audioService != null && this.audioService.hasCurrentTrack()) {
        String currentTitle = this.audioService.getNowPlayingText();
        if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
          text = this.getString(R.string.listening_to, currentTitle);
        }

        AudioItem currentItem = this.audioService.getCurrentItem();
        if(currentItem != null && currentItem.hasShareableUri()) {
          if(text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
        // Without a service track, the playlist's current item is formatted by getNowPlayingText.
        text = this.getNowPlayingText(this.playlist.getCurrentItem());
      }

      // With no text at all, the station name from StationNames fills in.
      String shareText = text.length() == 0 ? this.getString(R.string.listening_to, StationNames.getName(this, this.accentColor)) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      this.startActivity(shareIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if(this.audioService != null) {
        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }

    return handled || super.onOptionsItemSelected(menuItem);
  }

  /**
   * Each pause records the list position and player state for the next restore.
   */
  @Override
  public void onPause() {
    super.onPause();
    this.savePlaybackState();
    // Cleared here and set again by onRetainCustomNonConfigurationInstance when a configuration
    // change follows.
    this.retainingConfig = false;
  }

  /**
   * Fills dialog 2 from the track fields, or starts the info fetch for dialog 3. Both run on every
   * showDialog, not just the first.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each section, artist, album, year, stream stats and description, shows its heading, line and
    // text only when its text is non-empty; otherwise all three are hidden.
    if(id == 2) {
      if(this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if(titleView != null) {
          // An empty title falls back to R.string.track_has_no_title.
          titleView.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : this.getString(R.string.track_has_no_title));
        }

        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if(this.trackArtist != null && this.trackArtist.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(text != null) {
            text.setText(this.trackArtist);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(text != null) {
            text.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(text != null) {
            text.setText(this.trackAlbum);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(text != null) {
            text.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if(this.trackYear != null && this.trackYear.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(text != null) {
            text.setText(this.trackYear);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(text != null) {
            text.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(text != null) {
            text.setText(this.trackShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(text != null) {
            text.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if(this.trackDescription != null && this.trackDescription.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(text != null) {
            text.setText(this.trackDescription);
            text.setVisibility(View.VISIBLE);
            // The scroll restore is posted so it runs after the new text is laid out; scrolling
            // right away would act on the old content height.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Radio97598.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(text != null) {
            text.setVisibility(View.GONE);
          }
        }
      }
    } else if(id == 3) {
      // Dialog 3 chooses a fetch by item kind: stream info for live streams, asset info for
      // packaged files, file info otherwise.
      AudioItem item = this.pendingItem;
      if(item != null) {
        // A live stream is fetched only when its URI differs from lastBadHtml; otherwise empty
        // info is shown at once.
        if(item.type.isLiveStream()) {
          if(this.isNewBadHtml(item.uri)) {
            this.pendingItem = item;
            StreamInfoTask.ResolveListener callback = new Radio97598StreamInfoListener(this, item);
            StreamInfoTask streamTask = new StreamInfoTask(callback);
            this.pendingTask = streamTask;
            streamTask.execute(new String[]{item.uri});
            return;
          }

          this.showTrackInfo(item, TrackInfo2.empty());
          return;
        }

        this.pendingItem = item;
        TrackInfoCallback infoHandler = new Radio97598TrackInfoCallback(this, item);
        // Asset paths are relative to the playlist folder. Example: folder "music" and URI "a.mp3"
        // open "music/a.mp3", while an empty or null folder uses "a.mp3" as is.
        if(item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
          this.pendingTask = assetTask;
          try {
            String url = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            // An asset that cannot be opened still ends in a dialog, through the posted task,
            // without fetched data.
            e.printStackTrace();
            this.pendingTask = null;
            this.pendingItem = null;
            if(this.handler != null) {
              this.handler.post(new Radio97598ShowTrackInfoTask(this, item));
            }
            return;
          }
        }

        // Any other item is read by a FileInfoTask from its URI.
        FileInfoTask fileTask = new FileInfoTask(infoHandler);
        this.pendingTask = fileTask;
        fileTask.execute(new String[]{item.uri});
        return;
      }

      // With no pending item, for example after recreation, a toast task is posted instead.
      if(this.handler != null) {
        this.handler.post(new Radio97598ToastTask(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Permission results use the request codes from requestRingtonePermission, mapped to types 1, 2
   * and 4. A denial or an empty result does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch(requestCode) {
    case 1:
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        this.setRingtoneFromItem(this.pendingItemIndex, 1);
      }
      break;
    case 2:
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        this.setRingtoneFromItem(this.pendingItemIndex, 2);
      }
      break;
    case 3:
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        this.setRingtoneFromItem(this.pendingItemIndex, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    // Pending state is cleared for every request code, including ones passed to the superclass.
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * Coming back from the background, an expandable playlist is refreshed according to the
   * manager's stored status.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if(this.playlistExpandable) {
      AdManager.refresh();
      // EXPANDED means the list was built but not saved, so it is built again; SAVED reloads from
      // the file with the one-day age limit.
      PlaylistStatus status = Radio97598_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
        return;
      }

      if(status == PlaylistStatus.SAVED) {
        this.startPlaylistLoad(86400000L);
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

  /**
   * Marks a configuration change in progress; onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the dialog, fetch and title state that onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read only while the dialog is open; otherwise the last stored value is
    // saved.
    if(this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackTitle);
    outState.putString("TrackInfoAlbum", this.trackAlbum);
    outState.putString("TrackInfoArtist", this.trackArtist);
    outState.putString("TrackInfoYear", this.trackYear);
    outState.putString("TrackInfoShoutcast", this.trackShoutcast);
    outState.putString("TrackInfoDescription", this.trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the service, registers the three local receivers and refreshes the UI. onStop undoes
   * each step, so they are redone on every start.
   */
  @Override
  public void onStart() {
    super.onStart();
    this.playerMode = PodcastPreferences.getPlayerType(this);
    // Binding is skipped while a bind is done or in flight; serviceBinding is set before the call
    // so onStop can unbind even before the connection completes.
    if(!this.serviceBound && !this.serviceBinding) {
      this.serviceBinding = true;
      // The START action with player type 3 matches the playerType the activity sets on the
      // service elsewhere.
      Intent startIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
      this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are created only when absent; onStop nulls them after unregistering, so each start
    // registers fresh ones.
    if(this.audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if(this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
      }
    }

    if(this.setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if(this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
      }
    }

    if(this.playlistManagerReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97598.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.galravik.unitedkingdomradio.Radio97598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.galravik.unitedkingdomradio.Radio97598.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.galravik.unitedkingdomradio.Radio97598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.galravik.unitedkingdomradio.Radio97598.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if(this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
      }
    }

    // Brings the title, time and buttons in line with a service already bound from an earlier
    // start.
    this.updateNowPlayingUi();
  }

  /**
   * Saves the playlist, stops the background work, releases the binding and receivers, and clears
   * cached views and the spinner.
   */
  @Override
  public void onStop() {
    super.onStop();
    // An expandable playlist is saved unless the manager is already saving or expanding.
    if(this.playlistExpandable && !Radio97598_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    if(this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // Either flag means a bind was requested, so both are checked before unbinding.
    if(this.serviceBound || this.serviceBinding) {
      this.unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }

    if(this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if(this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if(this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // updateNowPlayingUi in onStart posts the progress ticks again while playing.
    if(this.currentTimeView != null) {
      this.currentTimeView.removeCallbacks(this.progressRunnable);
    }

    // Dropping cached views makes the next lookups find fresh ones, and lets updateNowPlayingUi
    // set the title again.
    this.trackTitleView = null;
    this.seekBar = null;
    // The menu may be rebuilt before the next start, so any pending spinner request is dropped.
    this.hideRefreshProgress();
  }

  /**
   * Applies the toolbar palette: the background tints the control bar unless it is -1, and the
   * text color goes to the controls, with -1 meaning the theme default.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if(backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
      if(controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyToolbarColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * LOADED and EXPANDED adopt the manager's playlist, with the stored repeat mode and the
     * current shuffle mode. updateService is false when the service is unbound, or holds a
     * different non-null playlist that must not be replaced. LOADED also saves; NOT_LOADED starts
     * expansion instead.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean updateService = true;
      if("com.galravik.unitedkingdomradio.Radio97598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if(Radio97598.this.audioService == null
          || Radio97598.this.audioService.getPlaylist() != null && !Radio97598.this.audioService.getPlaylist().isSamePlaylist(Radio97598.this.playlist)) {
          updateService = false;
        }

        Playlist.RepeatMode repeatMode = Radio97598.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Radio97598.this.getPlaylistMode();
        Playlist loadedPlaylist = Radio97598_PlaylistManager.getCurrentPlaylist();
        if(loadedPlaylist != null) {
          Radio97598.this.playlist = loadedPlaylist;
          Radio97598.this.playlist.repeatMode = repeatMode;
          Radio97598.this.playlist.shuffleMode = shuffleMode;
          // Syncing with the service comes before refreshing the view, so auto-play sees the
          // service already holding the new playlist.
          Radio97598.this.syncServicePlaylist(Radio97598.this.playlist);
          Radio97598.this.refreshPlaylistView();
          // A freshly loaded playlist is saved back at once through the manager.
          Radio97598.this.savePlaylist();
          if(updateService) {
            Radio97598.this.audioService.setPlaylist(Radio97598.this.playlist);
            Radio97598.this.audioService.playerType = 3;
          }

          Radio97598.this.updateNowPlayingUi();
          if(Radio97598.this.audioService != null && Radio97598.this.isPlaybackActive() && Radio97598.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio97598.this.blinkTimer != null) {
            Radio97598.this.blinkTimer.stop();
          }
        }
        return;
      }

      if("com.galravik.unitedkingdomradio.Radio97598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so one is built from resources instead.
        Radio97598.this.expandPlaylist();
        return;
      }

      if("com.galravik.unitedkingdomradio.Radio97598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if(Radio97598.this.audioService == null
          || Radio97598.this.audioService.getPlaylist() != null && !Radio97598.this.audioService.getPlaylist().isSamePlaylist(Radio97598.this.playlist)) {
          updateService = false;
        }

        Playlist.RepeatMode repeatMode = Radio97598.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Radio97598.this.getPlaylistMode();
        Playlist expandedPlaylist = Radio97598_PlaylistManager.getCurrentPlaylist();
        if(expandedPlaylist != null) {
          Radio97598.this.playlist = expandedPlaylist;
          Radio97598.this.playlist.repeatMode = repeatMode;
          Radio97598.this.playlist.shuffleMode = shuffleMode;
          Radio97598.this.syncServicePlaylist(Radio97598.this.playlist);
          Radio97598.this.refreshPlaylistView();
          if(updateService) {
            Radio97598.this.audioService.setPlaylist(Radio97598.this.playlist);
            Radio97598.this.audioService.playerType = 3;
          }
        }

        // The spinner is hidden even when no playlist came back.
        Radio97598.this.hideRefreshProgress();
        return;
      }

      // Of the remaining actions only ERROR does anything: with status ERROR_EXPANDING it hides
      // the spinner, so a failed refresh does not spin on.
      if(!"com.galravik.unitedkingdomradio.Radio97598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.galravik.unitedkingdomradio.Radio97598.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
        if(status != null) {
          switch(PlaylistStatus.valueOf(status)) {
          case ERROR_EXPANDING:
            Radio97598.this.hideRefreshProgress();
            break;
          default:
            break;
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

  /**
   * Reacts to playback broadcasts from AudioService and updates the title, time, buttons and list
   * rows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about another station's playlist are ignored.
      if(!Radio97598.this.isPlaybackActive()) {
        return;
      }

      if("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
        intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
        switch(AudioService.PlaybackState.valueOf(state)) {
        // Preparing shows the new title and the pause button, starts the time blinking and resets
        // progress to 0:00.
        case Preparing:
          if(Radio97598.this.audioService != null) {
            Radio97598.this.setTrackTitle(Radio97598.this.audioService.getNowPlayingText());
          }

          Radio97598.this.updatePlayPauseButtons(true);
          if(Radio97598.this.blinkTimer != null && Radio97598.this.currentTimeView != null) {
            Radio97598.this.blinkTimer.start();
            Radio97598.this.currentTimeView.setVisibility(View.VISIBLE);
          }

          if(Radio97598.this.seekBar != null) {
            Radio97598.this.seekBar.setProgress(0);
          }

          Radio97598.this.setTimeText("0:00");
          break;
        // Stopped resets progress, shows the play button and blinks the time. The title is blanked
        // unless it already shows the "no track" text.
        case Stopped:
          if(Radio97598.this.seekBar == null) {
            Radio97598.this.seekBar = (SeekBar)Radio97598.this.findViewById(R.id.seekbar);
          }

          if(Radio97598.this.seekBar != null) {
            Radio97598.this.seekBar.setProgress(0);
          }

          Radio97598.this.setTimeText("0:00");
          Radio97598.this.updatePlayPauseButtons(false);
          if(Radio97598.this.blinkTimer != null && Radio97598.this.currentTimeView != null) {
            Radio97598.this.blinkTimer.start();
            Radio97598.this.currentTimeView.setVisibility(View.VISIBLE);
          }

          if(Radio97598.this.statusText != null && !Radio97598.this.statusText.equals(Radio97598.this.getString(R.string.no_track))) {
            Radio97598.this.setTrackTitle("");
          }
          break;
        // Playing does a full refresh, which also restarts the progress ticker.
        case Playing:
          Radio97598.this.updateNowPlayingUi();
          Radio97598.this.updatePlayPauseButtons(true);
          if(Radio97598.this.blinkTimer != null && Radio97598.this.currentTimeView != null) {
            Radio97598.this.blinkTimer.start();
            Radio97598.this.currentTimeView.setVisibility(View.VISIBLE);
          }
          break;
        // Paused shows the play button and stops the blinking, so the time stays steady.
        case Paused:
          Radio97598.this.updatePlayPauseButtons(false);
          if(Radio97598.this.blinkTimer != null) {
            Radio97598.this.blinkTimer.stop();
          }
          break;
        default:
          break;
        }

        // The list is redrawn after any state change so rows can reflect the new state.
        RecyclerView.Adapter adapter = Radio97598.this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      // Position updates move the seek bar when present and always update the time text.
      if("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
        if(Radio97598.this.seekBar != null) {
          int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
          Radio97598.this.seekBar.setProgress(position);
          Radio97598.this.setTimeText(TimeFormatter.format(position));
          return;
        }

        int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
        Radio97598.this.setTimeText(TimeFormatter.format(position));
        return;
      }

      // An empty now-playing text becomes "no track". A real text that arrives while the service
      // is stopped is blanked, unless the title already shows "no track".
      if("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
        if(nowPlaying != null && nowPlaying.length() != 0) {
          if(Radio97598.this.audioService != null && Radio97598.this.audioService.getState() == AudioService.PlaybackState.Stopped
            && Radio97598.this.statusText != null
            && !Radio97598.this.statusText.equals(Radio97598.this.getString(R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = Radio97598.this.getString(R.string.no_track);
        }

        Radio97598.this.setTrackTitle(nowPlaying);
        return;
      }

      // Of the remaining actions only ERROR does anything: its message replaces the title.
      if(!"com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)
        && "com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
        if(errorMessage != null) {
          Radio97598.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Background pass that reconciles cache records with files on disk and with playback. It checks
   * isCancelled before each track and reports whether any record changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio97598 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = this.activity.playlist;
      boolean changed = false;
      // Work is done only with a playlist and a bound cache service; otherwise the result is
      // false.
      if(currentPlaylist != null && this.activity.audioCacheService != null) {
        boolean keepCache = NetworkState.isCachingAllowed();
        boolean autoDownload = NetworkState.isDownloadAllowed();
        // With a service bound, play states are synced too; without one, only the file checks
        // below run.
        if(this.activity.audioService != null) {
          boolean playlistActive = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // Tracks are compared with the service's current item only when the service holds this
          // playlist; otherwise the empty item matches none.
          AudioItem currentItem = playlistActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          for(int i = 0; i < count && !this.isCancelled(); i++) {
            AudioItem trackItem = this.activity.playlist.getItem(i);
            if(trackItem != null) {
              String url = trackItem.uri;
              boolean isCurrent = trackItem.isSameTrack(currentItem);
              if(this.activity.audioCacheService.isItemAvailable(url)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                // A completed record stays completed only if caching is allowed and its file
                // exists; otherwise the flag is cleared.
                if(cacheItem.completed) {
                  if(!(keepCache && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                    this.activity.audioCacheService.setItemCompleted(url, false);
                    changed = true;
                  }
                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A DOWNLOADED record becomes completed when its file is kept and present;
                  // otherwise it goes back to NONE.
                  if(keepCache && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                    this.activity.audioCacheService.setItemCompleted(url, true);
                  } else {
                    this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                // The state read here comes from the record fetched before the updates above.
                CacheItem.CacheState state = cacheItem.state;
                // Queued downloadable, non-live tracks are requested when auto-download is
                // allowed. A PLAYING or STREAMING mark on any track other than the one playing
                // becomes STOPPED.
                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if(trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    this.activity.audioCacheService.requestDownload(trackItem.uri);
                  }
                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent)) {
                  this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current track gets STREAMING, PLAYING or PAUSED from the service; a stopped
              // current track is left as it is.
              if(playlistActive && isCurrent) {
                CacheItem.CacheState newState;
                if(this.activity.audioService.isPlaying()) {
                  if(this.activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if(!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }

                this.activity.audioCacheService.setItemState(url, newState);
                changed = true;
              }
            }
          }
        } else {
          // No service: only the completed and DOWNLOADED checks run, with the same rules as
          // above.
          int count = this.activity.playlist.size();
          changed = false;
          for(int i = 0; i < count && !this.isCancelled(); i++) {
            AudioItem trackItem = this.activity.playlist.getItem(i);
            if(trackItem != null) {
              String url = trackItem.uri;
              if(this.activity.audioCacheService.isItemAvailable(url)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                if(cacheItem.completed) {
                  if(keepCache && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  this.activity.audioCacheService.setItemCompleted(url, false);
                } else {
                  if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if(keepCache && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                    this.activity.audioCacheService.setItemCompleted(url, true);
                  } else {
                    this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if(this.activity.playlist != null) {
        AudioCacheService cacheService = this.activity.audioCacheService;
      }

      // Boxed as a Boolean for onPostExecute.
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // The list is redrawn only for an uncancelled run that changed something, while the list
      // view still exists.
      if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
