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
 * Implements an audio player that displays a list of audio tracks in a RecyclerView.
 *
 * The user can press a button to start a service that will play the audio tracks.
 */
public class Radio97549 extends AndromoActivity
		implements View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	private final static int DIALOG_TRACKINFO = 2;
	private final static int DIALOG_GETTING_TRACKINFO = 3;

	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	/**
	 * Names of the parent classes for this class.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Identifier passed to AppInfo.getName() when sharing without a current track.
	 */
	int accentColor = -1;

    /**
     * Request code for the pending permission request.
     */
    private int permissionRequestCode = -1;

    /**
     * Item ID stored temporarily to share between callbacks for the permission request.
     */
    private int permissionItemId = -1;

	/**
	 * Player type read from the podcast preferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;

    /**
     * Used by showToast() method.
     */
    private Toast toast = null;

    /**
     * Theme color for the player controls.
     */
    private int themeColor = 0xdfffffff;

	/**
	 * Background color of the music controls.
	 */
	private int toolbarColor;

    /**
     * Tint color derived from the toolbar theme.
     */
    private int toolbarTintColor = 0xdfffffff;

    /**
     * AudioService player.
     */
    private AudioService audioService;

	/**
	 * Receiver for broadcasts from AudioService.
	 */
	private AudioServiceReceiver audioReceiver;

    /**
     * Receiver for broadcasts from SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Flag that indicates if the activity is bound to AudioService.
	 */
	private boolean serviceBound = false;

	/**
	 * Flag that indicates if a bind request is pending.
	 */
	private boolean bindRequested = false;

	/**
	 * Audio cache service.
	 */
	private AudioCacheService cacheService;

	/**
	 * Flag that indicates if the activity is bound to AudioCacheService.
	 */
	private boolean cacheBound;

	private CacheHandle pendingCacheTask;

    /**
     * Receiver for broadcasts from Radio97549_PlaylistManager.
     */
    private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Local broadcast manager used for all receivers of this activity.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Task that keeps the cache states in sync with the playlist.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The current playlist.
	 */
	private Playlist playlist;

	/**
	 * Status text shown in the #track_title TextView.
	 */
	private String statusText;

    /**
	 * Shows the playlist (R.id.recycler).
	 */
	protected RecyclerView recyclerView;

    /**
     * Layout Manager for the playlist.
     */
    protected LinearLayoutManager layoutManager;

	/**
	 * These flags gate both the context menu entries and the matching handlers in
	 * onContextItemSelected().
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareItemEnabled = true;
	private boolean shareMenuVisible = true;

    /**
     * The "Blinker" that blinks the #time_current TextView (R.id.time_current).
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time view's visibility. Callers that stop the blinker set the view
        // visible again themselves.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	/**
	 * Task for retrieving the track info.
	 */
	TrackInfoTask infoTask;

	/**
	 * Stream value last retrieved as bad HTML.
	 */
	volatile String lastBadHtml;

	/**
	 * The convenience accessor for the #seekbar (R.id.seekbar).
	 */
	private SeekBar seekBar;

	/**
	 * The convenience accessor for the #time_current (R.id.time_current).
	 */
	private TextView currentTimeView;

	/**
	 * @see #currentTimeView
	 */
	private boolean blinkVisible = false;

	/**
	 * The convenience accessor for the #track_title (R.id.track_title).
	 */
	private TextView trackTitleView;

	/**
     * The convenience accessor for the #play (R.id.play).
     */
    private ImageButton playButton;

    /**
     * The convenience accessor for the #pause (R.id.pause).
     */
    private ImageButton pauseButton;

    /**
     * The convenience accessor for the #stop (R.id.stop).
     */
    private ImageButton stopButton;

    /**
     * Handler used to post UI updates.
     */
    private final Handler handler = new Handler();

	/**
	 * These fields hold the track info dialog contents across configuration changes through the
	 * saved instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	private View trackInfoView;
	private boolean retainedInstance;
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private boolean autoPlayPending;
	AudioItem pendingTrackInfoItem;

	/**
	 * Display rotation at creation time.
	 */
	private int rotation = -1;

	/**
	 * Track to auto-play.
	 */
	private int autoPlayTrackIndex = -1;

	/**
     * Receives the status broadcasts of Radio97549_PlaylistManager.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

			boolean replacePlaylist;
			Playlist.RepeatMode repeatMode = resolveRepeatMode();
			Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

			Playlist tmpPlaylist;

            final String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.Radio97549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the playlist to the service only if it has none or already uses this one.
				replacePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// replacePlaylist is computed before the field is replaced, so isSameAs() compares
				// the service's playlist with the previous UI playlist, not the one just loaded.
				// Moving this after the assignment would change which service playlists get
				// replaced.
				tmpPlaylist = Radio97549_PlaylistManager.getLoadedPlaylist();

				if (tmpPlaylist != null) {

					// Use the loaded playlist. This time the repeat mode is set explicitly.
					playlist = tmpPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service's current track is carried over into the new playlist before the
					// list is shown and saved.
					syncServicePlaylist(playlist);

                    // Populate the list view.
                    refreshPlaylistView();

                    // Make sure the file is in-sync with the list.
                    savePlaylistFile();

					if (replacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// A paused state restored from the service shows the blinking time at once,
					// without waiting for a STATE_CHANGED broadcast.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						// Set paused blink state.
						if (blinker != null) {
							blinker.start();
						}
					}
                }

            } else if ("com.galravik.unitedkingdomradio.Radio97549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Call the playlist manager service to create the playlist.
				expandPlaylist();

            } else if ("com.galravik.unitedkingdomradio.Radio97549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Hand the playlist to the service only if it has none or already uses this one.
				replacePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				tmpPlaylist = Radio97549_PlaylistManager.getLoadedPlaylist();

				if (tmpPlaylist != null) {

					// Use the expanded playlist. This time the repeat mode is set explicitly.
					playlist = tmpPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Populate the list view.
					refreshPlaylistView();

					if (replacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();

            } else if ("com.galravik.unitedkingdomradio.Radio97549.PlaylistManager.broadcast.ERROR".equals(action)) {

				final String result = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
				if (result != null) {
					// The STATUS extra must be a PlaylistStatus name, or valueOf() throws. Only
					// ERROR_EXPANDING has an effect.
					final PlaylistStatus status = PlaylistStatus.valueOf(result);
					switch (status) {
						case ERROR_EXPANDING:
							// Stop the refresh animation.
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
            }
        }
    }

    /**
     * Receiver for broadcasts from AudioCacheService.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the broadcasts of AudioService.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// Ignore broadcasts while another playlist is playing.
			if (!isPlayingPlaylist()) {
				// Every broadcast, including errors and position updates, is dropped unless the
				// service is playing this activity's playlist.
				return;
			}

			if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {

				// Get the new state.
				final String state = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
				intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name. A missing or unknown value makes
				// valueOf() throw.
				final AudioService.PlaybackState playbackStateEnum = AudioService.PlaybackState.valueOf(state);
				switch (playbackStateEnum) {

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							// The blinker may have left the time hidden, so it is made visible
							// again after stopping.
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					case Stopped:
						// Get the seek bar.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						// Set the time text.
						setTimeText("0:00");

						// Update the play and pause buttons.
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// When stopped, any title other than the no-track text is cleared so an
						// old track name is not shown.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				}

                // Update the list.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {

					final int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));

				} else {

					final int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}

				return;
            }
            if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				CharSequence titleChars = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");

				// Handle empty strings.
				if (titleChars == null || titleChars.length() == 0) {
					titleChars = getString(R.string.no_track);

				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// Avoid showing obsolete title.
					titleChars = "";
				}

				// The cast holds because every value assigned to titleChars above is a String.
				// Assigning another CharSequence type would throw ClassCastException.
				setTrackTitle((String)titleChars);

				return;
            }
            if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {

				final String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
            }
        }
    }

    /**
     * Receives the broadcasts of SetRingtoneService.
     */
    @SuppressWarnings("WeakerAccess")
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // Nothing to do.

            } else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {

                // Nothing to do.

            }
        }
    }

	/**
	 * Sets the new shuffle mode and stores it in the preferences.
	 *
	 * @param newMode 			the new shuffle mode.
	 * @param message 			optional toast message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {

		// Update the current playlist.
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}

		// Update the current Playlist in AudioService.
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = newMode;
		}

		// Get app prefs and update the shuffle mode.
		final SharedPreferences preferences = getAppPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {

				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit() writes synchronously on the calling thread, so the mode is stored
				// before the toast is shown.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the new repeat mode and stores it in the preferences.
	 *
	 * @param newMode 			the new repeat mode.
	 * @param message 			optional toast message.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {

		// Set the new repeat mode in AudioService.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		// Update the current playlist.
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		// Get app prefs and update the repeat mode.
		final SharedPreferences preferences = getAppPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {

				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * Shows a permission request dialog.
     *
     * @param message its text.
     * @param handlerOk the button click handler.
     * @param handlerCancel the cancel handler.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handlerOk, DialogInterface.OnCancelListener handlerCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handlerOk)
                .setNegativeButton(android.R.string.cancel, handlerOk)
                .setOnCancelListener(handlerCancel)
                .create()
                .show();
    }

	/**
	 * Asks the playlist manager service to expand the playlist.
     *
     * This must be called in the UI thread.
	 */
	private void expandPlaylist() {

		// Create an intent for expanding the playlist.
		final Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97549.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97549_PlaylistManager.class);

		// The template playlist is set on the manager before startService(), so it is in place
		// when the EXPAND intent is delivered.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio97549/radio_playlist_468639_504518_97549";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = resolvePlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// Pass the template playlist to the manager.
		Radio97549_PlaylistManager.setLoadedPlaylist(expander.build());

		// Set the resources the playlist is built from.
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97549_track_files);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97549_track_titles);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97549_track_descriptions);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97549_track_types);

		// Set the expanded list file name.
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97549_playlist.json");
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Stopped again on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
		startRefreshAnimation();
	}

 	/**
     * Shows the current playlist in the list and starts any pending auto-play.
     */
    private void refreshPlaylistView() {

		// If the recycler view doesn't exist, do nothing.
        if (recyclerView == null) {
			return;
		}

        // The adapter is created once. Later calls only swap its playlist, which keeps the
        // RecyclerView's adapter instance stable.
        if (recyclerView.getAdapter() == null) {

            // Create an adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97549));

        } else {

            // Update the adapter.
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

		// Restored after the adapter has its items, so the saved position refers to the new list.
		restoreListScroll();

		if (playlist != null && audioService != null) {
			// An explicit track index takes precedence over the plain auto-play flag. Playback
			// starts only when the service is stopped, or paused on another playlist. Both
			// requests are consumed even when nothing is played.
			if (autoPlayTrackIndex >= 0) {
				final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
    }

    /**
     * Saves the position of the first visible item in the list.
     */
    private void saveListState() {

        if (layoutManager != null) {

            // NO_POSITION means no item is completely visible, for example with an empty list, so position
            // 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // These are the activity's own preferences, which are separate from the getAppPrefs()
            // file where the shuffle and repeat modes are kept.
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
	 * Restores the position of the first visible item in the list.
	 */
	private void restoreListScroll() {

		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Starts an animation showing that something is being refreshed.
	 *
	 * If the menu item isn't there yet, the animation is started once it is.
	 */
	private void startRefreshAnimation() {
		// If the menu has not been created yet, the flag stays true and onCreateOptionsMenu()
		// starts the animation once the refresh item exists.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Stops an animation showing that something is being refreshed.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Cleared even without a menu item, so a stop that arrives before the menu exists cancels
		// a deferred start.
		refreshAnimating = false;
	}

	/**
	 * Obtains and returns the application's shared preferences.
	 *
	 * @return Return the application's shared preferences.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Determines and returns the shuffle mode that should be used.
	 *
	 * @return the mode as an enum value defined in Playlist.
	 */
	private Playlist.ShuffleMode resolvePlaylistMode() {

		final SharedPreferences preferences = getAppPrefs();
		final String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode newMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

		if (newMode == null) {
			if (playlist != null) {
				newMode = playlist.shuffleMode;
			} else if (audioService != null) {
				newMode = audioService.getShuffleMode();
			} else {
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return newMode;
	}

	/**
	 * Determines and returns the repeat mode stored in the preferences.
	 *
	 * @return the mode as an enum value defined in Playlist.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		final SharedPreferences preferences = getAppPrefs();
		final String storedMode = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
		return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies a color to the player controls.
	 *
	 * @param toolbarColor 		Color to use, or -1 to take it from the toolbar theme.
	 */
	private void applyToolbarColor(int toolbarColor) {

		// -1 is the sentinel for "use the theme". Because opaque white (0xFFFFFFFF) also equals
		// -1, passing opaque white selects the theme color instead.
		if (toolbarColor == -1) {

			// Get the toolbar_theme resource.
			final int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// Without a toolbar_theme attribute, themeColor keeps its previous value, initially
			// 0xdfffffff.
			if (toolbarThemeResId != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}

		} else {
			// Use the custom color.
			this.themeColor = toolbarColor;
		}

		// The tint defaults to the control color. It is derived from the toolbar theme only when
		// that theme attribute exists.
		this.toolbarTintColor = this.themeColor;
		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			this.toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.themeColor);
		}

		final ImageView playIconView = (ImageView)findViewById(R.id.play);
		if (playIconView != null) {
			playIconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseIconView = (ImageView)findViewById(R.id.pause);
		if (pauseIconView != null) {
			pauseIconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// These locals shadow the fields of the same name, which are left unchanged here.
		final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(themeColor);
		}

		final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(themeColor);
		}

		final ImageView stopIconView = (ImageView)findViewById(R.id.stop);
		if (stopIconView != null) {
			stopIconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Asks the user to allow the app to change the system settings.
	 */
	private void requestWriteSettingsFor(int type, int itemId) {
		// The type and item are kept across the trip to the system settings screen.
		// onActivityResult() reads them back for request code 50.
		permissionRequestCode = type;
		permissionItemId = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Open the WRITE_SETTINGS screen.
								Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
								// Request code 50 must match the check in onActivityResult().
								startActivityForResult(writeSettingsIntent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionItemId = -1;
								break;

							default:
								permissionRequestCode = -1;
								permissionItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemId = -1;
					}
				});
	}

	/**
     * Sets the sound once the external storage may be written, asking for the permission first.
     */
    private void requestStorageForRingtone(int type, int itemId) {

		// The pending type and item are used by the dialog's permission request and by
		// onRequestPermissionsResult().
		permissionRequestCode = type;
		permissionItemId = itemId;

		// Check if android.permission.WRITE_EXTERNAL_STORAGE is available.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// WRITE_EXTERNAL_STORAGE is not currently available, so ask for permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show a dialog with a request for permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								switch (which) {

									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from the field when the button
										// is clicked, so it must still hold the type stored above.
										ActivityCompat.requestPermissions(
												Radio97549.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										permissionItemId = -1;
										break;

									default:
										permissionRequestCode = -1;
										permissionItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionItemId = -1;
							}
						});

			} else {

				// The type (1 to 3) is used as the request code and mapped back to a sound type in
				// onRequestPermissionsResult().
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {

			// android.permission.WRITE_EXTERNAL_STORAGE is already available, so set the sound.
			switch (type) {
				// Menu group numbers map to RingtoneManager types: 1 is TYPE_RINGTONE (1), 2 is
				// TYPE_NOTIFICATION (2), and group 3 becomes TYPE_ALARM (4). setAsRingtone() must
				// only receive the RingtoneManager value.
				case 1:
					setAsRingtone(itemId, 1);
					break;
				case 2:
					setAsRingtone(itemId, 2);
					break;
				case 3:
					setAsRingtone(itemId, 4);
					break;
				default:
					break;
			}

			// Cleared here only on the already-granted path. The other paths clear it in the
			// dialog handlers or in the result callback.
			permissionRequestCode = -1;
			permissionItemId = -1;
		}
	}

	/**
	 * Handler for the player control buttons.
	 */
	public void onClick(View v) {

		if (v == null) {
			return;
		}

		final int id = v.getId();
		if (id == R.id.play) {
			// Play always hands the UI playlist to the service, replacing whatever playlist it
			// held.
			if (audioService != null) {

				// Update the current playlist in audioService, so it matches the list on the UI.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent playSvcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				// Get the index of the last played item.
				final int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				// This may be -1 when the playlist has no current item.
				playSvcIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", currentIndex);
				playSvcIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);

				startService(playSvcIntent);

				Radio97549.getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {

			if (audioService != null) {
				final Intent pauseSvcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

				startService(pauseSvcIntent);
			}

		} else if (id == R.id.stop) {

			if (audioService != null) {
				final Intent stopSvcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(stopSvcIntent);
			}

		} else if (id == R.id.prev) {

			// When another playlist is playing, previous and next only move this list's current
			// index. Otherwise they go to the service. In that branch audioService is non-null,
			// because isPlayingPlaylist() requires it.
			if (!isPlayingPlaylist()) {

				if (playlist != null) {

					playlist.previous();

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else {

				final Intent prevSvcIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

				startService(prevSvcIntent);
			}

		} else if (id == R.id.next) {

			if (!isPlayingPlaylist()) {

				if (playlist != null) {

					// Move to the next list item.
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else {

				final Intent nextSvcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

				startService(nextSvcIntent);
			}

		} else if (id == R.id.indicator_shuffle) {

			if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {

			final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode) {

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

	/**
	 * Plays the specified item in the playlist.
	 *
	 * @param position index of the item to play.
	 */
	private void playTrackAt(int position) {

		if (playlist != null) {
			// The index is updated even if the adapter cannot supply the item below.
			playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Adapter positions are assumed to match playlist indexes.
		final AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item != null && audioService != null) {

			// Update the current playlist in audioService, so it matches the list on the UI.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			final Intent playSvcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			// Set the index of the selected item.
			playSvcIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);

			startService(playSvcIntent);

			// updatePlaybackUi() only writes the now-playing title while trackTitleView is null,
			// so clearing the view here makes the next UI update refresh the title for the new
			// track. setTrackTitle() looks the view up again.
			trackTitleView = null;

			// Binding with the play intent means onServiceConnected() refreshes the UI, so the
			// update below is skipped.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playSvcIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Shows the specified string in a toast, using an existing Toast object if possible.
	 *
	 * @param message the string to show.
	 */
	private void showToast(String message) {

		if (message == null || message.length() == 0) {
			return;
		}

		// Use the Toast object if possible.
		if (this.toast == null) {
			// A single Toast is reused, so quick successive messages replace each other instead of
			// queueing.
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null) {
			this.toast.setText(message);
			this.toast.show();
		}
	}

	/**
	 * Stores the status text and shows it in the track title view.
	 */
	private void setTrackTitle(String title) {

		statusText = title;

		// If necessary, initialize the text view.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		// If the text view exists, put the title string in it.
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Returns the label for a sound type.
	 *
	 * @param type the sound type.
	 * @return the label of the sound type.
	 */
	private String getRingtoneTypeLabel(int type) {
		// Only RingtoneManager types 1, 2 and 4 are accepted. Any other value, including the menu
		// group 3, throws IllegalArgumentException, so callers must map groups to types first.
		final String typeLabel;

		switch (type) {
			case 1:
				typeLabel = getString(R.string.ringtone);
				break;
			case 2:
				typeLabel = getString(R.string.notification_sound);
				break;
			case 4:
				typeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeLabel;
	}

    /**
	 * Sets the specified audio item as a ringtone, notification or alarm sound.
	 *
	 * @param position		the position of the item in the list.
	 * @param type			the type of the sound, based on RingtoneManager.TYPE_* constants.
	 */
	private void setAsRingtone(int position, int type) {

		// If external storage is not available, display a message and bail out.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// If there is no playlist, bail out.
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Get the selected item.
		final AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

		if (selectedItem != null) {

			// A live stream can't be used.
			if (selectedItem.type.isLiveStream()) {
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
						Toast.LENGTH_LONG).show();
				return;
			}

			// Ringtones are refused on devices without telephony. Notification and alarm sounds
			// are still allowed there.
			if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}

			// Create an intent.
			final Intent intent = new Intent(this, SetRingtoneService.class);

			// Add the parameters to the intent.
			intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", selectedItem);
			intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);

			// Start the service.
			startService(intent);

		} else {
			// Selected item is null, so inform the user.
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Checks whether the cached file of the given name exists.
	 */
	private boolean isCacheFilePresent(String fileName) {
		// The checks run in order so that no file path is requested for a missing service or an
		// empty name.
		return cacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Hands the given playlist to AudioService, keeping the service's current track where possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {

			final Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {

				Playlist.checkState();

				// Callers assign the field before calling, so here `playlist` and `newPlaylist`
				// are the same object. The current-index fix-up below only runs when the service
				// holds a playlist that is not equal to it.
				if (!audioPlaylist.equals(playlist)) {

					// Only a playlist with the same content is taken over.
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						// A service playlist with different content is left alone. Returning here
						// also skips setPlaylist(), so the service keeps playing its own list.
						return;
					}

					// First try to get the audio item from the current index, if it hasn't changed.
					int index = audioPlaylist.getCurrentIndex();
					// The stored index is only trusted if it still points at the item the service
					// is playing. Otherwise the item is searched first by identity and then by
					// URI. Index -1 means none was found.
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						// Otherwise locate the current item, by item or by its URI.
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index that is not valid in the new playlist leaves its current index
					// unchanged rather than failing.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Store the state in the new playlist.
				newPlaylist.playbackState = audioService.getState();
			}

			// Also reached when the service had no playlist at all. In that case the new playlist
			// is handed over without any index or state being copied.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Task that corrects the cache states of the playlist items.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Works on a background thread through `activity` and returns a Boolean that is true when
		 * any cache entry was changed. With a bound player it also reconciles the playing states.
		 */
		Radio97549 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			final Playlist currentPlaylist = activity.playlist;
			boolean update = false;

			if (currentPlaylist != null && activity.cacheService != null) {

				final boolean canUseCache = NetworkState.isCachingAllowed();
				final boolean permitCaching = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {

					final boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {

						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String uri = item.uri;
						// When the service plays another playlist, every item is compared with
						// AudioItem.empty(), so no item counts as current.
						final boolean isCurrent = item.isSameTrack(currentItem);

						if (activity.cacheService.isItemAvailable(uri)) {

							final CacheItem citem = activity.cacheService.getItem(uri);
							if (citem.completed) {
								// Drop the cached flag if the file is missing.
								if (!(canUseCache && activity.isCacheFilePresent(citem.fileName))) {
									// A cached flag is kept only while the cache can be used and
									// the file still exists.
									activity.cacheService.setItemCompleted(uri, false);
									update = true;
								}
							} else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished download gets its cached flag only if the file
								// exists. Otherwise it is reset to NONE, and the list is updated
								// either way.
								if (canUseCache && activity.isCacheFilePresent(citem.fileName)) {
									activity.cacheService.setItemCompleted(uri, true);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								update = true;
							}

							final CacheItem.CacheState state = citem.state;

							// Queued items are handed to the downloader only while caching is
							// permitted, and never for live streams. A PLAYING or STREAMING state
							// on any item other than the service's current one is reset to
							// STOPPED.
							if (permitCaching && state == CacheItem.CacheState.QUEUED) {
								// Queue the download of a waiting item.
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.requestDownload(item.uri);
								}

							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylist || !isCurrent)) {
								// Only the current item may be playing.
								activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								update = true;
							}
						}

						// The current item mirrors the player: STREAMING or PLAYING while playing,
						// PAUSED while paused. A stopped player leaves its state as it is.
						if (isPlaylist && isCurrent) {
							// Match the state of the current item with the player.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
								}
								update = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								update = true;
							}
						}
					}

				} else {

					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {

						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String uri = item.uri;

						if (activity.cacheService.isItemAvailable(uri)) {

							final CacheItem citem = activity.cacheService.getItem(uri);
							if (citem.completed) {
								if (canUseCache && activity.isCacheFilePresent(citem.fileName)) {
									// Entries that need no change skip the update flag, so the
									// list is not redrawn for nothing.
									continue;
								}
								activity.cacheService.setItemCompleted(uri, false);
							} else {
								if (citem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (canUseCache && activity.isCacheFilePresent(citem.fileName)) {
									activity.cacheService.setItemCompleted(uri, true);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
							}
							update = true;
						}
					}
				}
			}

			return update;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {

			// doInBackground() always returns a Boolean, so this cast holds. A task cancelled in
			// onStop() does not touch the list.
			Boolean update = (Boolean) result;

			// Update the list if an item was updated.
			if (!isCancelled() && update && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows either the play or the pause button.
	 *
	 * @param playing whether the player is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		// Only our own playlist counts as playing.
		playing = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// Exactly one of play or pause is visible at a time. Playing only counts when it is
			// this activity's playlist.
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Updates the title, time and buttons from the state of AudioService.
	 */
	private void updatePlaybackUi() {

		if (audioService != null && isPlayingPlaylist()) {

			if (audioService.hasCurrentTrack()) {

				// This branch runs only after trackTitleView has been cleared (see playTrackAt()
				// and onStop()), so a title set by a broadcast is not overwritten on every UI
				// refresh.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int seekPosition = audioService.getPosition();
				// A position of -1 is shown as "0:00".
				final String position = seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00";
				setTimeText(position);
				if (audioService.isPlaying() && currentTimeView != null) {
					// Starts the one-second progress loop. progressUpdater reposts itself only
					// while the service is playing.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}

			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());

		}
	}

	/**
	 * Shows the specified string as the current time.
	 */
	private void setTimeText(String time) {

		// If necessary, initialize the text view.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		// If the time text view exists, put the time string in it.
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
     * Returns the analytics event name of this activity.
     *
     * @return the analytics event name of this activity.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

	/**
	 * Asks the playlist manager to save the playlist file.
	 */
	private void savePlaylistFile() {

		// Create an intent.
		final Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97549.PlaylistManager.action.SAVE", null, this, Radio97549_PlaylistManager.class);

		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97549_playlist.json");

		// Same handoff as expandPlaylist(): the playlist is set statically before the SAVE intent
		// is sent.
		Radio97549_PlaylistManager.setLoadedPlaylist(playlist);

		// Start the service.
		startService(intent);

	}

	/**
	 * Updates the progress bar and time with the current position, once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		public void run() {

			if (audioService != null) {

				if (seekBar != null) {

					final int seekPosition = audioService.getPosition();

					final String position = seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00";
					seekBar.setProgress(seekPosition);
					setTimeText(position);

					if (audioService.isPlaying()) {
						// The loop ends on its own once playback stops or the service reference is
						// gone.
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;

				} else {

					final int seekPosition = audioService.getPosition();

					final String position = seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00";
					setTimeText(position);

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
					return;
				}
			}
		}
	};

	/**
	 * Defines callbacks for service binding, passed to bindService().
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binderObject) {

			// The binder must be a ServiceBinder. The steps below check audioService for null
			// before using it.
			audioService = (AudioService) ((ServiceBinder) binderObject).serviceRef.get();
			serviceBound = true;

			// Set initial state for seek bar and time based on AudioService's.
			updatePlaybackUi();

			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {

				if (blinker != null) {
					blinker.start();
				}
			}

			// Ensure the service uses the current UI playlist.
			if (playlist != null && audioService != null) {
				final Playlist svcPlaylist = audioService.getPlaylist();
				// A service with no or an empty playlist gets the UI playlist, with its own
				// auto-play turned off.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

				} else {
					// Take over the service's playlist if it has the same content.
					final boolean comparable = playlist.isSamePlaylist(svcPlaylist);
					// The service's playlist object is adopted, so the UI and the service share
					// one instance and one current index.
					if (comparable) {
						playlist = svcPlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Update the list to be displayed.
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}

				// As in refreshPlaylistView(), a pending auto-play plays only if the service is
				// stopped, or is paused on another playlist. It is consumed here so it runs only
				// once.
				final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrackIndex >= 0) {

					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;

				} else if (autoPlayPending) {

					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrackAt(0);
					}
					autoPlayPending = false;
					return;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Defines callbacks for audio cache service binding.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binderObject) {

			cacheService = (AudioCacheService) ((ServiceBinder) binderObject).serviceRef.get();

			// The active cache is set before the old cache file is merged and deleted.
			cacheBound = true;

			// Ensure the active cache is initialized.
			cacheService.setActiveCache("audio_cache.dat");

			// Ensure the old cache has no references to it anymore.
			cacheService.mergeAndDeleteCache("Radio97549_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// A pending cache task is dropped with the connection.
			pendingCacheTask = null;
		}
	};

	/**
	 * Determines whether AudioService is currently using our playlist.
	 *
	 * @return whether AudioService is currently using our playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		Radio97549.getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group ids identify the action (6 track info, 1 ringtone, 2 notification, 3
				// alarm, 4 share), and the item id carries the list position.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with telephony.
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareItemEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		final int itemId = menuItem.getItemId();
		// An item id of -1 carries no list position, so the item is left to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		final int groupId = menuItem.getGroupId();

		// Track info.
		if (groupId == 6) {
			if (playlist != null) {
				final AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					pendingTrackInfoItem = item;
					showDialog(DIALOG_GETTING_TRACKINFO);
				}
			}
			return true;
		}

		switch (groupId) {

			case 1:
				// Each sound action first needs permission to write system settings and then
				// storage access. Without the first, the user is sent to the settings screen.
				if (ringtoneEnabled) {
					if (canWriteSystemSettings()) {
						requestStorageForRingtone(1, itemId);
					} else {
						requestWriteSettingsFor(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSystemSettings()) {
						requestStorageForRingtone(2, itemId);
					} else {
						requestWriteSettingsFor(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSystemSettings()) {
						requestStorageForRingtone(3, itemId);
					} else {
						requestWriteSettingsFor(3, itemId);
					}
				}
				break;

			case 4:
				if (shareItemEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							String message = describeNowPlaying(item);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, StationNames.getName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 11:
				// Download the item and play it when done.
				if (playlist != null) {
					final AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Two distinct request codes are used so the play PendingIntent and the
						// load PendingIntent are not matched with each other or with an earlier
						// one. With flags 0, a matching PendingIntent is returned as it was,
						// without the new extras.
						final int requestCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String title = item.title;
						final Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97549_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
						}
						// The load intent travels inside the play intent as a PendingIntent,
						// alongside the playlist id and the manager prefix.
						final Intent loadIntent = Radio97549_PlaylistManager.createLoadIntent(this, "Radio97549_playlist.json");
						playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (service != null) {
							if (cacheService != null) {
								// When bound, the service is called directly. Otherwise an intent
								// carrying the same URI and auto-play PendingIntent is sent.
								cacheService.downloadItem(item.uri, false, true, service);
							} else {
								final Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
							}
							Radio97549.getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download the item.
				if (playlist != null) {
					final AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService == null) {
							final Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.requestDownload(item.uri);
						}
					}
				}
				break;

			case 13:
				// Cancel the download.
				if (playlist != null && cacheService != null) {
					final AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrackAt(itemId);
				Radio97549.getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop act only on the current track of the playlist the service is
				// using.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// For the current track the player is reset before the item is removed
						// from the cache.
						audioService.resetPlayback();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete the cached file.
				if (playlist != null) {
					final AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						if (cacheService == null) {
							final Intent deleteIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteItem(item.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        // Initialize for lifetime of class.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio97549_activity_title);

		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {

			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id it has in radio_controls.
			// onToolbarSwatchReady() later looks up R.id.music_controls as a LinearLayout.
			viewStub.setInflatedId(View.NO_ID);

			final View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Set up the recycler view for the playlist.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Set up linear layout manager for use with the recycler view.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
			// Taken from AppInfo only while the field still holds -1, so it is set once per
			// instance.
			accentColor = StationNames.getDefaultId(this);
        }

		// This local is separate from the field and becomes true also when a track info fetch was
		// in progress. Both values gate the load below.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			// These keys must stay in step with onSaveInstanceState(), which writes the same
			// names, including "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();

		boolean fromNotification = false;

		// AutoPlayTrack defaults to -1, meaning no specific track. The auto-play flag below is set
		// only on a fresh launch that did not come from a notification.
		if (intent != null) {
			// Get the track to auto-play, if any.
			autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			// Check if the activity was launched from a notification.
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// If there was no saved instance state, auto-play.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// If the playlist file isn't available, create the playlist.
		if (!Radio97549_PlaylistManager.isLoadingOrExpanding(Radio97549.this)) {

			// An expandable playlist is loaded and expanded asynchronously by the playlist
			// manager. Any other playlist is built synchronously from the resource arrays below.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97549_track_types, R.array.Radio97549_track_files);
			if (playlistExpandable) {

				needRefreshAction = true;
				// The load uses a maximum age of 86400000 ms (24 × 60 × 60 × 1000, one day)
				// normally, and 0 while track info is being shown or fetched.
				requestPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);

			} else {

				// Build the playlist directly from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio97549/radio_playlist_468639_504518_97549";

				expander = expander.addTracks(
						Radio97549.this,
						R.array.Radio97549_track_files,
						R.array.Radio97549_track_titles,
						R.array.Radio97549_track_descriptions,
						R.array.Radio97549_track_types
				);

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = resolvePlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();

				this.playlist = expander.build();

				// Populate the track list.
				refreshPlaylistView();
			}

		} else {

			// With saved state, playlistExpandable and needRefreshAction come from the bundle
			// instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97549_track_types, R.array.Radio97549_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Show the progress while an expand operation is running.
			if (Radio97549_PlaylistManager.isExpanding(this)) {
				// Resumes the spinner if an expansion started before this instance is still
				// running.
				startRefreshAnimation();
			}
		}

		// Set the volume control adjustments to affect only the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 means the control colors are taken from the toolbar theme.
		applyToolbarColor(-1);
	}

    /**
     * Shows the track info dialog for the given item and stream info.
     *
     * @param item			the audio item
     * @param info			the stream info, or null
     */
    @SuppressWarnings("SameParameterValue")
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

		// Null the task so the dialog is cancellable again.
		infoTask = null;
		pendingTrackInfoItem = null;

		// The dialog work is posted to the handler, which belongs to the thread that created the
		// activity. This lets the method be called from a task callback. The task fields are
		// cleared first so the progress dialog's cancel handler finds nothing to cancel.
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {

					removeDialog(Radio97549.DIALOG_GETTING_TRACKINFO);

					final String title;
					final String html;
					final String br = java.lang.System.getProperty("line.separator");
					if (info != null && info != TrackInfo2.empty()) {

						// The stream title is appended after a blank line. For example, item
						// "Station" and stream title "Song" give "Station", two line separators,
						// then "Song".
						title = info.getSongTitle().length() > 0 ? item.title + br + br + info.getSongTitle() : item.title;
						// A non-zero status is shown as online. The listener, peak, max and
						// bitrate values are each put on their own line.
						html = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
								getString(R.string.metadata_max_listeners, info.maxListeners) + br +
								getString(R.string.metadata_bitrate, info.bitrate);

					} else {
						title = item.title;
						html = "";
					}

                    final String artist = "";
                    final String album = "";
                    final String year = "";

					// Put the parameters in variables that survive orientation changes.
					trackInfoTitle = title;
					trackInfoAlbum = album;
					trackInfoArtist = artist;
					trackInfoYear = year;
					trackInfoShoutcast = html;
					trackInfoDescription = item.description;
					// A newly shown dialog starts at the top. Only a dialog restored after a
					// configuration change uses a saved scroll position.
					trackInfoScrollY = 0;

					// Show the info dialog.
					showingTrackInfo = true;
					// showingTrackInfo must be set before showDialog(), because onPrepareDialog()
					// fills the view only while it is true.
					showDialog(DIALOG_TRACKINFO);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
    }

	/**
	 * Shows this activity's option menu in the toolbar.
	 *
	 * @param menu The options menu in which you place your items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu items.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.shareMenuVisible) {
			final MenuItem item = menu.findItem(R.id.share);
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

		if (needRefreshAction) {
			// The refresh item is kept so startRefreshAnimation() and stopRefreshAnimation() can
			// act on it later. Without the refresh action, the item is removed and the reference
			// is cleared.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
                startRefreshAnimation();
            }
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

		if (pendingTrackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is taken only while the dialog is showing and its view exists.
		// Otherwise no TrackInfoScrollY is written and onCreate() falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		// Saved under "StartProgressWhenActionReady" and restored in onCreate(), so a refresh
		// animation that was running starts again once the menu is recreated.
		state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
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
	public Object onRetainCustomNonConfigurationInstance () {
        retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {

		super.onPause();

        // Save the scrolling position of the playlist.
        saveListState();

        retainedInstance = false;
    }

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart: an expanded one is expanded again,
		// and a saved one is reloaded with a one-day maximum age.
		if (playlistExpandable) {

			AdManager.refresh();

			final PlaylistStatus status = Radio97549_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {

				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onStart() {

		super.onStart();

		// Get the player type from the preferences.
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service.
		if (!serviceBound && !bindRequested) {

			// bindRequested blocks a second bind while one is still pending.
			bindRequested = true;

			final Intent startPlayerIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
			// Every request from this activity uses player type 3, matching the playerType set on
			// the service.
			startPlayerIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
			bindService(startPlayerIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Set up a receiver for broadcasts from AudioService.
		if (audioReceiver == null) {

			final IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");

			filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Set up a receiver for broadcasts from SetRingtoneService.
		if (ringtoneReceiver == null) {

			final IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Set up a receiver for status messages from the playlist manager.
		if (playlistReceiver == null) {

			final IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97549.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97549.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97549.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Set the initial state of the player controls.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {

		super.onStop();

		// Save the playlist if it is expandable and not being saved or expanded.
		if (playlistExpandable && !Radio97549_PlaylistManager.isSavingOrExpanding(this)) {
			// An expandable playlist that is not being saved or expanded is written before the
			// activity stops.
			savePlaylistFile();
		}

		// Stop the cache sync task.
		if (cacheSyncTask != null) {
			// cancel(true) may interrupt the background work. onPostExecute() is then skipped.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the player service, also while a bind is still pending.
		if (serviceBound || bindRequested) {
			// Unbinding and unregistering here pair with onStart(). The fields are nulled so
			// onStart() binds and registers again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Stop blinking; onServiceConnected() starts it again while this playlist is paused.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Stop the progress loop; updatePlaybackUi() in onStart() starts it again while playing.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Unregister the receiver for broadcasts from AudioService.
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

        // Unregister the receiver for broadcasts from SetRingtoneService.
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the receiver for broadcasts from the playlist manager.
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again after a restart. A cleared title view also lets the next UI
        // update rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {

		// A running info fetch is cancelled, so its result does not reach a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Takes action depending on the selected menu item.
	 *
	 * @param item the selected menu item.
	 * @return whether the selection was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

			case R.id.goto_current_track: {

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.repeat_mode_off: {

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {

				// handled stays false for the shuffle items, so they are also passed to the
				// superclass.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.share: {

				// Get the text to be shared.
				String message = "";

				// An active service is described by its now-playing text plus the URI of a remote
				// item, whichever playlist it plays. Otherwise the UI playlist's current item is
				// used.
				if (audioService != null && audioService.hasCurrentTrack()) {

					// Get currently playing track title.
					final String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {

					final AudioItem currentItem = playlist.getCurrentItem();
					message = describeNowPlaying(currentItem);
				}

				// Fall back to the generic message.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, StationNames.getName(this, accentColor));
				}

				// Construct the sharing intent.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");

				// Put text to share in the intent.
				intent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(intent);

				handled = true;
				break;
			}
			case R.id.refresh: {

				// The scroll position is saved first, so refreshPlaylistView() can restore it
				// after the expanded playlist arrives.
				saveListState();

				expandPlaylist();
				handled = true;

				Radio97549.getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop: {

				if (audioService != null) {
					final Intent stopSvcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopSvcIntent);
				}
				handled = true;
				break;
			}
			default:
				break;
		}

		// If none of the above cases handled the item, call super for default behavior.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int parentColor, int lighterColor) {
		// -1 means no swatch color. The controls then keep their current background, while
		// lighterColor is passed on, with -1 selecting the theme color.
		if (parentColor != -1) {
			toolbarColor = parentColor;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(lighterColor);
	}

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97549_activity_title);
    }

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Assembles a "listening to" text for the given item.
	 *
	 * @return a string describing the item.
	 */
	private String describeNowPlaying(AudioItem item) {
		String description = "";

		if (item != null) {

			if (item.title != null && item.title.length() > 0) {

				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				// For example, title "Song", artist "A", no album and year "1999" give "Song (A,
				// 1999)". A remote item then has " " and its URI appended.
				final boolean arty = artist != null && artist.length() > 0;
				final boolean alby = album != null && album.length() > 0;
				final boolean ajy = year != null && year.length() > 0;

				description = item.title;

				if (arty || alby || ajy) {
					description += " (";
					if (arty) {
						description += artist;
						if (alby) {
							description += ", " + album;
						}
						if (ajy) {
							description += ", " + year;
						}
					} else if (alby) {
						description += album;
						if (ajy) {
							description += ", " + year;
						}
					} else {
						description += year;
					}
					description += ")";
				}

				if (item.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}

			} else {

				// An item without a title is described by its URI alone.
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}

		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	private boolean isPhoneAvailable() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone being available.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSystemSettings() {
		// Settings.System.canWrite() exists only from API 23. Earlier versions have no runtime
		// check for writing settings.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 50 is the request code used to open the WRITE_SETTINGS screen in
		// requestWriteSettingsFor().
		if (requestCode == 50) {

			// The user visited the WRITE_SETTINGS screen, so check the permission again.
			if (canWriteSystemSettings()) {

				// Once settings may be written, the flow continues with the storage step for the
				// stored type and item.
				if (permissionRequestCode != -1 && permissionItemId != -1) {
					requestStorageForRingtone(permissionRequestCode, permissionItemId);
				}

			} else {
				permissionRequestCode = -1;
				permissionItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the results of the storage permission requests.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// The request code is the menu group (1 to 3) that requestStorageForRingtone() passed to
		// requestPermissions(). Group 3 is turned into TYPE_ALARM here, the same way the
		// already-granted path does it.
		switch (requestCode) {

			case 1:
                // grantResults can be empty when the permission interaction is interrupted, so the
                // length check makes that case count as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionItemId, 1);
                }
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionItemId, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared for every result, including unknown codes and denials, so
		// a later result cannot act on a stale item id.
		permissionRequestCode = -1;
		permissionItemId = -1;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_TRACKINFO:

				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Both closing paths clear the flag, so a dialog that was
								// dismissed is not shown again after a configuration change.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_GETTING_TRACKINFO: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						// Acts only while a fetch is running. Cancelling the task also drops the
						// pending item, so it is not saved for a restart.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(DIALOG_GETTING_TRACKINFO);
						}
					}
				});
				return  progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs every time the dialog is shown, not only when it is created. That is why the track info
	 * fetch is started here for DIALOG_GETTING_TRACKINFO.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {

			case DIALOG_TRACKINFO: {

				// The track info fields survive configuration changes through
				// onSaveInstanceState(), so this can refill the view of a recreated dialog.
				if (showingTrackInfo && trackInfoView != null) {

					// Initialize the title.
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Show the artist only if it isn't empty.
					View v1 = trackInfoView.findViewById(R.id.artist_heading);
					View v2 = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (v1 != null) {
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (v1 != null) {
							v1.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Show the album only if it isn't empty.
					v1 = trackInfoView.findViewById(R.id.album_heading);
					v2 = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (v1 != null) {
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (v1 != null) {
							v1.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Show the year only if it isn't empty.
					v1 = trackInfoView.findViewById(R.id.year_heading);
					v2 = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (v1 != null) {
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (v1 != null) {
							v1.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Show the stream info only if it isn't empty.
					v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
					v2 = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (v1 != null) {
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (v1 != null) {
							v1.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Show the description only if it isn't empty.
					v1 = trackInfoView.findViewById(R.id.description_heading);
					v2 = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (v1 != null) {
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog content has
								// been laid out. Scrolling earlier would be clamped to the size
								// before layout.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (v1 != null) {
							v1.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				break;
			}

			case DIALOG_GETTING_TRACKINFO: {

				// pendingTrackInfoItem is kept while a fetch runs and saved in
				// onSaveInstanceState(), so the fetch can start again when the dialog is prepared
				// anew.
				final AudioItem selectedItem = pendingTrackInfoItem;
				if (selectedItem != null) {

					final StreamInfoTask.ResolveListener listener = new StreamInfoTask.ResolveListener() {
						@Override
						public final void onResolved(TrackInfo2 trackInfo) {
							showTrackInfo(selectedItem, trackInfo);
						}

						@Override
						public final void onError(String url, int code) {
							if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST) {
								lastBadHtml = url;
							}
							infoTask = null;
							pendingTrackInfoItem = null;
							new Radio97549ToastTask(Radio97549.this).run();
						}
					};
					// The tags (artist, album, year) of an asset or a file go to the dialog through their callback.
					final TrackInfoCallback tagListener = new Radio97549TrackInfoCallback(this, selectedItem);

					// For a live stream whose URI matches the last one recorded as bad HTML, the
					// fetch is skipped and an empty info dialog is shown straight away.
					if (selectedItem.type.isLiveStream()) {

						boolean differentFromLastBadHtml = isDifferentFromLastHtml(selectedItem.uri);
						if (differentFromLastBadHtml) {
							pendingTrackInfoItem = selectedItem;
							final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							infoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{selectedItem.uri});
						} else {
							showTrackInfo(selectedItem, TrackInfo2.empty());
						}

					} else {

						pendingTrackInfoItem = selectedItem;
						if (selectedItem.isAsset()) {
							final AssetInfoTask assetInfoTask = new AssetInfoTask(tagListener);
							infoTask = assetInfoTask;
							try {
								// Get an AssetFileDescriptor object for the asset.
								final String uri_string = selectedItem.uri;
								// Asset paths are resolved relative to the playlist folder. For
								// example, folder "music" and URI "a.mp3" open "music/a.mp3". With
								// no folder, the URI is used as is.
								final String folder = playlist != null ? playlist.folder : null;
								final String filename;
								if (folder == null || "".equals(folder)) {
									filename = uri_string;
								} else {
									filename = folder + "/" + uri_string;
								}
								final AssetFileDescriptor fd = getAssets().openFd(filename);
								assetInfoTask.execute(new AssetFileDescriptor[]{fd});

							} catch (IOException e) {
								// On failure the task and pending item are cleared before the
								// empty dialog is posted, so the progress dialog's cancel handler
								// no longer finds a running task.
								e.printStackTrace();
								infoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null) {
									final AudioItem finalSelectedItem = selectedItem;
									handler.post(new Runnable() {
										public void run() {
											showTrackInfo(finalSelectedItem, TrackInfo2.empty());
										}
									});
								}
							}

						} else {
							final FileInfoTask fileInfoTask = new FileInfoTask(tagListener);
							infoTask = fileInfoTask;
							fileInfoTask.execute(new String[]{selectedItem.uri});
						}
					}

				} else {

					// With no pending item there is nothing to fetch. The progress dialog is
					// removed in a posted runnable because this runs while the dialog is being
					// prepared.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(DIALOG_GETTING_TRACKINFO);
							}
						});
					}
				}

				break;
			}
		}
	}

	/**
	 * A null URI never counts as different. While no bad value is recorded, any other URI does.
	 */
	private boolean isDifferentFromLastHtml(String stream_uri_string) {
		// If the stream value isn't the same as the last bad HTML value, return true.
		return stream_uri_string != null && !stream_uri_string.equals(lastBadHtml);
	}

	private void requestPlaylistLoad(long maxAgeMillis) {
		final Intent intent =
			new Intent(
					"com.galravik.unitedkingdomradio.Radio97549.PlaylistManager.action.LOAD",
					null,
					this,
					Radio97549_PlaylistManager.class);

		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97549_playlist.json");
		// 0 or one day (86400000 ms), as chosen by the callers.
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}
}
