/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService: play,
 * pause, stop, previous and next go to the service as intents, and its broadcasts come back
 * through AudioServiceReceiver to update the buttons, track title, seek bar and a blinking time
 * display. The playlist is built at once from resource arrays, or, when it counts as expandable,
 * it is loaded or expanded by Radio97577_PlaylistManager, whose result broadcasts
 * PlaylistManagerReceiver turns into the current playlist, syncs to the player and shows in the
 * list. Track info runs from a progress dialog through background lookup tasks into a second
 * dialog, with its fields kept in instance state. Setting a ringtone, notification or alarm sound
 * keeps a pending type and index while write-settings and storage permissions are requested.
 * Binding and receiver registration happen in onStart and are undone in onStop, so state shared
 * with the service is only current between the two.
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
import android.content.res.AssetManager;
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

public class Radio97577 
	extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Overrides the base activity hook by returning the activity_000_classes string array
	 * resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}
	
	/**
	 * Request code for the write-settings screen opened by requestSettingsPermission;
	 * onActivityResult matches it to resume the pending ringtone action.
	 */
	private static final int REQUEST_PICK_RINGTONE = 50;
	
	/**
	 * Sentinel kept in pendingRingtoneType and pendingItemIndex while no ringtone action waits for
	 * a permission result.
	 */
	private static final int PENDING_ACTION_NONE = -1;
	
	/**
	 * Asset folder set as the expander path, and so the folder a built playlist uses to resolve
	 * asset tracks.
	 */
	private static final String AUDIO_FOLDER = "Radio97577/radio_playlist_468639_504518_97577";
	
	/**
	 * File name the playlist manager receives for every load, save and expand request made here.
	 */
	private static final String PLAYLIST_FILENAME = "Radio97577_playlist.json";

    private static boolean sEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * These three flags gate both the context-menu entries and the matching branches in
	 * onContextItemSelected; all start false.
	 */
	private boolean alarmSoundAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean ringtoneAllowed = false;

	/**
	 * Receiver fields are non-null exactly while registered: onStart creates and registers them,
	 * onStop unregisters and nulls them.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Track index from EXTRA_TRACK on a fresh start, -1 when none; refreshList or
	 * onServiceConnected consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Pending ringtone action code (RINGTONE, NOTIFICATION_SOUND or ALARM_SOUND) held across
	 * permission prompts, paired with pendingItemIndex.
	 */
	private int pendingRingtoneType = PENDING_ACTION_NONE;
	private int pendingItemIndex = PENDING_ACTION_NONE;
	/**
	 * Display rotation read in onCreate; stays -1 when no display is available.
	 */
	private int rotation = -1;
	/**
	 * Tint for the control icons and text, set by applyToolbarTheme; the literal is an ARGB white
	 * with partial alpha.
	 */
	private int toolbarIconColor = 0xdfffffff;
	private int toolbarAltColor = 0xdfffffff;
	/**
	 * Background colour from the toolbar swatch, painted onto the music controls in
	 * onToolbarSwatchReady.
	 */
	private int toolbarBg;
	
	/**
	 * Station id from StationNames, filled in onCreate while still -1; used to name the station in
	 * fallback share text.
	 */
	int themeColor = -1;
	
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Current playlist; onServiceConnected may replace it with the service's own instance when
	 * both are the same playlist, after which changes made through either reference are seen by
	 * both.
	 */
	private Playlist playlist;

	private CacheHandle cachePending;
	
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private ImageButton playButton;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Whether the refresh menu item is kept; true for expandable playlists and saved in instance
	 * state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can show the
	 * spinner once the item is available.
	 */
	private boolean progressWhenReady;
	
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Last text given to setTrackTitle, kept even without a view so it survives rotation; compared
	 * against the no_track string when playback stops.
	 */
	private String statusText;
	
	private TextView currentTimeView;
	/**
	 * True after onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * serviceBinding marks a bindService call in flight and serviceBound a live connection;
	 * onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private boolean cacheBound;

	/**
	 * Looked up lazily; nulling it makes the next syncPlaybackUi rewrite the title from the
	 * service.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private Radio97577.CacheSyncTask cacheSyncTask;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Radio97577_activity_title );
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
	 * Delegates to the shared static checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}

	/**
	 * Writes the track-info dialog state, menu flags and status text; onCreate reads the same keys
	 * back.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState ) 
	{
		super.onSaveInstanceState( outState );

		if ( pendingTrackInfoItem != null )
			outState.putParcelable( GETTING_TRACK_INFO_ITEM, pendingTrackInfoItem );
		
		outState.putString( LAST_BAD7_HTML, lastBadHtml );
		
		outState.putBoolean( SHOWING_TRACK_INFO, showingTrackInfo );
		
		// The scroll offset is taken from the live view now and also kept in trackInfoScrollY,
		// which onPrepareDialog uses to restore it.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( TRACK_INFO_SCROLLY, trackInfoScrollY );
			}
		}
		
		outState.putString( TRACK_INFO_TITLE, trackInfoTitle );
 		outState.putString( TRACK_INFO_ALBUM, trackInfoAlbum );
		outState.putString( TRACK_INFO_ARTIST, trackInfoArtist );
		outState.putString( TRACK_INFO_YEAR, trackInfoYear );
		outState.putString( TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
		outState.putString( TRACK_INFO_DESCRIPTION, trackInfoDescription );
		
		outState.putBoolean( START_PROGRESS_WHEN_SHARE_ACTION_READY, progressWhenReady );
		outState.putBoolean( NEED_REFRESH_ACTION, needRefreshAction );
		outState.putBoolean( PLAYLIST_IS_EXPANDABLE, playlistExpandable );
			
		outState.putString( STATUS_TEXT, statusText );
	}
	
	/**
	 * A swatch of -1 leaves the controls' background as is; the title colour is passed on, where
	 * -1 makes applyToolbarTheme fall back to the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady( int swatchRgb, int swatchTitleColor )
	{
		if ( swatchRgb != -1 )
		{
			toolbarBg = swatchRgb;
			LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
			if ( controls != null )
				controls.setBackgroundColor( toolbarBg );
		}
		
		applyToolbarTheme( swatchTitleColor );
	}
	
	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * Empty override without a super call, so the inherited handling of this hook does not run.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Background track-info lookup in progress; cancelled when the progress dialog is cancelled or
	 * the activity is destroyed.
	 */
	TrackInfoTask pendingInfoTask;
	
	/**
	 * True while the track-info dialog is meant to be up; the dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String GETTING_TRACK_INFO_ITEM =
		"GettingTrackInfo";
	private static final String STATUS_TEXT =
		"StatusText";
	private static final String TRACK_INFO_TITLE =
		"TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM =
		"TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST =
		"TrackInfoArtist";
	private static final String TRACK_INFO_YEAR =
		"TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST =
		"TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION =
		"TrackInfoDescription";
	private static final String SHOWING_TRACK_INFO =
		"ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLLY =
		"TrackInfoScrollY";
	private static final String LAST_BAD7_HTML =
		"LastBad7Html";
	
	/**
	 * Item whose info is being fetched; it must be set before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to start the lookup.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Values shown by the track-info dialog, filled by fillTrackInfo or restored from instance
	 * state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * URI of the last live stream whose info lookup failed; isNewHtml returns false for it so the
	 * lookup is not repeated. Volatile, so a write made on a callback thread is visible to other
	 * threads.
	 */
	volatile String lastBadHtml;

	private static final String START_PROGRESS_WHEN_SHARE_ACTION_READY =
		"StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION =
		"NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE =
		"PlaylistIsExpandable";

	/**
	 * shareAllowed gates the share context entry; shareMenuVisible decides whether the share
	 * action stays in the options menu; blinkVisible is the next visibility the blink timer
	 * applies.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;

	/**
	 * Internal action codes for ringtone requests, also used as permission request codes;
	 * setRingtoneWithPermission and onRequestPermissionsResult map them to RingtoneManager types.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 3;

	/**
	 * Preference keys holding the enum names of the repeat and shuffle modes.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	private static final String PREFS = "com.galravik.unitedkingdomradio.AudioActivity";

	/**
	 * Created with the thread that constructs the activity, so posted runnables run on the main
	 * thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Ids for the managed dialogs created in onCreateDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Read only on a fresh start, so a recreated activity does not play the track again.
	 */
	private static final String EXTRA_TRACK = "AutoPlayTrack";

	private static final String EXTRA_TRACK_INDEX = "com.galravik.unitedkingdomradio.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.galravik.unitedkingdomradio.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.galravik.unitedkingdomradio.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.galravik.unitedkingdomradio.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_FILENAME = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";

	/**
	 * Action for starting AudioCacheService directly when it is not bound.
	 */
	private static final String ACTION_CACHE_DOWNLOAD = "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD";

	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, the maximum playlist age passed to
	 * loadPlaylist.
	 */
	private static final long MILLISECS_PER_DAY =
		24 * 60 * 60 * 1000;

	// Toggles the visibility of the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			if ( currentTimeView != null )
			{
				if ( blinkVisible )
					currentTimeView.setVisibility( View.VISIBLE );
				else
					currentTimeView.setVisibility( View.INVISIBLE );
				
				// The flag flips after each tick, so visibility alternates; stopBlinkTimer forces
				// the view visible again.
				blinkVisible = !blinkVisible;
			}
		}
	} );

	/**
	 * Builds the share text for an item. Title "Song", album "A", artist "B" and year "1999" give
	 * "Song (A, B, 1999)", and artist alone gives "Song (B)". Without a title the URL is used. A
	 * missing item, or one with neither, gives an empty string; any other description goes
	 * inside the listening_to string.
	 */
	private String describeItem( AudioItem item )
	{
		String description = "";
		
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if ( hasAlbum || hasArtist || hasYear )
				{
					title += " (";

					if ( hasAlbum )
					{
						title += album;
						if ( hasArtist )
							title += ", " + artist;
						if ( hasYear )
							title += ", " + year;
					}
					else if ( hasArtist )
					{
						title += artist;
						if ( hasYear )
							title += ", " + year;
					}
					else if ( hasYear )
						title += year;
				
					title += ")";
				}				
				
				// A shareable URI follows after one space, so the example above becomes "Song (A,
				// B, 1999) " plus the URI.
				if ( item.hasShareableUri() )
				{
					if ( title.length() > 0 )
						title = title + " ";
					title += item.uri;
				}
				
				description = title; 
			}
			else
			{
				String url = item.uri;
				if ( url != null && url.length() > 0 )
					description = item.uri;
			}
		}
		
		// Any non-empty description is wrapped by the listening_to format string.
		return description.length() > 0 ? getString( R.string.listening_to, description ) : "";
	}

	@Override
	public void onItemClick( int position )
	{
		// Negative positions, such as a RecyclerView NO_POSITION, are ignored.
		if ( position < 0 )
			return;
		
		playTrackAt( position );
		
		getRadioEventKey();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Selects the track in the activity playlist, hands that playlist to the service and sends the
	 * play action with the index; nothing is sent when the adapter has no item there or the
	 * service is not connected, though the index is already set by then.
	 */
	private void playTrackAt( int position )
	{
		if ( playlist != null )
			playlist.setCurrentIndex( position );
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = adapter != null ? 
			adapter.getItem( position ) : null;
		
		if ( item == null )
			return;

		if ( audioService == null )
			return;
		
		audioService.setPlaylist( playlist );

		audioService.playerType = 3;

		// Turns off auto-play so only the explicit play intent below starts playback.
		audioService.setAutoPlay( false );

		Intent intent = new Intent( audioService.getPlayAction(), 
			null, this, audioService.getClass() );
		intent.putExtra( EXTRA_TRACK_INDEX, position );
		startService( intent );
		
		// Clearing the cached view makes syncPlaybackUi set the title from the service's
		// now-playing text.
		trackTitleView = null;
		
		// Without a connection the service is bound with the same intent; the UI sync then happens
		// in onServiceConnected.
		if ( !serviceBound )
		{
			serviceBinding = true;
			bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
		}
		else
		{
			syncPlaybackUi();
		}
	}

	/**
	 * One Toast is reused, so each message replaces the text of the previous one.
	 */
	private Toast toast = null;
	
	private void showToast( String text )
	{
		if ( text != null && text.length() > 0 )
		{
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
		
			if ( toast != null )
			{
				toast.setText( text );
				toast.show();
			}
		}
	}

	/**
	 * Sets the mode on the activity playlist and on the service's playlist, which may be a
	 * different object, then stores the mode name with a synchronous commit.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String text )
	{
		Playlist audioServicePlaylist = null;
		
		if ( playlist != null )
			playlist.shuffleMode = mode;
		
		if ( audioService != null )
			audioServicePlaylist = audioService.getPlaylist();
		
		if ( audioServicePlaylist != null )
			audioServicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( PLAYLIST_MODE, mode.name() );
				editor.commit();
			}
		}
		
		if ( text != null && text.length() > 0 )
			showToast( text );
	}

	/**
	 * Like setShuffleMode, but the service gets the mode through its setter rather than by a field
	 * on its playlist.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String text )
	{
		if ( audioService != null )
			audioService.setRepeatMode( mode );

		if ( playlist != null )
			playlist.repeatMode = mode;
		
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( REPEAT_MODE, mode.name() );
				editor.commit();
			}
		}
		
		if ( text != null && text.length() > 0 )
			showToast( text );
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or
	 * outside touch goes to cancelListener.
	 */
	private void showConfirmDialog( String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener )
	{	
		new AlertDialog.Builder( this )
		 	.setMessage( message )
		 	.setPositiveButton( android.R.string.ok, listener )
		 	.setNegativeButton( android.R.string.cancel, listener )
		 	.setOnCancelListener( cancelListener )
		 	.create()
		 	.show();
	}
	
	/**
	 * With the menu item present its view becomes the progress layout; otherwise progressWhenReady
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		boolean start = true;
		if ( refreshMenuItem != null )
		{
			refreshMenuItem.setActionView( R.layout.refresh_progress );
			start = false;
		}
		
		progressWhenReady = start;
	}
	
	private void hideRefreshAction()
	{
		if ( refreshMenuItem != null )
			refreshMenuItem.setActionView( null );

		progressWhenReady = false;
	}

	private void startBlinkTimer()
	{
		if ( blinkTimer != null )
			blinkTimer.start();
	}

	/**
	 * Forcing the view visible keeps a stop during the hidden phase from leaving the time
	 * invisible; nothing happens while the time view is missing.
	 */
	private void stopBlinkTimer()
	{
		if ( blinkTimer != null && currentTimeView != null )
		{
			blinkTimer.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	private void resetProgress()
	{
		if ( seekBar == null )
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		
		if ( seekBar != null )
			seekBar.setProgress( 0 );
		
		setTimeText( "0:00" );
	}
	
	/**
	 * The playlist is published through Radio97577_PlaylistManager.setCurrentPlaylist before the
	 * SAVE action is started; the intent itself carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent( 
			"com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.action.SAVE", 
				null, this, Radio97577_PlaylistManager.class );
		
		intent.putExtra( EXTRA_FILENAME, PLAYLIST_FILENAME );

		Radio97577_PlaylistManager.setCurrentPlaylist( playlist );

		startService( intent );
	}
	
	/**
	 * The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver; onCreate passes 0 while track info is open and one day otherwise.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{
		Intent intent = new Intent( 
			"com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.action.LOAD",
				null, this, Radio97577_PlaylistManager.class );
		
		intent.putExtra( EXTRA_FILENAME, PLAYLIST_FILENAME );
		
		intent.putExtra(
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis );

		startService( intent );
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index holds an
	 * item, the item is not a live stream and, for ringtones, the device has telephony; each
	 * failure shows a long toast. ringtoneType must be a RingtoneManager type, since
	 * ringtoneTypeName throws for other values.
	 */
	private void startSetRingtone( final int itemIndex, final int ringtoneType )
	{
		AudioItem item = null;
		
		if ( isExternalStorageMounted() )
		{
			if ( playlist != null )
			{
				if ( playlist.isValidIndex( itemIndex ) )
					item = playlist.getItem( itemIndex );
		
				if ( item != null )
				{
					if ( item.type.isLiveStream() )
					{
						Toast.makeText( this, getString( 
							R.string.unable_to_set_live_stream, 
							ringtoneTypeName( ringtoneType ) ),
								Toast.LENGTH_LONG ).show();
						return;
					}
					
					if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG ).show();
						return;
					}
					
					// SetRingtoneService gets the item, the playlist folder and the ringtone type;
					// its outcome comes back to SetRingtoneReceiver.
					Intent intent = new Intent( this, SetRingtoneService.class );

					intent.putExtra( "com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item );
					intent.putExtra( "com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", 
						playlist.folder );

					intent.putExtra( "com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
					
					startService( intent );
				}
				else
					Toast.makeText( this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG ).show();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist,
					Toast.LENGTH_LONG ).show();
		}
		else
			Toast.makeText( this, 
				getString( R.string.unable_to_set_no_external_storage, 
					ringtoneTypeName( ringtoneType ) ),
				Toast.LENGTH_LONG ).show();
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
	 * absent.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
		
		return telephonyManager == null || 
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * statusText is updated even when the view is not found, so the text can be restored later.
	 */
	private void setTrackTitle( String trackTitle )
	{
		statusText = trackTitle;

		if ( trackTitleView == null )
			trackTitleView = (TextView) findViewById( R.id.track_title );
		
		if ( trackTitleView != null )
			trackTitleView.setText( trackTitle );
	}

	private void setTimeText( String time )
	{
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById( R.id.time_current );
		
		if ( currentTimeView != null )
			currentTimeView.setText( time );
	}

	/**
	 * Reschedules itself once a second while the service reports playing, posting on the seek bar
	 * if there is one and on the time view otherwise; a position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService == null )
				return;
			
			if ( seekBar != null )
			{
				int updatePosition = audioService.getPosition();
				
				if ( updatePosition != -1 )
				{
					seekBar.setProgress( updatePosition );
					setTimeText( TimeFormatter.format( updatePosition ) );
				}
				else
				{
					seekBar.setProgress( updatePosition );
					setTimeText( "0:00" );
				}
				
				if ( audioService.isPlaying() )
					seekBar.postDelayed( progressUpdater, 1000 );
			}
			else
			{
				int updatePosition = audioService.getPosition();
				
				if ( updatePosition != -1 )
					setTimeText( TimeFormatter.format( updatePosition ) );
				else
					setTimeText( "0:00" );
				
				if ( audioService.isPlaying() )
					currentTimeView.postDelayed( progressUpdater, 1000 );
			}
		}
	};

	/**
	 * Does nothing unless the service is connected and holds this activity's playlist; the title
	 * is set only when no title view is cached.
	 */
	private void syncPlaybackUi()
	{
		if ( audioService != null && isPlayingCurrentPlaylist() )
		{
			if ( audioService.hasCurrentTrack() )
			{
				if ( trackTitleView == null )
					setTrackTitle( audioService.getNowPlayingText() );
				
				int positionMillisecs = audioService.getPosition();
				setTimeText( positionMillisecs != -1
						? TimeFormatter.format( positionMillisecs ) : "0:00" );
	
				if ( audioService.isPlaying() && currentTimeView != null )
				{
					// Removing pending callbacks first keeps repeated syncs from stacking several
					// progress updaters.
					currentTimeView.removeCallbacks( progressUpdater );
					currentTimeView.postDelayed( progressUpdater, 1000 );
				}
			}
			else
				setTimeText( "0:00" );
			
			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}

	/**
	 * Installs playlists reported by the playlist manager; LOADED and EXPANDED share the same
	 * steps, but only LOADED saves afterwards and starts the blink timer, and only EXPANDED hides
	 * the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			Playlist playlist;
			
			String action = intent.getAction();
			
			if ( "com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Computed before the field changes: true when the service has no playlist or
				// holds the same playlist as the old activity playlist, in which case the service
				// is given the new one.
				boolean autoPlay = 
					( audioService != null ) &&
					( ( audioService.getPlaylist() != null ) ?
						audioService.getPlaylist().isSamePlaylist( Radio97577.this.playlist ) :
							true );
				
				// Read before the field is replaced, because getDefaultPlayMode falls back to the
				// current activity playlist's shuffle mode.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				
				Playlist.ShuffleMode shuffleMode = getDefaultPlayMode();
				
				playlist = Radio97577_PlaylistManager.getCurrentPlaylist();

				if ( playlist != null )
				{
					Radio97577.this.playlist = playlist;

					// Every load sets repeat to the stored mode and shuffle to the default mode,
					// whatever the stored playlist held.
					Radio97577.this.playlist.repeatMode = repeatMode;
					Radio97577.this.playlist.shuffleMode = shuffleMode;
							
					// Carries the service's current track into the new playlist, then shows it and
					// saves it back through the manager.
					syncPlaylistToPlayer( Radio97577.this.playlist );
					
					refreshList();

					savePlaylist();
					
					if ( autoPlay )
					{
						audioService.setPlaylist( Radio97577.this.playlist );
						audioService.playerType = 3;
					}

					syncPlaybackUi();
					
					if ( audioService != null && isPlayingCurrentPlaylist() && 
						audioService.getState() == AudioService.PlaybackState.Paused )
					{
						startBlinkTimer();
					}
				}
			}
			else if ( "com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// With no stored playlist, the manager is asked to expand one from the resource
				// arrays.
				expandPlaylist();
			}
			else if ( "com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean autoPlay = 
					( audioService != null ) &&
					( ( audioService.getPlaylist() != null ) ?
						audioService.getPlaylist().isSamePlaylist( Radio97577.this.playlist ) :
							true );
				
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				
				Playlist.ShuffleMode shuffleMode = getDefaultPlayMode();
				
				playlist = Radio97577_PlaylistManager.getCurrentPlaylist();

				if ( playlist != null )
				{
					Radio97577.this.playlist = playlist;
					
					Radio97577.this.playlist.repeatMode = repeatMode;
					Radio97577.this.playlist.shuffleMode = shuffleMode;
						
					syncPlaylistToPlayer( Radio97577.this.playlist );
						
					refreshList();
					
					if ( autoPlay )
					{
						audioService.setPlaylist( Radio97577.this.playlist );
						audioService.playerType = 3;
					}
				}
	
				// Runs even when no playlist came back, so the spinner stops either way.
				hideRefreshAction();
			}
			else if ( "com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String status = intent.getStringExtra( 
					"com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS" );
				
				if ( status != null )
				{
					// The STATUS extra must name a PlaylistStatus constant, since valueOf throws
					// for any other string; only ERROR_EXPANDING changes the UI.
					PlaylistStatus playlistStatus = 
						PlaylistStatus.valueOf( status );
					
					switch ( playlistStatus )
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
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
		public void onReceive( Context c, Intent intent )
		{
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context c, Intent intent )
		{	
			String action = intent.getAction();
			
			if ( !isPlayingCurrentPlaylist() )
				return;

			if ( "com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateName = intent.getStringExtra( 
					"com.galravik.unitedkingdomradio.extra.STATE" );
			
				intent.getIntExtra( EXTRA_PLAYER_TYPE, 0 );
			
				// The STATE extra must name an AudioService.PlaybackState constant.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf( stateName );
			
				switch( playbackState )
				{
				// Preparing already shows the pause button and resets the time, before playback
				// starts.
				case Preparing:
					if ( audioService != null )
						setTrackTitle( audioService.getNowPlayingText() );
					
					updatePlayPauseButtons( true );
					
					stopBlinkTimer();
			
					if ( seekBar != null )
						seekBar.setProgress( 0 );
			
					setTimeText( "0:00" );
					break;
				// The title is cleared unless it already shows the no_track text.
				case Stopped:
					resetProgress();

					updatePlayPauseButtons( false );

					stopBlinkTimer();
			
					if ( statusText != null && 
						!statusText.equals( getString( R.string.no_track ) ) )
					{
						setTrackTitle( "" );
					}
					break;
				case Playing:
					syncPlaybackUi();

					updatePlayPauseButtons( true );

					stopBlinkTimer();
					break;
				case Paused:
					updatePlayPauseButtons( false );

					startBlinkTimer();
					break;
				default:
					break;
				}

				// The list is redrawn after every state change so row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if ( seekBar != null )
				{
					int position = intent.getIntExtra( 
						"com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0 );
					
					seekBar.setProgress( position );
						
					setTimeText( TimeFormatter.format( position ) );
				}
				else
				{
					int position = intent.getIntExtra( 
						"com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0 );
					
					setTimeText( TimeFormatter.format( position ) );
				}
			}
			else if ( "com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				// Empty text becomes the no_track string; non-empty text arriving while stopped
				// blanks the title unless it currently reads no_track.
				String nowPlayingText = intent.getStringExtra(
					"com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT" );
				
				if ( nowPlayingText == null || nowPlayingText.length() == 0 )
					nowPlayingText = getString( R.string.no_track );
				else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped )
				{
					if ( statusText != null )
					{
						if ( !statusText.equals( getString( R.string.no_track ) ) )
							nowPlayingText = "";
					}
				}
					
				setTrackTitle( nowPlayingText );
			}
			else if ( "com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.galravik.unitedkingdomradio.broadcast.ERROR".equals( action ) )
			{
				String errorMessage = intent.getStringExtra(
					"com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE" );
				
				if ( errorMessage != null )
					setTrackTitle( errorMessage );
			}
		}
	}

	/**
	 * The item id of each entry carries the playlist index and the group id the action, which
	 * onContextItemSelected reads back; without an item only the generic header is set and track
	 * info is left out.
	 */
	@Override
	public void onCreateItemContextMenu( final ContextMenu contextMenu, final int itemIndex )
	{
		if ( playlist == null )
			return;
        
        if ( !playlist.isValidIndex( itemIndex ) )
            return;
        
        AudioItem item = playlist.getItem( itemIndex );
        
        if ( item == null )
        	contextMenu.setHeaderTitle( R.string.audio_context_menu_title );
        else
        {
        	contextMenu.setHeaderTitle( item.title );
        	
        	contextMenu.add( 
        		MENU_GROUP_TRACK_INFO, 
        		itemIndex, 0, R.string.audio_context_menu_track_info );
        }
        
        if ( ringtoneAllowed && hasTelephony() )
        {
        	contextMenu.add( 
    			MENU_GROUP_RINGTONE, 
    			itemIndex, 0, R.string.audio_context_menu_ringtone );
        }
		
        if ( notificationSoundAllowed )
        {
        	contextMenu.add( 
    			MENU_GROUP_NOTIFICATION_SOUND, 
    				itemIndex, 0, R.string.audio_context_menu_notification_sound );
        }

        if ( alarmSoundAllowed )
        {
        	contextMenu.add( 
    			MENU_GROUP_ALARM_SOUND, 
    				itemIndex, 0, R.string.audio_context_menu_alarm_sound );
        }

		if ( shareAllowed )
			contextMenu.add( 
				MENU_GROUP_SHARE, 
					itemIndex, 0, R.string.audio_context_menu_share );
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			if ( "com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	/**
	 * Turns a RingtoneManager type into its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName( int ringtoneType )
	{
		int id;
		
		switch( ringtoneType )
		{
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}
		
		return getString( id );
	}

	/**
	 * The track-info dialog keeps its inflated view in trackInfoView for onPrepareDialog; both its
	 * OK button and cancel clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		
		switch( id )
		{
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
			
			dialog = new AlertDialog.Builder( this )
				.setTitle( R.string.audio_context_menu_track_info )
				.setView( trackInfoView )
				.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialogInterface, int which )
					{
						showingTrackInfo = false;
					}
				} )
				.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialogInterface )
					{
						showingTrackInfo = false;
					}
				} )
				.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog( this );

			dialog = progressDialog;
			
			progressDialog.setMessage( getString( R.string.getting_track_info ) );
			progressDialog.setIndeterminate( true );
			// Cancelling aborts the lookup and removes the managed dialog so the next showDialog
			// builds it afresh; with no task running, nothing is removed.
			progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					if ( pendingInfoTask != null )
					{
						pendingInfoTask.cancel( true );
						pendingInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog( DIALOG_GETTING_TRACK_INFO );
					}
				}
			} );
			break;
		default:
			dialog = super.onCreateDialog( id );
			break;
		}
	
		return dialog;
	}

	/**
	 * For the info dialog, each optional field shows its heading, divider and text only when its
	 * value is non-empty and hides all three otherwise; for the progress dialog, it starts the
	 * lookup for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		if ( id == DIALOG_TRACK_INFO )
		{
			if ( showingTrackInfo && trackInfoView != null )
			{
				TextView textView;
				
				textView = (TextView) trackInfoView.findViewById( R.id.title_text );
				if ( textView != null )
					textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
						trackInfoTitle : getString( R.string.track_has_no_title ) );
				
				View artistTitleHeading = trackInfoView.findViewById( R.id.artist_heading );

				View artistTitleLine = trackInfoView.findViewById( R.id.artist_line );
				
				textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( artistTitleHeading != null )
						artistTitleHeading.setVisibility( View.VISIBLE );
					
					if ( artistTitleLine != null )
						artistTitleLine.setVisibility( View.VISIBLE );
					
					if ( textView != null )
					{
						textView.setText( trackInfoArtist );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( artistTitleHeading != null )
						artistTitleHeading.setVisibility( View.GONE );
					
					if ( artistTitleLine != null )
						artistTitleLine.setVisibility( View.GONE );
					
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}

				View albumTitleHeading = trackInfoView.findViewById( R.id.album_heading );

				View albumTitleLine = trackInfoView.findViewById( R.id.album_line );
				
				textView = (TextView) trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( albumTitleHeading != null )
						albumTitleHeading.setVisibility( View.VISIBLE );
					
					if ( albumTitleLine != null )
						albumTitleLine.setVisibility( View.VISIBLE );
							
					if ( textView != null )
					{
						textView.setText( trackInfoAlbum );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( albumTitleHeading != null )
						albumTitleHeading.setVisibility( View.GONE );
					
					if ( albumTitleLine != null )
						albumTitleLine.setVisibility( View.GONE );
					
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}

				View yearTitleHeading = trackInfoView.findViewById( R.id.year_heading );

				View yearTitleLine = trackInfoView.findViewById( R.id.year_line );

				textView = (TextView) trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( yearTitleHeading != null )
						yearTitleHeading.setVisibility( View.VISIBLE );
					
					if ( yearTitleLine != null )
						yearTitleLine.setVisibility( View.VISIBLE );
					
					if ( textView != null )
					{
						textView.setText( trackInfoYear );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( yearTitleHeading != null )
						yearTitleHeading.setVisibility( View.GONE );
					
					if ( yearTitleLine != null )
						yearTitleLine.setVisibility( View.GONE );
					
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}
				
				View shoutcastTitleHeading = trackInfoView.findViewById( R.id.shoutcast_heading );

				View shoutcastTitleLine = trackInfoView.findViewById( R.id.shoutcast_line );

				textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( shoutcastTitleHeading != null )
						shoutcastTitleHeading.setVisibility( View.VISIBLE );
					
					if ( shoutcastTitleLine != null )
						shoutcastTitleLine.setVisibility( View.VISIBLE );
					
					if ( textView != null )
					{
						textView.setText( trackInfoShoutcast );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( shoutcastTitleHeading != null )
						shoutcastTitleHeading.setVisibility( View.GONE );
					
					if ( shoutcastTitleLine != null )
						shoutcastTitleLine.setVisibility( View.GONE );
					
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}
				
				View descriptionTitleHeading = trackInfoView.findViewById( R.id.description_heading );

				View descriptionTitleLine = trackInfoView.findViewById( R.id.description_line );

				textView = (TextView) trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( descriptionTitleHeading != null )
						descriptionTitleHeading.setVisibility( View.VISIBLE );
					
					if ( descriptionTitleLine != null )
						descriptionTitleLine.setVisibility( View.VISIBLE );
					
					if ( textView != null )
					{
						textView.setText( trackInfoDescription );
						textView.setVisibility( View.VISIBLE );
						
						final ScrollView scrollView = 
							(ScrollView) trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null )
						{
							// Posted so the scroll runs after layout, when the content is tall
							// enough to take the saved offset.
							scrollView.post( new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				}
				else
				{
					if ( descriptionTitleHeading != null )
						descriptionTitleHeading.setVisibility( View.GONE );
					
					if ( descriptionTitleLine != null )
						descriptionTitleLine.setVisibility( View.GONE );
					
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}
			}
		}
		else if ( id == DIALOG_GETTING_TRACK_INFO )
		{
			final AudioItem item = pendingTrackInfoItem;
			
			if ( item != null )
			{
				// Live streams are queried with StreamInfoTask unless their URI is the last one
				// that failed; that URI goes straight to the dialog with empty info.
				if ( item.type.isLiveStream() )
				{
					if ( isNewHtml( item.uri ) )
					{
						pendingTrackInfoItem = item;
						
						StreamInfoTask.ResolveListener trackListener = new StreamInfoTask.ResolveListener()
						{
							@Override
							public void onResolved( TrackInfo2 trackInfo )
							{
								showTrackInfo( item, trackInfo );
							}
							
							@Override
							public void onError( String url, int code )
							{
								// Remembering the failed URI makes a repeat request for this
								// stream skip the lookup.
								lastBadHtml = item.uri;
								pendingInfoTask = null;
								pendingTrackInfoItem = null;
								// The lookup is over: close the progress dialog with the error toast.
								new Radio97577ToastTask( Radio97577.this ).run();
							}
						};
						
						StreamInfoTask task = new StreamInfoTask( trackListener );
						pendingInfoTask = task; 
						task.execute( item.uri );
						return;
					}
					
					showTrackInfo( item, TrackInfo2.empty() );
					return;
				}
				
				pendingTrackInfoItem = item;

				TrackInfoCallback trackListener = new Radio97577TrackInfoCallback( this, item );

				// Asset tracks are opened through the AssetManager and read by AssetInfoTask;
				// other tracks go to FileInfoTask by URI.
				if ( item.isAsset() )
				{
					AssetInfoTask task = new AssetInfoTask( trackListener );
					pendingInfoTask = task;
					
					try
					{
						AssetManager am = getAssets();
						
						String path = item.uri;
						
						String folder = playlist != null ? playlist.folder : null;
						// The playlist folder is prefixed when set, so folder "F" and URI "a.mp3"
						// open "F/a.mp3".
						if ( folder != null && !"".equals( folder ) )
							path = folder + "/" + path;

						AssetFileDescriptor asset = am.openFd( path );
						
						task.execute( asset );
					}
					catch ( IOException e )
					{
						e.printStackTrace();
						pendingInfoTask = null;
						pendingTrackInfoItem = null;

						// When the asset cannot be opened the dialog is shown with empty info,
						// posted so it runs after onPrepareDialog returns.
						if ( mainHandler != null )
						{
							mainHandler.post( new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo( item, TrackInfo2.empty() );
								}
							} );
						}
					}
					return;
				}
				
				FileInfoTask task = new FileInfoTask( trackListener );
				pendingInfoTask = task;
				
				task.execute( item.uri );
				return;
			}
			
			// With no pending item, for example after a restore without one, the progress dialog
			// is removed on the next pass of the main loop.
			if ( mainHandler != null )
			{
				mainHandler.post( new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog( DIALOG_GETTING_TRACK_INFO );
					}
				} );
			}
		}
	}

	/**
	 * Can be called from lookup callbacks; the pending fields are cleared at once, while the
	 * dialog swap runs on the main thread.
	 */
	void showTrackInfo( final AudioItem item, final TrackInfo2 trackInfo )
	{
		pendingInfoTask = null;
		pendingTrackInfoItem = null;
		
		if ( mainHandler != null )
		{
			mainHandler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( DIALOG_GETTING_TRACK_INFO );
					
					fillTrackInfo( item, trackInfo );
					
					// A new dialog starts at the top; only a restored dialog uses a saved offset.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					
					isNewHtml( item.uri );
				}
			} );
		}
	}

	/**
	 * Info identical by reference to TrackInfo2.empty() counts as no data. With data, the title
	 * gets the song title after two line breaks and the metadata block lists status, current and
	 * unique listeners, peak, maximum and bitrate, one per line; artist, album and year are set
	 * empty, so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo( AudioItem item, TrackInfo2 trackInfo )
	{
		if ( trackInfo != null && trackInfo != TrackInfo2.empty() )
		{
			String lineSep = System.getProperty( "line.separator" );
			
			trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? 
				item.title + lineSep + lineSep + trackInfo.getSongTitle() :
					item.title;
			
			trackInfoShoutcast =
				getString( trackInfo.status != 0 ? 
						R.string.metadata_status_online :
							R.string.metadata_status_offline ) + lineSep +
						
				getString( R.string.metadata_current_listeners, 
					trackInfo.currentListeners, 
						trackInfo.uniqueListeners ) + lineSep +
				
				getString( R.string.metadata_peak_listeners, 
					trackInfo.peakListeners ) + lineSep +
					
				getString( R.string.metadata_max_listeners, 
					trackInfo.maxListeners ) + lineSep +
					
				getString( R.string.metadata_bitrate, 
					trackInfo.bitrate );
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		
		trackInfoDescription = item.description;
	}

	/**
	 * False for null or for the URL of the last failed lookup.
	 */
	private boolean isNewHtml( String url )
	{
		return url != null && !url.equals( lastBadHtml );
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the service's
	 * path for it.
	 */
	private boolean cachedFileExists( String fileName )
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File( audioCacheService.getItemPath( fileName ) ).exists();
	}

	/**
	 * Compares with isSamePlaylist, so the two playlists need not be the same object.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	/**
	 * Hands newPlaylist to the service. When the service holds a different object for the same
	 * playlist, the current track carries over: the service playlist's index is used if its item
	 * matches the playing item, else the playing item is looked up in newPlaylist by item and then
	 * by URI. If the service holds a different playlist, it returns without handing anything over.
	 */
	private void syncPlaylistToPlayer( Playlist newPlaylist )
	{
		if ( audioService == null || newPlaylist == null )
			return;
		
		Playlist audioServicePlaylist = audioService.getPlaylist();

		if ( audioServicePlaylist != null )
		{
			Playlist.checkState();
			
			// Compared with the field, which the callers have already set to newPlaylist.
			if ( !audioServicePlaylist.equals( playlist ) )
			{
				if ( !audioServicePlaylist.isSamePlaylist( newPlaylist ) )
					return;
				
				int currentIndex = audioServicePlaylist.getCurrentIndex();
				
				if ( currentIndex == -1 || !AudioItem.areSame( 
					audioServicePlaylist.getItem( currentIndex ), audioService.getCurrentItem() ) )
				{
					AudioItem item = audioService.getCurrentItem();

					currentIndex = -1;
					
					if ( item != null )
					{
						currentIndex = newPlaylist.indexOf( item );
						if ( currentIndex == -1 )
							currentIndex = newPlaylist.indexOfUri( item.uri );
					}
				}
				
				// A lookup that finds nothing gives -1, which is not valid, so the new playlist's
				// own index is kept.
				if ( newPlaylist.isValidIndex( currentIndex ) )
					newPlaylist.setCurrentIndex( currentIndex );
			}
			
			newPlaylist.playbackState = audioService.getState();
		}
		
		audioService.setPlaylist( newPlaylist );
		
		audioService.playerType = 3;
	}

	/**
	 * Takes the stored mode name first, then the activity playlist's mode, then the service's,
	 * then SEQUENTIAL; a stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getDefaultPlayMode()
	{
		Playlist.ShuffleMode defaultPlayMode = null;
		
		SharedPreferences prefs = getPrefs();
		String storedMode = prefs != null ? prefs.getString( PLAYLIST_MODE, null ) : null;
		if ( storedMode != null )
			defaultPlayMode = Playlist.ShuffleMode.valueOf( storedMode );
		
		if ( defaultPlayMode == null )
		{
			if ( playlist != null )
				defaultPlayMode = playlist.shuffleMode;
			else if ( audioService != null )
				defaultPlayMode = audioService.getShuffleMode();
			else
				defaultPlayMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return defaultPlayMode;
	}

	/**
	 * Stored mode or OFF; unlike shuffle, there is no fallback to the playlist or service.
	 */
	private Playlist.RepeatMode getDefaultRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		String storedMode = prefs != null ? prefs.getString( REPEAT_MODE, null ) : null;
		return storedMode != null ? Playlist.RepeatMode.valueOf( storedMode ) : Playlist.RepeatMode.OFF;
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences( PREFS, MODE_PRIVATE );
	}
	
	/**
	 * Pause is shown only while playing this activity's playlist; exactly one of play and pause is
	 * visible when both views exist.
	 */
	private void updatePlayPauseButtons( boolean isPlaying )
	{
		boolean showPauseIfPlaying = isPlaying && isPlayingCurrentPlaylist();

		if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );

          if ( playButton != null )
              if ( showPauseIfPlaying )
            	  playButton.setVisibility( View.GONE );
              else
            	  playButton.setVisibility( View.VISIBLE );
          
          if ( pauseButton == null )
              pauseButton = (ImageButton) findViewById( R.id.pause );
          
          if ( pauseButton != null )
              if ( showPauseIfPlaying )
            	  pauseButton.setVisibility( View.VISIBLE );
              else
            	  pauseButton.setVisibility( View.GONE );
	}

	@Override
	public void onClick( View view )
	{
		if ( view == null )
			return;

		int id = view.getId();
		
		// Play sends the activity playlist's current index, or 0 with no playlist.
		if ( id == R.id.play )
		{
			if ( audioService == null )
				return;
			
			audioService.setPlaylist( playlist );

			audioService.playerType = 3;

			Intent intent = new Intent( audioService.getPlayAction(), 
				null, this, audioService.getClass() );
			intent.putExtra( EXTRA_TRACK_INDEX, 
				playlist != null ? playlist.getCurrentIndex() : 0 );
			intent.putExtra( EXTRA_PLAYER_TYPE, 
				3 );
			startService( intent );
			
			getRadioEventKey();
			getActivityTitleForAnalytics();
		}
		else if ( id == R.id.pause )
		{
			if ( audioService != null )
			{
				Intent intent = new Intent( audioService.getPauseAction(), 
					null, this, audioService.getClass() );
				startService( intent );
			}
		}
		else if ( id == R.id.stop )
		{
			if ( audioService != null )
			{
				Intent intent = new Intent( audioService.getStopAction(), 
					null, this, audioService.getClass() );
				startService( intent );
			}
		}
		else if ( id == R.id.prev )
		{
			// While the service plays this playlist, the service moves the track; otherwise only
			// the selection in the activity playlist moves and the list is redrawn.
			if ( isPlayingCurrentPlaylist() )
			{
				Intent intent = new Intent( audioService.getPrevAction(), 
					null, this, audioService.getClass() );
				startService( intent );
			}
			else if ( playlist != null )
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist,
					Toast.LENGTH_LONG ).show();

		}
		else if ( id == R.id.next )
		{
			if ( isPlayingCurrentPlaylist() )
			{
				Intent intent = new Intent( audioService.getNextAction(), 
					null, this, audioService.getClass() );
				startService( intent );
			}
			else if ( playlist != null )
			{
				playlist.advance( Playlist.AdvanceMode.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist,
					Toast.LENGTH_LONG ).show();
		}
		else if ( id == R.id.indicator_shuffle )
		{
			// Toggles from the stored or default mode rather than from the playlist field.
			if ( getDefaultPlayMode() == Playlist.ShuffleMode.SEQUENTIAL )
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			else
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
		}
		else if ( id == R.id.indicator_repeat )
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when there
			// is no playlist.
			Playlist.RepeatMode repeatMode = playlist != null ?
				playlist.repeatMode : Playlist.RepeatMode.OFF;
			
			switch ( repeatMode )
			{
			case OFF:
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
				break;
			case ONE_TRACK:
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
				break;
			case ALL_TRACKS:
				setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) 
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved state, reads the launch
	 * intent, then either leaves a running playlist manager to report back or gets the playlist by
	 * loading it or building it from resources.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		
		setToolbarTitle( R.string.Radio97577_activity_title );

		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.radio_controls );
			// With NO_ID the inflated root keeps the id from radio_controls instead of taking one
			// from the stub.
			stub.setInflatedId( View.NO_ID );
			View inflated = stub.inflate();
			if ( inflated == null )
				stub.setVisibility( View.GONE );
		}

		if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
          if ( playButton != null )
        	  playButton.setOnClickListener( this );
          
          if ( pauseButton == null )
              pauseButton = (ImageButton) findViewById( R.id.pause );
            if ( pauseButton != null )
            	pauseButton.setOnClickListener( this );

		if ( stopButton == null )
	        stopButton = (ImageButton) findViewById( R.id.stop );
	      if ( stopButton != null )
	    	  stopButton.setOnClickListener( this );
		
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );
		
		if ( themeColor == -1 )
			themeColor = StationNames.getDefaultId( this );

		boolean gettingTrackInfo = false;

		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( SHOWING_TRACK_INFO );
			// An open info dialog or a pending lookup makes the playlist reload with a maximum age
			// of 0.
			gettingTrackInfo = showingTrackInfo;
			
			lastBadHtml = savedInstanceState.getString( LAST_BAD7_HTML );
			
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable( GETTING_TRACK_INFO_ITEM );
			
			if ( pendingTrackInfoItem != null )
				gettingTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString( TRACK_INFO_TITLE );
			trackInfoAlbum = savedInstanceState.getString( TRACK_INFO_ALBUM );
			trackInfoArtist = savedInstanceState.getString( TRACK_INFO_ARTIST );
			trackInfoYear = savedInstanceState.getString( TRACK_INFO_YEAR );
			trackInfoShoutcast = savedInstanceState.getString( TRACK_INFO_SHOUTCAST );
			trackInfoDescription = savedInstanceState.getString( TRACK_INFO_DESCRIPTION );
			trackInfoScrollY = savedInstanceState.getInt( TRACK_INFO_SCROLLY, 0 );
			
			statusText = savedInstanceState.getString( STATUS_TEXT );
			if ( statusText != null )
				setTrackTitle( statusText );

			progressWhenReady = savedInstanceState.getBoolean( START_PROGRESS_WHEN_SHARE_ACTION_READY );

			needRefreshAction = savedInstanceState.getBoolean( NEED_REFRESH_ACTION );
			playlistExpandable = savedInstanceState.getBoolean( PLAYLIST_IS_EXPANDABLE, false );
		}
		
		Intent intent = getIntent();
		
		boolean fromNotification = false;
		
		if ( intent != null )
		{
			// The track extra applies only on a fresh start, so rotation does not start it again.
			autoPlayTrack = ( savedInstanceState == null ) ? intent.getIntExtra( EXTRA_TRACK, -1 ) : -1;
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}

		// A fresh launch not from a notification plays the first track once both playlist and
		// service are ready, if the service is stopped or paused on another playlist.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		
		// When the manager is idle, expandable playlists are loaded asynchronously; others are
		// built here with tracks from the resource arrays, repeat OFF and the default shuffle
		// mode.
		if ( !Radio97577_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this, 
				R.array.Radio97577_track_types, R.array.Radio97577_track_files );

			if ( playlistExpandable )
			{
				needRefreshAction = true;

				boolean reExpandPlaylist = showingTrackInfo || gettingTrackInfo;
				
				loadPlaylist( reExpandPlaylist ? 0 : MILLISECS_PER_DAY ); 
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				
				expander.path = AUDIO_FOLDER;
				
				expander = expander.addTracks( this,
					R.array.Radio97577_track_files,
					R.array.Radio97577_track_titles,
					R.array.Radio97577_track_descriptions,
					R.array.Radio97577_track_types );
				
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				
				expander.shuffleMode = getDefaultPlayMode();
				
				expander.repeatMode = Playlist.RepeatMode.OFF;

				expander.ownerClassName = this.getClass().getName();
				
				playlist = expander.build();
				
				refreshList();
			}
		}
		else
		{
			// While the manager is busy the flags are recomputed only on a fresh start, since a
			// restored state already carries them.
			if ( savedInstanceState == null )
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this, 
					R.array.Radio97577_track_types, R.array.Radio97577_track_files );
			
			// PLAYLIST_EXPANDED or an ERROR_EXPANDING status later hides this spinner.
			if ( Radio97577_PlaylistManager.isExpanding( this ) )
				showRefreshAction();
		}
		
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout adRoot = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdManager.loadBanner( this, adRoot );

        WindowManager wm = (WindowManager) getSystemService( WINDOW_SERVICE );
        
        Display display = wm.getDefaultDisplay();
        if ( display != null )
        {
        	rotation = display.getRotation();
        }

        // -1 takes the icon colour from the toolbar theme.
        applyToolbarTheme( -1 );
	}

	/**
	 * Runs on a worker thread reading the activity's fields, reconciling cache records with files
	 * on disk and with playback; the Boolean result says whether any record changed so
	 * onPostExecute can redraw the list. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{		
		Radio97577 activity;
		
		@Override
	    protected Object doInBackground( Object... args )
	    {
			Playlist playlist = activity.playlist;
			boolean changed = false; 
			
			if ( playlist != null && activity.audioCacheService != null )
			{
				// Completed records stay completed only when caching is allowed and the file
				// exists; DOWNLOADED records become completed under the same test and NONE
				// otherwise.
				boolean wifi = NetworkState.isCachingAllowed();
				boolean online = NetworkState.isDownloadAllowed();
				
				if ( activity.audioService != null )
				{
					boolean isSamePlaylist = activity.playlist.isSamePlaylist( 
						activity.audioService.getPlaylist() );

					// When the service plays another playlist, an empty item stands in as current,
					// so no row here counts as the current track.
					AudioItem currentItem = isSamePlaylist ? 
						activity.audioService.getCurrentItem() : AudioItem.empty();

					for ( int index = 
						0, count = activity.playlist.size(); 
								index < count && !isCancelled(); index++ )
					{
						AudioItem item = activity.playlist.getItem( index );
						
						if ( item == null )
							continue;
						
						String fromUri = item.uri;
						
						boolean isCurrentItem = item.isSameTrack( currentItem );
						
						if ( activity.audioCacheService.isItemAvailable( fromUri ) )
						{
							CacheItem cacheItem = 
								activity.audioCacheService.getItem( fromUri );

							if ( cacheItem.completed )
							{
								if ( !( wifi && activity.cachedFileExists( cacheItem.fileName ) ) )
								{
									activity.audioCacheService.setItemCompleted( fromUri, false );
									changed = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								if ( wifi && activity.cachedFileExists( cacheItem.fileName ) )
									activity.audioCacheService.setItemCompleted( fromUri, true );
								else
									activity.audioCacheService.setItemState( fromUri, CacheItem.CacheState.NONE );
								
								changed = true;
							}
							
							CacheItem.CacheState state = cacheItem.state;
							
							// Queued downloadable, non-live items are requested only while
							// downloads are allowed; PLAYING or STREAMING records of any other
							// track are set to STOPPED.
							if ( online && state == CacheItem.CacheState.QUEUED )
							{
								if ( item.isDownloadable() && !item.type.isLiveStream() )
									activity.audioCacheService.requestDownload( item.uri );
							}
							else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) &&
								( !isSamePlaylist || !isCurrentItem ) )
							{
								activity.audioCacheService.setItemState( fromUri, CacheItem.CacheState.STOPPED );
								changed = true;
							}
						}
						
						if ( isSamePlaylist && isCurrentItem )
						{
							CacheItem.CacheState state;
							
							if ( activity.audioService.isPlaying() )
							{
								if ( activity.audioService.isStreaming() )
									state = CacheItem.CacheState.STREAMING;
								else
									state = CacheItem.CacheState.PLAYING;
							}
							else
							{
								// A current item that is neither playing nor paused keeps its
								// record as it is.
								if ( !activity.audioService.isPaused() )
									continue;
								
								state = CacheItem.CacheState.PAUSED;
							}
							
							activity.audioCacheService.setItemState( fromUri, state );
							changed = true;
						}
					}
				}
				else
				{
					// Without the service only the completion and DOWNLOADED checks run.
					for ( int index = 
						0, count = activity.playlist.size(); 
								index < count && !isCancelled(); index++ )
					{
						AudioItem item = activity.playlist.getItem( index );
						
						if ( item == null )
							continue;
						
						String fromUri = item.uri;
						
						if ( !activity.audioCacheService.isItemAvailable( fromUri ) )
							continue;
						
						CacheItem cacheItem = 
							activity.audioCacheService.getItem( fromUri );
						
						if ( cacheItem.completed )
						{
							if ( wifi && activity.cachedFileExists( cacheItem.fileName ) )
								continue;
							
							activity.audioCacheService.setItemCompleted( fromUri, false );
						}
						else
						{
							if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
								continue;
							
							if ( wifi && activity.cachedFileExists( cacheItem.fileName ) )
								activity.audioCacheService.setItemCompleted( fromUri, true );
							else
								activity.audioCacheService.setItemState( fromUri, CacheItem.CacheState.NONE );
						}
						
						changed = true;
					}
				}
			}
			else if ( activity.playlist != null )
			{
				AudioCacheService service = activity.audioCacheService;
			}
			
			return changed;
	    }

		@Override
		protected void onCancelled()
		{
		}
		
		/**
		 * Skipped when cancelled; otherwise the list redraws only when a record changed.
		 */
		@Override
	    protected void onPostExecute( Object result )
	    {
			Boolean changed = (Boolean) result;
			
			if ( !isCancelled() && changed && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
	    }
	}

	/**
	 * Reads the row saved by saveListState from the activity's own preferences, 0 by default.
	 */
	private void restoreListScroll()
	{
		SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		if ( preferences == null )
			return;
		
		int index = preferences.getInt( "listIndex", 0 );
		
		if ( layoutManager != null )
			layoutManager.scrollToPosition( index );
	}
	
	private boolean autoPlayOnStart;
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist; auto-play then runs
	 * only with both a playlist and a connected service, an explicit track taking precedence over
	 * the first one. onServiceConnected makes the same check, so auto-play happens on whichever of
	 * the two finds both ready first, and both flags are cleared after that one try.
	 */
	private void refreshList()
	{
		if ( recyclerView == null )
			return;
		
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( 
				this, this, this, playlist, R.layout.audio_list_row_radio97577 ) );
		}
		else
		{
			PlaylistAdapter adapter = 
				(PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist( playlist );
		}
		
		restoreListScroll();
		
		if ( playlist == null || audioService == null )
			return;
		
		if ( autoPlayTrack >= 0 )
		{
			boolean isSamePlaylist = 
				playlist.isSamePlaylist( audioService.getPlaylist() );
			
			// Auto-play never interrupts this playlist: it needs a stopped service, or one paused
			// on another playlist.
			if ( audioService.isStopped() || 
					( audioService.isPaused() && !isSamePlaylist ) )
			{
				playTrackAt( autoPlayTrack );
			}
			
			autoPlayTrack = -1;
			autoPlayOnStart = false;
			return;
		}

		if ( !autoPlayOnStart )
			return;
		
		boolean isSamePlaylist = 
			playlist.isSamePlaylist( audioService.getPlaylist() );
		
		if ( audioService.isStopped() || 
				( audioService.isPaused() && !isSamePlaylist ) )
		{
			playTrackAt( 0 );
		}

		autoPlayOnStart = false;
	}

	/**
	 * The share item is shown as an always-visible action or removed; the refresh item is kept
	 * only when needRefreshAction is set, and a spinner requested earlier is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) 
	{
    	MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.radio_list_options_menu, menu ); 
  
        if ( shareMenuVisible )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null )
            {
            	shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
            
		        if ( shareItem != null )
		        {
		        	shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
		        	shareItem.setIcon( R.drawable.ic_share_black_24dp );
		        }
            }
        }
        else
        	menu.removeItem( R.id.share );
        
        if ( needRefreshAction )
        {
	        refreshMenuItem = menu.findItem( R.id.refresh );
	        if ( progressWhenReady )
	        	showRefreshAction();
        }
        else
        {
        	refreshMenuItem = null;
        	menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Publishes an expander without tracks through setCurrentPlaylist and passes the track
	 * resource array ids in the intent instead, asking for a save after expanding; the result
	 * comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist( )
	{
		Intent intent = new Intent( 
			"com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio97577_PlaylistManager.class );
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		
		expander.path = AUDIO_FOLDER;
		
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

		expander.shuffleMode = getDefaultPlayMode();
		
		expander.repeatMode = Playlist.RepeatMode.OFF;
		
		expander.ownerClassName = this.getClass().getName();
		
		Radio97577_PlaylistManager.setCurrentPlaylist( expander.build() );
		
		intent.putExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio97577_track_files );
		
		intent.putExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio97577_track_titles );
				
		intent.putExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio97577_track_descriptions );

		intent.putExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio97577_track_types );
		
		intent.putExtra( EXTRA_FILENAME, PLAYLIST_FILENAME );
		
		intent.putExtra(
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService( intent );
		
		showRefreshAction();
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals( state );
	}

	/**
	 * Below API 23 writing settings needs no grant; from Marshmallow on it asks
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
			Settings.System.canWrite( this ) :
				true;
    }

	/**
	 * Remembers the pending action, then on OK opens the system write-settings screen for this
	 * package; onActivityResult resumes from there. Any other button or a cancel clears the
	 * pending pair.
	 */
	private void requestSettingsPermission( final int ringtoneType, final int itemIndex )
	{
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;
		
		showConfirmDialog( getString( R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					switch ( which )
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.galravik.unitedkingdomradio" ) );
						
						startActivityForResult( intent, REQUEST_PICK_RINGTONE );
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = PENDING_ACTION_NONE;
						pendingItemIndex = PENDING_ACTION_NONE;
						break;
					default:
						pendingRingtoneType = PENDING_ACTION_NONE;
						pendingItemIndex = PENDING_ACTION_NONE;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					pendingRingtoneType = PENDING_ACTION_NONE;
					pendingItemIndex = PENDING_ACTION_NONE;
				}
			} );
	}
	
	/**
	 * Writing needs WRITE_EXTERNAL_STORAGE. Without it, permission is requested with the action
	 * code as request code, after a rationale dialog when Android asks for one; with it, the code
	 * is mapped to a RingtoneManager type, the ringtone is set and the pending pair is cleared.
	 */
	private void setRingtoneWithPermission( int ringtoneType, int itemIndex )
	{
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;
		
		final int permission = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		if ( permission != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showConfirmDialog( getString( R.string.file_save_permission_request ),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							switch ( which )
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions( Radio97577.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRingtoneType );
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = PENDING_ACTION_NONE;
								pendingItemIndex = PENDING_ACTION_NONE;
								break;
							default:
								pendingRingtoneType = PENDING_ACTION_NONE;
								pendingItemIndex = PENDING_ACTION_NONE;
								break;
							}
						}
			        },
			        new DialogInterface.OnCancelListener()
					{
			        	@Override
			            public void onCancel( DialogInterface dialog )
			            {
			            	pendingRingtoneType = PENDING_ACTION_NONE;
							pendingItemIndex = PENDING_ACTION_NONE;
			            }
			        } );
			}
			else
				ActivityCompat.requestPermissions( this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType );
		}
		else
		{
			switch( ringtoneType )
			{
			case RINGTONE:
				startSetRingtone( itemIndex, RingtoneManager.TYPE_RINGTONE );
				break;
			case NOTIFICATION_SOUND:
				startSetRingtone( itemIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case ALARM_SOUND:
				startSetRingtone( itemIndex, RingtoneManager.TYPE_ALARM );
				break;
			default:
				break;
			}

			pendingRingtoneType = PENDING_ACTION_NONE;
			pendingItemIndex = PENDING_ACTION_NONE;
		}
	}
	
	/**
	 * Request codes 1 to 3 are the ringtone action codes; the stored index is used on a grant, and
	 * the pending pair is cleared for every code, those passed to super included.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode,
		String permissions[], int[] grantResults )
	{
		switch ( requestCode )
		{
		case RINGTONE:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				startSetRingtone( pendingItemIndex, RingtoneManager.TYPE_RINGTONE );
			break;

		case NOTIFICATION_SOUND:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				startSetRingtone( pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION );
			break;

		case ALARM_SOUND:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				startSetRingtone( pendingItemIndex, RingtoneManager.TYPE_ALARM );
			break;

		default:
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break;
		}

		pendingRingtoneType = PENDING_ACTION_NONE;
		pendingItemIndex = PENDING_ACTION_NONE;
	}
	
	/**
	 * Returns "radio_event".
	 */
	private static String getRadioEventKey()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Stores the first fully visible row, 0 when none, plus the playlist's playback state name and
	 * current index, with a synchronous commit.
	 */
	private void saveListState()
	{
		if ( layoutManager == null )
			return;
		
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if ( listIndex == RecyclerView.NO_POSITION )
			listIndex = 0;

		SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		if ( preferences == null )
			return;
		
		SharedPreferences.Editor editor = preferences.edit();
		if ( editor == null )
			return;
		
		editor.putInt( "listIndex", listIndex );
		
		if ( playlist != null )
		{
			editor.putString( "playerState", playlist.playbackState.name() );
			editor.putInt( "currentTrack", playlist.getCurrentIndex() );
		}
		
		editor.commit();
	}
	
	/**
	 * On connect the UI is synced first; the playlists are then reconciled: an empty service gets
	 * the activity playlist, a matching one is adopted so both share one object, and any other is
	 * left alone. Pending auto-play runs last.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
			
			serviceBound = true;

			syncPlaybackUi();

	    	if ( audioService != null && isPlayingCurrentPlaylist() && 
	    		audioService.getState() == AudioService.PlaybackState.Paused )
	    	{
	    		startBlinkTimer();
	    	}

	    	if ( playlist != null && audioService != null )
	    	{
	    		Playlist audioServicePlaylist = audioService.getPlaylist();
	    		
	    		if ( audioServicePlaylist == null || 
	    			audioServicePlaylist.size() == 0 )
	    		{
	    			audioService.setPlaylist( playlist );

	    			audioService.playerType = 3;
					audioService.setAutoPlay( false );
	    		}
	    		else
	    		{
		    		if ( playlist.isSamePlaylist( audioServicePlaylist ) )
		    		{
						playlist = audioServicePlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay( false );
			    		
						PlaylistAdapter adapter = 
							(PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist( audioServicePlaylist );
		    		}
	    		}
	    		
	    		// Evaluated after any adoption above, against the service's playlist as it now
	    		// stands.
	    		boolean canAutoPlay = audioService.isStopped() ||
	    			( audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() ) );
	    		if ( autoPlayTrack >= 0 )
		    	{
	    			if ( canAutoPlay )
	    				playTrackAt( autoPlayTrack );

		    		autoPlayTrack = -1;
		    		autoPlayOnStart = false;
		    	}
		    	else if ( autoPlayOnStart )
		    	{
		    		if ( canAutoPlay )
		    			playTrackAt( 0 );

		    		autoPlayOnStart = false;
		    	}
	    	}
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			serviceBound = false;
		}
	};
	
	/**
	 * On connect the cache file audio_cache.dat is merged and deleted first, then
	 * Radio97577_cache.dat is made the active cache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
			
			cacheBound = true;
			
			audioCacheService.mergeAndDeleteCache( "audio_cache.dat" );

			audioCacheService.setActiveCache( "Radio97577_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			cacheBound = false;
			cachePending = null;
		}
	};
	
	/**
	 * Binds with the START action unless a binding exists or is in flight, registers the three
	 * receivers for local broadcasts only, and syncs the UI for a service that is already
	 * connected.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		playerMode = PodcastPreferences.getPlayerType( this );
		
        if ( !serviceBound && !serviceBinding )
        {
        	serviceBinding = true;
        	
            Intent intent = new Intent( "com.galravik.unitedkingdomradio.audio.action.START", null, 
        		this, AudioService.class );
            
            intent.putExtra( EXTRA_PLAYER_TYPE, 
        		3 );
            
            bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }

        if ( audioServiceReceiver == null )
        {
        	IntentFilter filter = new IntentFilter( "com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED" );
    		filter.addAction( "com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED" );
    		filter.addAction( "com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED" );
    		filter.addAction( "com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED" );
    		filter.addAction( "com.galravik.unitedkingdomradio.broadcast.ERROR" );
    		filter.addCategory( Intent.CATEGORY_DEFAULT );
    		audioServiceReceiver = new AudioServiceReceiver();
    		if ( audioServiceReceiver != null )
    		{
    			localBroadcastManager.registerReceiver( 
    				audioServiceReceiver, filter );
    		}
        }
        
        if ( setRingtoneReceiver == null )
        {
        	IntentFilter filter = new IntentFilter( "com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET" );
    		filter.addAction( "com.galravik.unitedkingdomradio.SetRingtoneService.ERROR" );
    		filter.addCategory( Intent.CATEGORY_DEFAULT );
    		setRingtoneReceiver = new SetRingtoneReceiver();
    		if ( setRingtoneReceiver != null )
    		{
    			localBroadcastManager.registerReceiver( 
    				setRingtoneReceiver, filter );
    		}
        }
        
        if ( playlistManagerReceiver == null )
        {
        	IntentFilter filter = new IntentFilter( "com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.broadcast.PLAYLIST_LOADED" );
    		filter.addAction( "com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
    		filter.addAction( "com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.broadcast.PLAYLIST_SAVED" );
    		filter.addAction( "com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
    		filter.addAction( "com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.broadcast.ERROR" );
    		filter.addCategory( Intent.CATEGORY_DEFAULT );
    		playlistManagerReceiver = new PlaylistManagerReceiver();
    		if ( playlistManagerReceiver != null )
    		{
    			localBroadcastManager.registerReceiver( 
    				playlistManagerReceiver, filter );
    		}
        }

        syncPlaybackUi();
	}

	/**
	 * Expandable playlists are refreshed on return: an EXPANDED status expands again, a SAVED one
	 * reloads with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if ( playlistExpandable )
		{
			AdManager.refresh();
			
			PlaylistStatus status = Radio97577_PlaylistManager.getStatus( this );
			
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
				return;
			}
			
			if ( status == PlaylistStatus.SAVED )
				loadPlaylist( MILLISECS_PER_DAY );
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Keeps the scroll position and current track in the activity's preferences.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		saveListState();
		
		retainingInstance = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Share text is the now-playing text plus a shareable URI, else a description of the
	 * playlist's current item, else the station name. Shuffle items, and repeat items with no
	 * playlist, leave handled false so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem menuItem )
	{
		boolean handled = true;
		
		switch ( menuItem.getItemId() )
		{
		case R.id.goto_current_track:
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			break;
		case R.id.share:
			{
				String text = "";

				if ( audioService != null && audioService.hasCurrentTrack() )
				{
					String trackTitle = audioService.getNowPlayingText();
					
					if ( trackTitle != null && trackTitle.length() > 0 && 
						!trackTitle.equals( getString( R.string.no_track ) ) )
					{
						text = getString( R.string.listening_to, trackTitle );
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					
					if ( currentItem != null && currentItem.hasShareableUri() )
					{
						if ( text.length() > 0 )
							text += " ";
						text += currentItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					text = describeItem( playlist.getCurrentItem() );
				}
				
				if ( text.length() == 0 )
					text = getString( R.string.listening_to, 
						StationNames.getName( this, themeColor ) );
				
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, text );
				
				startActivity( intent );
			}
			break;
		case R.id.refresh:
			{
				saveListState();
				
				expandPlaylist();
				
				getRadioEventKey();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode playMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode( playMode, null );
				// Also passed on to the base class
				handled = false;
			}
			break;
		case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode playMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode( playMode, null );
				// Also passed on to the base class
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			{
				if ( playlist != null )
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode( repeatMode, null );
				}
				else
					handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			{
				if ( playlist != null )
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode( repeatMode, null );
				}
				else
					handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			{
				if ( playlist != null )
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode( repeatMode, null );
				}
				else
					handled = false;
			}
			break;
		case R.id.stop:
			{
				if ( audioService != null )
				{
					Intent intent = new Intent( audioService.getStopAction(), 
						null, this, audioService.getClass() );
					startService( intent );
				}
			}
			break;
		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected( menuItem );
	}

    /**
     * Cancels the lookup and the progress updater and drops the service reference before the base
     * class tears down.
     */
    @Override
    public void onDestroy()
    {
		if ( pendingInfoTask != null )
		{
			pendingInfoTask.cancel( true );
			pendingInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
        
		if ( currentTimeView != null )
			currentTimeView.removeCallbacks( progressUpdater );
        
        audioService = null;
        
        super.onDestroy();
    }
	
	/**
	 * Saves an expandable playlist unless the manager is saving or expanding, cancels cache
	 * syncing, unbinds even when binding is still in flight, unregisters and nulls the receivers
	 * so onStart registers them again, and drops cached views so they are looked up afresh.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if ( playlistExpandable )
			if ( !Radio97577_PlaylistManager.isSavingOrExpanding( this ) )
			savePlaylist();
		
		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

        if ( serviceBound || serviceBinding )
        {
        	unbindService( audioServiceConnection );
        	serviceBound = false;
        	serviceBinding = false;
        }

        if ( audioServiceReceiver != null )
        {
        	localBroadcastManager.unregisterReceiver( 
				audioServiceReceiver );
			audioServiceReceiver = null;
        }
        
        if ( setRingtoneReceiver != null )
        {
        	localBroadcastManager.unregisterReceiver( 
				setRingtoneReceiver );
        	setRingtoneReceiver = null;
        }
        
        if ( playlistManagerReceiver != null )
        {
        	localBroadcastManager.unregisterReceiver( 
				playlistManagerReceiver );
        	playlistManagerReceiver = null;
        }
        
        trackTitleView = null;
        
        seekBar = null;
        
        stopBlinkTimer();
        
        hideRefreshAction();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
        LinearLayout adRoot = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdManager.loadBanner( this, adRoot );		
	}

	/**
	 * Back from the write-settings screen: with the grant the pending action continues through the
	 * storage check; without it the pending pair is dropped.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) 
	{
		if ( requestCode == REQUEST_PICK_RINGTONE )
		{
			if ( canWriteSettings() )
			{
				if ( pendingRingtoneType != PENDING_ACTION_NONE && pendingItemIndex != PENDING_ACTION_NONE )
				{
					setRingtoneWithPermission( pendingRingtoneType, pendingItemIndex );
				}
			}
			else
			{
				pendingRingtoneType = PENDING_ACTION_NONE;
				pendingItemIndex = PENDING_ACTION_NONE;				
			}
		}
		
        super.onActivityResult( requestCode, resultCode, data );
    }
	
	/**
	 * The item id is the playlist index set in onCreateItemContextMenu, and -1 goes to super.
	 * Cases that need a service call leave an intent, started once after the switch; share starts
	 * its own activity and clears the intent so it is not also started as a service.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int itemIndex = item.getItemId();
		if ( itemIndex == -1 )
			return super.onContextItemSelected( item );
		
		boolean sendAnalytics = false;

		Intent intent = null;

		switch ( item.getGroupId() )
		{
		case MENU_GROUP_TRACK_INFO:
			if ( playlist == null )
				break;
			
			AudioItem audioItem = playlist.getItem( itemIndex );
			
			if ( audioItem != null )
			{
				// The item must be set before showDialog, since onPrepareDialog reads it to start
				// the lookup.
				pendingTrackInfoItem = audioItem;
				showDialog( DIALOG_GETTING_TRACK_INFO );
			}
			break;
		case MENU_GROUP_RINGTONE:
			if ( !ringtoneAllowed )
				break;
			
			if ( canWriteSettings() )
				setRingtoneWithPermission( RINGTONE, itemIndex );
			else
				requestSettingsPermission( RINGTONE, itemIndex );
			break;
		case MENU_GROUP_NOTIFICATION_SOUND:
			if ( !notificationSoundAllowed )
				break;
			
			if ( canWriteSettings() )
				setRingtoneWithPermission( NOTIFICATION_SOUND, itemIndex );
			else
				requestSettingsPermission( NOTIFICATION_SOUND, itemIndex );
			break;
		case MENU_GROUP_ALARM_SOUND:
			if ( !alarmSoundAllowed )
				break;
			
			if ( canWriteSettings() )
				setRingtoneWithPermission( ALARM_SOUND, itemIndex );
			else
				requestSettingsPermission( ALARM_SOUND, itemIndex );
			break;
		case MENU_GROUP_SHARE:
			if ( !shareAllowed )
				break;
			
			if ( playlist != null )
			{
				AudioItem audioItem2 = playlist.getItem( itemIndex );
	
				if ( audioItem2 == null )
					Toast.makeText( this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG ).show();
				else
				{
					String message = describeItem( audioItem2 );
					
					if ( message.length() == 0 )
						message = getString( R.string.listening_to, 
							StationNames.getName( this, themeColor ) );
					
					intent = new Intent( Intent.ACTION_SEND );
					intent.setType( "text/plain" );
					intent.putExtra( Intent.EXTRA_TEXT, message );
				}
			}
			else
				Toast.makeText( this, R.string.error_no_playlist,
					Toast.LENGTH_LONG ).show();
			
			if ( intent != null )
				startActivity( intent );
			
			intent = null;
			break;
		case MENU_GROUP_AUTOPLAY:
			{
				if ( playlist == null )
					break;
				
				AudioItem audioItem2 = playlist.getItem( itemIndex );
				if ( audioItem2 == null || !audioItem2.isDownloadable() || audioItem2.type.isLiveStream() )
					break;
				
				// The play and load PendingIntents get separate ids from IdGenerator, so the two
				// requests do not match each other.
				int requestId = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String title = audioItem2.title;
				
				Intent playIntent = new Intent( "com.galravik.unitedkingdomradio.audio.action.PLAY", 
					null, this, AudioService.class );

				playIntent.putExtra( EXTRA_TRACK_INDEX, itemIndex );
				playIntent.putExtra( EXTRA_PLAYER_TYPE, 3 );
				
				if ( currentPlaylist != null )
					playIntent.putExtra( "com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", currentPlaylist.id );
				
				playIntent.putExtra( "com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", 
					Radio97577_PlaylistManager.getPrefsName() );
				
				if ( title != null && !title.isEmpty() )
					playIntent.putExtra( "com.galravik.unitedkingdomradio.extra.TITLE", title );
				
				Intent loadIntent = Radio97577_PlaylistManager.createLoadIntent( this, PLAYLIST_FILENAME );
				
				playIntent.putExtra( "com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", 
					PendingIntent.getService( this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE ) );
				
				PendingIntent autoPlayIntent = PendingIntent.getService( this,
					requestId, playIntent, PendingIntent.FLAG_IMMUTABLE );
				
				if ( autoPlayIntent == null )
				{
					Toast.makeText( this, R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG ).show();
					break;
				}
				
				// The play PendingIntent goes with the download, directly to a bound cache service
				// or through a start intent otherwise.
				if ( audioCacheService != null )
				{
					audioCacheService.downloadItem( audioItem2.uri, false, true, autoPlayIntent );
				}
				else
				{
					Intent downloadIntent = new Intent( ACTION_CACHE_DOWNLOAD, 
						null, getApplicationContext(), AudioCacheService.class );
					downloadIntent.putExtra( EXTRA_FROM_URI, audioItem2.uri );
					downloadIntent.putExtra( EXTRA_AUTOPLAY, true );
					downloadIntent.putExtra( EXTRA_AUTOPLAY_INTENT, autoPlayIntent );
					startService( downloadIntent );
				}
				
				sendAnalytics = true;
			}
			break;
		case MENU_GROUP_DOWNLOAD:
			{
				if ( playlist == null )
					break;
				
				AudioItem audioItem2 = playlist.getItem( itemIndex );
				if ( audioItem2 == null )
					break;

				if ( !audioItem2.isDownloadable() || audioItem2.type.isLiveStream() )
					break;
				
				if ( audioCacheService == null )
				{
					intent = new Intent( ACTION_CACHE_DOWNLOAD, 
						null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra( EXTRA_FROM_URI, audioItem2.uri );
					intent.putExtra( EXTRA_AUTOPLAY, false );
				}
				else
				{
					audioCacheService.requestDownload( audioItem2.uri );
				}
			}
			break;
		case MENU_GROUP_CANCEL_DOWNLOAD:
			{
				if ( playlist == null || audioCacheService == null )
					break;
				
				AudioItem audioItem2 = playlist.getItem( itemIndex );
				if ( audioItem2 != null )
					audioCacheService.cancelDownload( audioItem2.uri );
			}
			break;
		case MENU_GROUP_PLAY:
		case MENU_GROUP_PLAY_ALT:
			{
				playTrackAt( itemIndex );
				
				sendAnalytics = true;
			}
			break;
		case MENU_GROUP_PAUSE:
			{
				if ( audioService == null )
					break;

				if ( playlist == null )
					break;
				
				if ( !( playlist.isSamePlaylist( audioService.getPlaylist() ) && 
						playlist.isCurrentIndex( itemIndex ) ) )
				{
					break;
				}

				audioService.playerType = 3;

				audioService.setAutoPlay( false );
				
				intent = new Intent( audioService.getPauseAction(), 
					null, this, audioService.getClass() );
			}
			break;
		case MENU_GROUP_STOP:
			{
				if ( audioService == null )
					break;

				if ( playlist == null )
					break;
				
				if ( !( playlist.isSamePlaylist( audioService.getPlaylist() ) && 
					playlist.isCurrentIndex( itemIndex ) ) )
					break;

				audioService.playerType = 3;

				audioService.setAutoPlay( false );
				
				intent = new Intent( audioService.getStopAction(), 
					null, this, audioService.getClass() );
			}
			break;
		case MENU_GROUP_CLEAR_RECENT:
			{
				if ( audioService == null )
					break;

				if ( playlist == null )
					break;
				
				boolean cleared = false;
				
				// The current track of the service's playlist also has its playback reset; any
				// other track only has its cached progress set to 0, which needs the cache
				// service.
				if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && 
						playlist.isCurrentIndex( itemIndex ) )
				{
					audioService.playerType = 3;

					audioService.setAutoPlay( false );
					
					audioService.resetPlayback();

					if ( audioCacheService != null )
						audioCacheService.setItemProgress( playlist.getUri( itemIndex ), 0 );
					
					cleared = true;
				}
				else if ( audioCacheService != null )
				{
					audioCacheService.setItemProgress( playlist.getUri( itemIndex ), 0 );
					
					cleared = true;
				}

				if ( cleared )
				{
					RecyclerView.Adapter adapter = 
						recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case MENU_GROUP_DELETE:
			{
				if ( playlist == null )
					break;
				
				AudioItem audioItem2 = playlist.getItem( itemIndex );
				if ( audioItem2 == null )
					break;
				
				if ( audioCacheService == null )
				{
					intent = new Intent( "com.galravik.unitedkingdomradio.AudioCache.action.DELETE", 
						null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra( EXTRA_FROM_URI, audioItem2.uri );
				}
				else
				{
					audioCacheService.deleteItem( audioItem2.uri );
				}
			}
			break;
		default:
			return super.onContextItemSelected( item );
		}
		
		if ( intent != null )
			startService( intent );
		
		if ( sendAnalytics )
		{
			getRadioEventKey();
			getActivityTitleForAnalytics();
		}
		
		return true;
    }

	/**
	 * Group ids select the action in onContextItemSelected; onCreateItemContextMenu adds groups 6,
	 * 1, 2, 3 and 4, and the others are handled there but not added by it.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_AUTOPLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_ALT = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_CLEAR_RECENT = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * With -1 the icon colour comes from the toolbar theme's text colour and stays unchanged when
	 * the theme attribute is unset; any other value is used as it is. The accent colour falls back
	 * to the icon colour, which then tints the play, pause and stop buttons and colours the title
	 * and time text.
	 */
	private void applyToolbarTheme( int themeTitleColor )
	{
		if ( themeTitleColor == -1 )
		{
			int themeToolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
			if ( themeToolbarTheme != 0 )
			{
				Context themeStyle = ThemeUtils.getThemedContext( this, themeToolbarTheme );
			
				toolbarIconColor = ThemeUtils.getTextColor( themeStyle );
			}
		}
		else
			toolbarIconColor = themeTitleColor;

		toolbarAltColor = toolbarIconColor;
		
		int themeToolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if ( themeToolbarTheme != 0 )
		{
			Context themeStyle = ThemeUtils.getThemedContext( this, themeToolbarTheme );
		
			toolbarAltColor = ThemeUtils.getAccentColor( themeStyle, toolbarIconColor );
		}
		
		ImageView playImageView = (ImageView) findViewById( R.id.play );
		if ( playImageView != null )
			playImageView.setColorFilter( toolbarIconColor, PorterDuff.Mode.SRC_IN );

		ImageView pauseImageView = (ImageView) findViewById( R.id.pause );
		if ( pauseImageView != null )
			pauseImageView.setColorFilter( toolbarIconColor, PorterDuff.Mode.SRC_IN );

		TextView trackTitleTextView = (TextView) findViewById( R.id.track_title );
		if ( trackTitleTextView != null )
			trackTitleTextView.setTextColor( toolbarIconColor );

		TextView currentTimeTextView = (TextView) findViewById( R.id.time_current );
		if ( currentTimeTextView != null )
			currentTimeTextView.setTextColor( toolbarIconColor );
		
		ImageView stopImageView = (ImageView) findViewById( R.id.stop );
		if ( stopImageView != null )
			stopImageView.setColorFilter( toolbarIconColor, PorterDuff.Mode.SRC_IN );
	}

}
