/*
 * Runs audio playback for one source at a time, either a station or a podcast, and mirrors what is
 * playing onto an app widget, a notification, a media session or remote control client, and local
 * broadcasts. Commands arrive as start intents (from pending intents and the media button
 * receiver), through the media session callback, or as direct calls through the local binder.
 * setStation and setPodcast release the old player, build a settings bundle and create a new
 * player, with this service listening for its state, info and seekable events. Every change in
 * source, state or artwork goes through updateExternalDisplay. It compares the new values with the
 * cached mDisplayInfo bundle, pushes only the changed sections to each display, then applies them
 * all and broadcasts the bundle. Artwork is downloaded and padded to a square on background tasks
 * whose listeners call back into the same update path, and which display paths run depends on the
 * API level.
 */
package com.lornevik.streaming;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.lornevik.streaming.app.ApplicationUtil;
import com.lornevik.streaming.app.GoogleAnalyticsUtil;
import com.lornevik.streaming.feed.FeedItemBundle;
import com.lornevik.streaming.graphics.BitmapUtil;
import com.lornevik.streaming.graphics.ImageBundle;
import com.lornevik.streaming.media.MediaPlayer;
import com.lornevik.streaming.media.LornevikPlayer;
import com.lornevik.streaming.net.BitmapDownloader;
import com.lornevik.streaming.station.StationBundle;
import com.lornevik.streaming.util.Assert;
import com.lornevik.streaming.util.Debug;
import com.lornevik.streaming.util.Log;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 A service responsible for sound playback.<br/>
 Visual display: This service provides an application widget, two notification styles
 and remote control controls for other applications. When the displayed information changes, it broadcasts an intent
 with information required to handle the display.<br/>
 Intent contents:<br/>
 Action: ACTION_DISPLAY_INFO_CHANGED<br/>
 Extra:<br/>
 - "com.lornevik.streaming.extra.info": Bundle<br/>
 Contents:<br/>
 "player_state", Integer( LornevikPlayerService.getPlayerState());<br/>
 "seekable", Boolean(LornevikPlayerService.isSeekable()),<br/>
 "large_bitmap", Bitmap(LornevikPlayerService.getDisplayedLargeBitmap()),<br/>
 "small_icon", Integer(LornevikPlayerService.getDisplayedSmallIcon()),<br/>
 "duration", Integer(LornevikPlayerService.getDuration()),<br/>
 "text0", String(LornevikPlayerService.getDisplayedText0()),<br/>
 "text1", String(LornevikPlayerService.getDisplayedText1()),<br/>
 "button_icon", Integer(LornevikPlayerService.getPlaybackIcon())<br/>
 */
public class LornevikPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener,
		MediaPlayer.OnStateChangedListener, MediaPlayer.OnInfoListener,MediaPlayer.OnSeekableChangedListener
{
	//----------------------------------------------------------------------------------------------
	private static final String TAG = Log.makeTag( LornevikPlayerService.class.getSimpleName() );
	//----------------------------------------------------------------------------------------------

	// Values
	private static final int SEEK_TIME = 1000 * 60;

	//----------------------------------------------------------------------------------------------


	private static final int IMAGE_DOWNLOAD_SIZE = 512;
	/**
	 * Both the posted notification and the foreground notification use this ID.
	 * applyNotificationChanges reposts under it, so each update replaces the previous entry, and
	 * releaseNotifications cancels by it.
	 */
	public static final int NOTIFICATION_ID = 1;
	/**
	 * Boolean extra on ACTION_SEEKABLE_CHANGED broadcasts, filled from the player's callback in
	 * onSeekableChanged.
	 */
	public static final String EXTRA_SEEKABLE = "com.lornevik.streaming.extra.seekable";
	/** Holds StationBundle @see StationBundle */
	public static final String EXTRA_STATION = "com.lornevik.streaming.extra.station";
	/** Holds FeedItemBundle @see FeedItemBundle */
	public static final String EXTRA_PODCAST = "com.lornevik.streaming.extra.podcast";
	/**
	 * Int extra on ACTION_PLAYER_STATE_CHANGED holding the player's last error code at the moment
	 * of the state change.
	 */
	public static final String EXTRA_ERROR_CODE = "com.lornevik.streaming.extra.error";
	public static final String EXTRA_MEDIA = "com.lornevik.streaming.extra.media";
	/**
	 * Int extra on ACTION_PLAYER_STATE_CHANGED with the new MediaPlayer state constant.
	 */
	public static final String EXTRA_PLAYER_STATE = "com.lornevik.streaming.extra.state";
	/**
	 * Boolean extra read by setSource. When it is true, play() runs right after the new source is
	 * set. A missing extra counts as false.
	 */
	public static final String EXTRA_AUTO_PLAY = "com.lornevik.streaming.extra.auto_play";
	/**
	 * Int extra read by the intent form of seekTo. Integer.MAX_VALUE is the marker for a missing
	 * extra, so that exact position can never be requested this way.
	 */
	public static final String EXTRA_POSITION = "com.lornevik.streaming.extra.position";
	/**
	 * Start command that registers the media button receiver again. It only has an effect below
	 * Lollipop, where isMediaButtonsEnabled is true.
	 */
	public static final String ACTION_REGISTER_MEDIA_BUTTONS ="com.lornevik.streaming.playerservice.ACTION_REGISTER_MEDIA_BUTTONS";
	/**
	 * Start command actions dispatched in onStartCommand. The same actions are wrapped in the
	 * pending intents built by initPendingIntents for the notification and widget buttons.
	 */
	public static final String ACTION_PAUSE = "com.lornevik.streaming.playerservice.ACTION_PAUSE";
	public static final String ACTION_PLAY = "com.lornevik.streaming.playerservice.ACTION_PLAY";

	/**
	 * Local broadcast sent from onStateChanged when the current player reports a new state. It
	 * carries the state, both source bundles (one of them null) and the last error code.
	 */
	public static final String ACTION_PLAYER_STATE_CHANGED = "com.lornevik.streaming.playerservice.ACTION_PLAYER_STATE_CHANGED";

	/**<p>
	 The intent is usually used to broadcast the current contents of the UI.<br/>
	 The current contents of the UI can be receives by reading the intent extra:<br/>
	 "com.lornevik.streaming.extra.info": Bundle
	 */
	public static final String ACTION_DISPLAY_INFO_CHANGED = "com.lornevik.streaming.playerservice.ACTION_UI_INFO_CHANGED";

	public static final String ACTION_ON_MEDIA_ENHANCED = "com.lornevik.streaming.playerservice.ACTION_ON_MEDIA_ENHANCED";
	/**
	 * Sent by the widget's playback button and by the play/pause media key. togglePlayback chooses
	 * between play and pause from the stored player state.
	 */
	public static final String ACTION_TOGGLE_PLAYBACK = "com.lornevik.streaming.playerservice.ACTION_TOGGLE_PLAYBACK";
	/**
	 * The intent carries EXTRA_PODCAST or EXTRA_STATION. When both are present, the podcast wins
	 * because setSource checks it first.
	 */
	public static final String ACTION_SET_SOURCE = "com.lornevik.streaming.playerservice.ACTION_SET_SOURCE";
	/**
	 * Relative seeks of SEEK_TIME, one minute, in either direction. They come from notification
	 * actions, media keys and the media session.
	 */
	public static final String ACTION_SEEK_BACKWARD = "com.lornevik.streaming.playerservice.ACTION_SEEK_BACKWARD";
	public static final String ACTION_SEEK_FORWARD = "com.lornevik.streaming.playerservice.ACTION_SEEK_FORWARD";
	/**
	 * Absolute seek whose target is read from EXTRA_POSITION.
	 */
	public static final String ACTION_SEEK_TO = "com.lornevik.streaming.playerservice.ACTION_SEEK_TO";
	/**
	 * Local broadcast from onSeekableChanged carrying EXTRA_SEEKABLE.
	 */
	public static final String ACTION_SEEKABLE_CHANGED = "com.lornevik.streaming.sonsgoplayer.ACTION_SEEKABLE_CHANGED";
	/**
	 * Local broadcast that forwards every info event from the current player, with EXTRA_INFO,
	 * EXTRA_INFO_EXTRA and both source bundles.
	 */
	public static final String ACTION_ON_PLAYER_INFO = "com.lornevik.streaming.playerservice.ACTION_ON_PLAYER_INFO";
	/**
	 * Local broadcast from setStation and setPodcast, sent after the new player is set up. It
	 * carries only the bundle of the new source.
	 */
	public static final String ACTION_SOURCE_CHANGED = "com.lornevik.streaming.playerservice.ACTION_SOURCE_CHANGED";
	/**
	 * Holds an int info code on ACTION_ON_PLAYER_INFO but the whole display bundle on
	 * ACTION_DISPLAY_INFO_CHANGED, so readers must pick the type by the action.
	 */
	public static final String EXTRA_INFO = "com.lornevik.streaming.extra.info";
	/**
	 * Int extra paired with EXTRA_INFO on ACTION_ON_PLAYER_INFO.
	 */
	public static final String EXTRA_INFO_EXTRA = "com.lornevik.streaming.extra.info_extra";
	public static final String ACTION_CUE_POINT_RECEIVED = "com.lornevik.streaming.playerservice.ACTION_CUE_POINT_RECEIVED";

	//----------------------------------------------------------------------------------------------

	private long mStartTimestamp;

	/**
	 * Fetched in onCreate. It is used for audio focus, media button registration and the remote
	 * control client.
	 */
	private AudioManager mAudioManager;
	/**
	 * The current player, or null before any source is set or when a podcast had no stream URL.
	 * Every player method in this service checks for null first. It is replaced, never reused,
	 * when the source changes.
	 */
	private LornevikPlayer mLornevikPlayer;
	/**
	 * STATE_RELEASED is the initial state; it maps to PlaybackState.STATE_NONE.
	 */
	private int mPlayerState = MediaPlayer.STATE_RELEASED;

	/**
	 * Edge length in pixels of the compat notification's scaled large icon. It is 96 unless
	 * initNotifications reads the platform's large icon width.
	 */
	private int mNotificationLargeBitmapSize = 96;
	/**
	 * Carries all in-app broadcasts. Only the metadata intent goes through the global
	 * sendBroadcast.
	 */
	private LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * Returned from every onBind, so clients in the same process can call the service's public
	 * methods directly.
	 */
	private final IBinder mBinder = new LocalBinder();
	/**
	 * After setStation or setPodcast, at most one of mStation and mPodcast is non-null, because
	 * each setter clears the other. Both are null until the first source is set.
	 */
	private Bundle mStation;
	private Bundle mPodcast;
	/**
	 * Cleared through setMedia on every source change and exposed by getMedia.
	 */
	private Bundle mMedia;
	/**
	 * Set on a permanent focus loss while connecting or playing. It is consumed by the next focus
	 * gain and cleared by giveUpAudioFocus.
	 */
	private boolean mPlayOnAudioFocusGain;
	/**
	 * Names MediaButtonReceiver. It is set only below Lollipop in initMediaButtons and is reused
	 * as the target of the remote control client's pending intent.
	 */
	private ComponentName mMediaButtonsComponent;
	/**
	 * Opens the launcher activity. It is the content intent of both notification builders and the
	 * click target of the widget body.
	 */
	private PendingIntent mLauncherPendingIntent;
	/**
	 * Podcast cover art, padded to a square. It takes precedence over mStationBitmap as the large
	 * image in updateExternalDisplay.
	 */
	private Bitmap mMediaBitmap;
	/**
	 * Best station logo URL, saved even when no download starts. createStreamPlayerSettings falls
	 * back to it for podcast art.
	 */
	private String mStationBitmapUrl;
	/**
	 * Non-null only while a download is in flight, because each listener callback resets it to
	 * null. mMediaBitmapDownloader follows the same rule.
	 */
	private SquareBitmapDownloader mMediaBitmapDownloader;
	/**
	 * Downloaded station logo, padded to a square. It is the second choice for the large image
	 * after podcast art.
	 */
	private Bitmap mStationBitmap;
	private SquareBitmapDownloader mStationBitmapDownloader;
	private String mCuePointType;
	private Bundle mCuePoint;

	// External Display
	////////////////////////////////////////////////////
	private final Bundle mDisplayInfo = new Bundle();
	/**
	 * Readers over the mDisplayInfo cache of what the displays currently show. Absent keys read as
	 * 0, false or null, and updateExternalDisplay relies on this for its first comparison.
	 */
	private int getDisplayedDuration()
	{
		return mDisplayInfo.getInt( "duration" );
	}
	private Bitmap getDisplayedLargeBitmap()
	{
		// updateExternalDisplay compares this by reference, so a new Bitmap object with identical
		// pixels still counts as a change.
		return mDisplayInfo.getParcelable( "large_bitmap" );
	}
	private int getDisplayedPlayerState()
	{
		return mDisplayInfo.getInt( "player_state" );
	}
	private boolean isDisplayedSeekable()
	{
		return mDisplayInfo.getBoolean( "seekable" );
	}
	private int getDisplayedSmallIcon()
	{
		return mDisplayInfo.getInt( "small_icon" );
	}
	private String getDisplayedText0()
	{
		return mDisplayInfo.getString( "text0" );
	}
	private String getDisplayedText1()
	{
		return mDisplayInfo.getString( "text1" );
	}


	/////////////////////////////////// App Widget ///////////////////////////////////////////////
	private int mAppWidgetLargeImageSize;
	/**
	 * The widget RemoteViews are built once in initAppWidget, changed in place by the update
	 * methods and pushed whole by applyAppWidgetChanges.
	 */
	private AppWidgetManager mAppWidgetManager;
	private ComponentName mAppWidgetComponent;
	private RemoteViews mAppWidgetViews;
	/**
	 * The latest widget scale task. mAppWidgetScaleListener drops results from any other task.
	 */
	private BitmapUtil.ScaleBitmapTask mAppWidgetScaleBitmapTask;



	// Binder
	//----------------------------------------------------------------------------------------------
	public class LocalBinder extends Binder
	{
		/**
		 * Gives bound clients in this process the running service instance itself.
		 */
		public LornevikPlayerService getService()
		{
			return LornevikPlayerService.this;
		}
	}

	// Service Methods
	//----------------------------------------------------------------------------------------------


	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.v( TAG, "Service started." );

		// Fetched before the init steps, because initMediaButtons and initRemoteControl both use
		// the audio manager.
		mAudioManager = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
		mLocalBroadcastManager = LocalBroadcastManager.getInstance( this );

		// The order matters. The pending intents must exist before the widget and notification
		// actions wrap them. initMediaButtons sets the component that the remote control client
		// targets. The media session must exist before initNotifications takes its token for the
		// native media style.
		initPendingIntents();
		initMediaButtons();
		initMediaSession();
		initExternalDisplay();
	}


	@Override
	public void onDestroy()
	{
		// Focus and media buttons are released first, then the session and player, then the
		// displays. Any open playing span is reported last, and sendPlayingDuration does nothing
		// if pause already reported it.
		giveUpAudioFocus();
		unregisterMediaButtons();
		releaseMediaSession();
		releasePlayer();
		releaseExternalDisplay();
		sendPlayingDuration();
		Log.v( TAG, "Service stopped." );
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved( Intent rootIntent )
	{
		super.onTaskRemoved( rootIntent );

		// When the user removes the app's task, the service stops itself and clears the widget,
		// notification and remote control right here.
		stopSelf();
		releaseExternalDisplay();
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return mBinder;
	}

	private void sendPlayingDuration()
	{
		// Measured on the monotonic clock since the last play call; a span is reported once.
		if( mStartTimestamp == 0 ) return;
		// play() overwrites the start time on every call, so two plays in a row without a pause
		// measure only from the second. Example: play at an elapsed time of 10000 ms and pause at
		// 70000 ms reports 60000 ms.
		long elapsed = SystemClock.elapsedRealtime() - mStartTimestamp;
		mStartTimestamp = 0;
		GoogleAnalyticsUtil.sendPlayingDuration( getApplication(), elapsed );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// A null intent or a null action is ignored, and the service still returns
		// START_NOT_STICKY.
		String action = intent == null ? null : intent.getAction();
		if( action != null )
		{
			switch( action )
			{
				case ACTION_PLAY:
					play();
					break;
				case ACTION_PAUSE:
					pause();
					break;
				case ACTION_TOGGLE_PLAYBACK:
					togglePlayback();
					break;
				case ACTION_SET_SOURCE:
					setSource( intent );
					break;
				case ACTION_SEEK_BACKWARD:
					seekBackward();
					break;
				case ACTION_SEEK_FORWARD:
					seekForward();
					break;
				case ACTION_SEEK_TO:
					seekTo( intent );
					break;
				case ACTION_REGISTER_MEDIA_BUTTONS:
					registerMediaButtons();
					break;
				default:
					Assert.fail( TAG, "Unknown action: " + action );
					break;
			}
		}
		// START_NOT_STICKY means the system does not recreate the service after its process is
		// killed, so a restart needs a new start command.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Delegates to the player's own fixed backward jump. Without a player it only logs a warning,
	 * whereas the other seek methods return silently.
	 */
	public void seekToFifteenSecondsBack() {
		if( mLornevikPlayer == null )
		{
			Log.w( TAG, "Can't seek the playback without a valid station." );
			return;
		}

		mLornevikPlayer.seekToFifteenSecondsBack();
	}


	/**
	 * The podcast extra is checked first, so an intent with both bundles sets the podcast and
	 * ignores the station.
	 */
	public void setSource( Intent intent )
	{
		if( intent == null )
		{
			return;
		}

		Bundle podcast = intent.getBundleExtra( EXTRA_PODCAST );
		if( podcast != null )
		{
			setPodcast( podcast );
		}
		else
		{
			Bundle station = intent.getBundleExtra( EXTRA_STATION );
			if( station != null )
			{
				setStation( station );
			}
			else
			{
				Assert.fail( TAG, "Can change the source without providing a station or a podcast." );
			}
		}

		// Autoplay runs after the source change. If the new source produced no player, play() only
		// logs and returns.
		boolean autoplay = intent.getBooleanExtra( EXTRA_AUTO_PLAY, false );
		if( autoplay )
		{
			play();
		}
	}

	// Player Listeners
	//----------------------------------------------------------------------------------------------

	@Override
	public void onStateChanged( final MediaPlayer mediaPlayer, final int state )
	{
		// Events from a player that has since been replaced are dropped by this identity check.
		if( mLornevikPlayer != mediaPlayer )
		{
			return;
		}

		final int oldState = mPlayerState;
		// A repeated report of the same state causes no display update and no broadcast.
		if( oldState == state )
		{
			return;
		}

		// Stored before updateExternalDisplay runs, because that method compares mPlayerState with
		// the displayed state to decide what to push.
		mPlayerState = state;


		updateExternalDisplay();



		// On error the service leaves the foreground, as pause does. stopServiceForeground only
		// acts when foreground mode is enabled, and it keeps the notification.
		if( state == MediaPlayer.STATE_ERROR )
		{
			stopServiceForeground();
		}



		Intent intent = new Intent( ACTION_PLAYER_STATE_CHANGED );
		intent.putExtra( EXTRA_PLAYER_STATE, state );
		intent.putExtra( EXTRA_PODCAST, mPodcast );
		intent.putExtra( EXTRA_STATION, mStation );
		// The last error code is sent with every state, not only STATE_ERROR, so receivers should
		// check the state before reading it.
		int errorCode = mediaPlayer.getLastErrorCode();
		intent.putExtra( EXTRA_ERROR_CODE, errorCode );

		mLocalBroadcastManager.sendBroadcast( intent );
	}



	@Override
	public void onSeekableChanged( MediaPlayer player, boolean isSeekable )
	{
		// Like the other listeners, this ignores events from any player other than the current
		// one.
		if( mLornevikPlayer != player )
		{
			return;
		}

		Log.i(TAG,"seekable---------------------///////////////////////: " + isSeekable );

		Intent intent = new Intent( ACTION_SEEKABLE_CHANGED );
		intent.putExtra( EXTRA_SEEKABLE, isSeekable );
		mLocalBroadcastManager.sendBroadcast( intent );
	}



	@Override
	public void onInfo( final MediaPlayer mediaPlayer, final int info, final int extra )
	{
		if( mLornevikPlayer != mediaPlayer )
		{
			return;
		}

		// Only this one info code refreshes the external display before forwarding. Every info
		// that passes the identity check is forwarded to the UI below.
		if( info == 272 )
		{
			updateExternalDisplay();
		}

		// Pass info to the UI.
		Intent intent = new Intent( ACTION_ON_PLAYER_INFO );
		intent.putExtra( EXTRA_INFO, info );
		intent.putExtra( EXTRA_INFO_EXTRA, extra );
		intent.putExtra( EXTRA_PODCAST, mPodcast );
		intent.putExtra( EXTRA_STATION, mStation );
		mLocalBroadcastManager.sendBroadcast( intent );

	}

	// Player Methods
	//----------------------------------------------------------------------------------------------

	public void play()
	{
		// Without a player there is nothing to start. setStation or setPodcast must run first and
		// produce a player.
		if( mLornevikPlayer == null )
		{
			Log.w( TAG, "Can't start the playback without a valid source." );
			return;
		}

		mLornevikPlayer.play();
		// Focus is requested after playback starts. A granted request is handled right away
		// through the GAIN case, which registers media buttons and sets full volume.
		requestAudioFocus();
		startServiceForeground();
		// Marks the start of the playing span that sendPlayingDuration reports on pause or
		// destroy.
		mStartTimestamp = SystemClock.elapsedRealtime();
	}

	/**
	 * Pause keeps audio focus; only onDestroy gives it up. With no player, none of the three steps
	 * run.
	 */
	public void pause()
	{
		if( mLornevikPlayer != null )
		{
			mLornevikPlayer.pause();
			stopServiceForeground();
			sendPlayingDuration();
		}
	}

	public void togglePlayback()
	{
		// These four states start playback. Every other state, including STATE_RELEASED, pauses.
		switch( mPlayerState )
		{
			case MediaPlayer.STATE_COMPLETED:
			case MediaPlayer.STATE_ERROR:
			case MediaPlayer.STATE_STOPPED:
			case MediaPlayer.STATE_PAUSED:
				play();
				break;
			default:
				pause();
				break;
		}
	}

	public int getPlayerState()
	{
		return mPlayerState;
	}

	/**
	 * Releases the current player and clears the field, so later calls fall into the null checks
	 * instead of using a released player.
	 */
	private void releasePlayer()
	{
		if( mLornevikPlayer != null )
		{
			if( Debug.isDebugMode() )
			{
				// Debug builds log which stream is being dropped, and an absent URL is logged as
				// an empty string.
				Bundle settings = mLornevikPlayer.getSettings();
				String url = settings.getString( "StreamUrl" );
				if( url == null ) url = "";
				Log.d( TAG, "Releasing player: " + url );
			}

			mLornevikPlayer.release();
			mLornevikPlayer = null;
		}
	}

	/**
	 * The source counts as valid when the settings hold a non-empty StreamUrl (podcasts) or
	 * contain an arrayListUrls key at all (stations). applyNotificationChanges posts nothing until
	 * this is true.
	 */
	public boolean isSourceValid()
	{
		if( mLornevikPlayer == null )
		{
			return false;
		}

		Bundle settings = mLornevikPlayer.getSettings();
		if( settings == null )
		{
			return false;
		}

		return !TextUtils.isEmpty(settings.getString("StreamUrl")) || settings.containsKey("arrayListUrls");
	}

	private void seekBackward()
	{
		if( mLornevikPlayer != null )
		{
			// A relative seek of SEEK_TIME back, matching seekForward.
			mLornevikPlayer.seek( -SEEK_TIME );
		}
	}

	public void seekForward()
	{
		if( mLornevikPlayer != null )
		{
			mLornevikPlayer.seek( SEEK_TIME );
		}
	}

	private void seekTo( Intent intent )
	{
		if( mLornevikPlayer == null )
		{
			return;
		}

		// A missing EXTRA_POSITION leaves the MAX_VALUE default, and no seek happens.
		int position = intent.getIntExtra( EXTRA_POSITION, Integer.MAX_VALUE );
		if( position != Integer.MAX_VALUE )
		{
			mLornevikPlayer.seekTo( position );
		}
	}

	/**
	 * Binder form of seeking. The media session's onSeekTo also uses it after narrowing its long
	 * position to int.
	 */
	public void seekTo( int position )
	{
		if( mLornevikPlayer != null )
		{
			mLornevikPlayer.seekTo( position );
		}
	}

	/**
	 * False without a player. updateExternalDisplay stores this value as the displayed seekable
	 * flag.
	 */
	public boolean isSeekable()
	{
		return mLornevikPlayer != null && mLornevikPlayer.isSeekable();
	}

	public int getDuration()
	{
		// Returns -1 without a player. updateExternalDisplay caches the value as the displayed
		// duration, and applyMediaSessionUiChanges passes it to the session for podcasts.
		return mLornevikPlayer == null ? -1 : mLornevikPlayer.getDuration();
	}

	public int getPosition()
	{
		// Returns 0 without a player. The value is the playback position given to the media
		// session on each display update.
		return mLornevikPlayer == null ? 0 : mLornevikPlayer.getPosition();
	}

	// Source
	//----------------------------------------------------------------------------------------------

	public Bundle getStation()
	{
		return mStation;
	}

	public Bundle getMedia()
	{
		return mMedia;
	}


	public void setStation(Bundle station )
	{
		// Do nothing if the station is the same.
		if( StationBundle.equals( mStation, station ) )
		{
			return;
		}

		// Drop the previous player, media and station logo.
		releasePlayer();
		// setMedia(null) also cancels any cover-art download that is still running for the
		// previous source.
		setMedia( null );
		mStationBitmapUrl = null;
		// Clearing the logo before the display update makes the old station's artwork drop out
		// straight away, in favour of the app icon.
		mStationBitmap = null;
		mPodcast = null;

		// Set the current station and display it.
		mStation = station;
		// The display refresh and the logo download run before the new player exists, so
		// isSeekable and getDuration see no player here and report false and -1.
		updateExternalDisplay();
		downloadStationBitmap();

		// createStationPlayerSettings always returns a bundle, so every new station gets a player.
		Bundle playerSettings = createStationPlayerSettings( station );
		if( playerSettings != null )
		{
			// The service registers for all three callbacks, and each handler ignores events from
			// any other player instance.
			mLornevikPlayer = new LornevikPlayer( this, playerSettings );
			mLornevikPlayer.setOnInfoListener( this );
			mLornevikPlayer.setOnStateChangedListener( this );
			mLornevikPlayer.setOnSeekableChangedListener( this );
		}

		// Only EXTRA_STATION is attached, so listeners find no podcast extra.
		Intent intent = new Intent( ACTION_SOURCE_CHANGED );
		intent.putExtra( EXTRA_STATION, mStation );
		mLocalBroadcastManager.sendBroadcast( intent );
	}

	/**
	 * Maps station keys to player keys: Broadcaster, DisplayName and StreamUrls become
	 * broadcaster, station_name and arrayListUrls. No StreamUrl is set, so isSourceValid relies on
	 * the arrayListUrls key for stations.
	 */
	private static Bundle createStationPlayerSettings(Bundle station )
	{
		getBestImageUrl( station.getBundle( "Image" ) );

		Bundle playerSettings = new Bundle();
		playerSettings.putString( "broadcaster", station.getString( "Broadcaster" ) );
		playerSettings.putString( "station_name", station.getString( "DisplayName" ) );
		playerSettings.putStringArrayList("arrayListUrls", station.getStringArrayList( "StreamUrls" ));

		return playerSettings;
	}

	/**
	 * Cancels the cover-art download before clearing the bitmap, so a late result from the old
	 * source cannot overwrite art for the new one.
	 */
	private void setMedia( final Bundle media )
	{
		cancelDownload( mMediaBitmapDownloader );
		mMediaBitmap = null;
		mMedia = media;
	}

	public Bundle getPodcast() { return mPodcast; }

	public void setPodcast( Bundle podcast )
	{
		// Do nothing if the podcast is the same.
		if( FeedItemBundle.equals( mPodcast, podcast ) )
		{
			return;
		}


		// Same teardown as setStation, except that the station logo and its URL are kept. A
		// podcast without cover art therefore shows the last station's logo, and
		// createStreamPlayerSettings falls back to that URL.
		releasePlayer();
		setMedia( null );
		mStation = null;
		mPodcast = podcast;
		updateExternalDisplay();
		// Starts the cover-art download for the podcast's image, or clears mMediaBitmap when there
		// is no usable image URL.
		downloadPodcastBitmap();

		Bundle playerSettings = createStreamPlayerSettings( podcast );
		// Marks the settings as podcast playback for LornevikPlayer.
		playerSettings.putBoolean( "isPodcast", true );
		String streamUrl = playerSettings.getString( "StreamUrl" );
		// Without a stream URL no player is created; mLornevikPlayer stays null and play() only
		// logs.
		if( !TextUtils.isEmpty( streamUrl ) )
		{
			Log.d( TAG, "Creating player for stream: " + streamUrl );
			mLornevikPlayer = new LornevikPlayer( this, playerSettings );
			mLornevikPlayer.setOnInfoListener( this );
			mLornevikPlayer.setOnStateChangedListener( this );
			mLornevikPlayer.setOnSeekableChangedListener( this );
		}

		Intent intent = new Intent( ACTION_SOURCE_CHANGED );
		intent.putExtra( EXTRA_PODCAST, mPodcast );
		mLocalBroadcastManager.sendBroadcast( intent );
	}


	/**
	 * Builds the podcast player settings. MediaUrl becomes both StreamUrl and the only entry of
	 * arrayListUrls, and MimeType is copied across.
	 */
	private Bundle createStreamPlayerSettings(Bundle podcastBundle )
	{
		Bundle imageBundle = podcastBundle.getBundle( "Image" );
		String imageUrl = getBestImageUrl( imageBundle );
		// Uses the current station logo URL when the podcast has no usable image variant.
		if( imageUrl == null )
		{
			imageUrl = mStationBitmapUrl;
		}

		Bundle metadata = new Bundle();
		metadata.putString( MediaMetadata.METADATA_KEY_ART_URI, imageUrl );
		metadata.putString( MediaMetadata.METADATA_KEY_TITLE, podcastBundle.getString( "Title" ) );

		{
			int duration = podcastBundle.getInt( "Duration" );
			// Only positive durations are copied, so the 0 returned for a missing key is skipped.
			if( duration > 0 )
			{
				metadata.putLong( MediaMetadata.METADATA_KEY_DURATION, duration);
			}
		}

		String streamUrl = podcastBundle.getString( "MediaUrl" );
		ArrayList<String> list = new ArrayList<String>();
		// A null MediaUrl still adds one null entry, so arrayListUrls always has exactly one
		// element here.
		list.add(streamUrl);

		Bundle settings = new Bundle();
		settings.putString( "StreamUrl", streamUrl );
		settings.putStringArrayList( "arrayListUrls",list);
		settings.putString( "MimeType", podcastBundle.getString( "MimeType" ) );

		return settings;
	}

	//----------------------------------------------------------------------------------------------
	private void initPendingIntents()
	{
		// Each service pending intent differs by action. PendingIntent matching compares actions,
		// so they stay distinct even though all share request code 1.
		Intent launcherIntent = ApplicationUtil.createLauncherActivityIntent( this );
		mLauncherPendingIntent = PendingIntent.getActivity( getApplicationContext(), 0, launcherIntent,
				PendingIntent.FLAG_UPDATE_CURRENT );

		{
			Intent intent = new Intent( this, LornevikPlayerService.class );
			intent.setAction( ACTION_PLAY );
			mPlayPendingIntent = PendingIntent.getService( this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT );
		}

		{
			Intent intent = new Intent( this, LornevikPlayerService.class );
			intent.setAction( ACTION_PAUSE );
			mPausePendingIntent = PendingIntent.getService( this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT );
		}

		{
			Intent intent = new Intent( this, LornevikPlayerService.class );
			intent.setAction( ACTION_TOGGLE_PLAYBACK );
			mTogglePlaybackPendingIntent = PendingIntent.getService( this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT );
		}

		{
			Intent intent = new Intent( this, LornevikPlayerService.class );
			intent.setAction( ACTION_SEEK_BACKWARD );
			// The seek intents use flag 0 rather than FLAG_UPDATE_CURRENT. They carry no extras,
			// so there is nothing to update either way.
			mSeekBackwardPendingIntent = PendingIntent.getService( this, 1, intent, 0 );
		}

		{
			Intent intent = new Intent( this, LornevikPlayerService.class );
			intent.setAction( ACTION_SEEK_FORWARD );
			mSeekForwardPendingIntent = PendingIntent.getService( this, 1, intent, 0 );
		}

	}

	/////////////////////////////////// Audio Focus ///////////////////////////////////////////////

	private void requestAudioFocus()
	{
		// Requests permanent focus on the music stream. A granted result is handled here by
		// running the GAIN case directly.
		int result = mAudioManager.requestAudioFocus( this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN );
		if( result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ) onAudioFocusChange( AudioManager.AUDIOFOCUS_GAIN );
	}

	private void giveUpAudioFocus()
	{
		// Clearing the flag keeps a pending resume from firing on a later focus gain.
		mPlayOnAudioFocusGain = false;
		mAudioManager.abandonAudioFocus( this );
	}

	@Override
	public void onAudioFocusChange( int focusChange )
	{
		switch( focusChange )
		{
			case AudioManager.AUDIOFOCUS_GAIN:
				Log.i( TAG, "Audio focus gain" );

				registerMediaButtons();
				// Restores full volume after a duck to 0.2 or a transient mute to 0.0.
				setVolume( 1.0f );
				if( mPlayOnAudioFocusGain )
				{
					// Clear flag before 'play'. 'play' requests the same audio focus.
					mPlayOnAudioFocusGain = false;
					play();
				}
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				Log.i( TAG, "Audio focus lost" );

				// Save the current state and pause/stop.
				int state = getPlayerState();
				// Remember whether playback was active (connecting or playing), so a later GAIN
				// resumes it.
				mPlayOnAudioFocusGain = state == MediaPlayer.STATE_CONNECTING
						|| state == MediaPlayer.STATE_PLAYING;
				pause();
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				Log.i( TAG, "Audio focus lost transient can duck" );

				// Set low volume.
				setVolume( 0.2f );
				break;

			// A transient loss mutes instead of pausing, so the player state stays unchanged. The
			// next GAIN restores volume 1.0.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				Log.i( TAG, "Audio focus lost transient" );

				// Set mute volume.
				setVolume( 0.0f );
				break;
		}
	}

	private void setVolume( float value )
	{
		if( mLornevikPlayer != null ) mLornevikPlayer.setVolume( value );
	}

	// Service foreground
	//----------------------------------------------------------------------------------------------

	private static boolean isForegroundServiceEnabled()
	{
		// Foreground mode is switched off, so startServiceForeground and stopServiceForeground do
		// nothing.
		return false;
	}

	private void startServiceForeground()
	{
		if( isForegroundServiceEnabled() )
		{
			// The ID must not be zero. The foreground notification and the posted one would share
			// NOTIFICATION_ID.
			startForeground( NOTIFICATION_ID, mNotificationCompatBuilder.build() );
		}
	}

	private void stopServiceForeground()
	{
		if( isForegroundServiceEnabled() )
		{
			// Keep the notification visible.
			boolean removeNotification = false;
			stopForeground( removeNotification );
		}
	}

	// External Display
	//----------------------------------------------------------------------------------------------

	private void initExternalDisplay()
	{
		// The widget comes first, then the notifications, then the remote control.
		// initNotifications needs the media session that onCreate created earlier.
		initAppWidget();
		initNotifications();
		initRemoteControl();
	}

	private void releaseExternalDisplay()
	{
		releaseAppWidget();
		releaseNotifications();
		releaseRemoteControl();
	}


	private void updateExternalDisplay()
	{
		// Source (MEDIA stream and image)
		//--------------------------------------------
		// Get the required extra metadata.
		String text0 = null;
		String text1 = null;
		if( mStation != null )
		{
			text0 = mStation.getString( "DisplayName" );
			text1 = mStation.getString( "Genre" );
			// Fall back to the description when there is no genre.
			if (TextUtils.isEmpty(text1))
			{
				text1 = mStation.getString( "Description" );
			}
		}
		else if( mPodcast != null )
		{
			text0 = mPodcast.getString( "Title" );

		}

		else
		{
			text0 = ApplicationUtil.getName( this );
		}

		// Get the bitmap if it is available.
		Bitmap largeBitmap = mMediaBitmap;
		if( largeBitmap == null )
		{
			largeBitmap = mStationBitmap;
		}
		if( largeBitmap == null )
		{
			largeBitmap = ApplicationUtil.getIconBitmap( this );
		}

		// The small icon is fixed, so after the first call its section never changes again.
		int smallIconResId = R.drawable.streaming_ic_status_playing;

		// Counts the changed sections. The apply steps and the broadcast run only when at least
		// one section changed.
		int numDisplayChanges = 0;

		// MEDIA state
		//--------------------------------------------
		boolean seekable = isSeekable();
		// mDisplayInfo starts empty, so the stored state reads 0 while mPlayerState starts at
		// STATE_RELEASED. The first call therefore always pushes the state section.
		if( getDisplayedPlayerState() != mPlayerState || isDisplayedSeekable() != seekable )
		{
			numDisplayChanges++;
			mDisplayInfo.putBoolean( "seekable", seekable );
			// The button icon is recomputed together with state and seekable, because
			// getPlaybackIcon depends on both.
			mDisplayInfo.putInt( "button_icon", getPlaybackIcon( mPlayerState ) );
			mDisplayInfo.putInt( "player_state", mPlayerState );
			// The per-display update methods read back from mDisplayInfo, so the put calls above
			// must come before them.
			updateAppWidgetPlayerState();
			updateNotificationPlayerState();
			updateRemoteControlPlayerState();
		}

		// MEDIA bitmap
		//----------------------------------
		if( getDisplayedLargeBitmap() != largeBitmap )
		{
			numDisplayChanges++;
			mDisplayInfo.putParcelable( "large_bitmap", largeBitmap );
			updateAppWidgetLargeBitmap();
			updateNotificationLargeBitmap();
			updateRemoteControlLargeBitmap();
		}

		// Small icon
		//----------------------------------
		if( getDisplayedSmallIcon() != smallIconResId )
		{
			++numDisplayChanges;
			mDisplayInfo.putInt( "small_icon", smallIconResId );
			updateNotificationSmallIcon();
		}

		// Main text 0
		//----------------------------------
		if( !TextUtils.equals( getDisplayedText0(), text0 ) )
		{
			++numDisplayChanges;
			mDisplayInfo.putString( "text0", text0 );
			updateAppWidgetText0();
			updateNotificationText0();
			updateRemoteControlText0();
		}

		// Main text 1
		//----------------------------------
		if( !TextUtils.equals( getDisplayedText1(), text1 ) )
		{
			++numDisplayChanges;
			mDisplayInfo.putString( "text1", text1 );
			updateAppWidgetText1();
			updateNotificationText1();
			updateRemoteControlText1();
		}

		// Duration
		//----------------------------------
		int duration = getDuration();
		if( getDisplayedDuration() != duration )
		{
			++numDisplayChanges;
			mDisplayInfo.putInt( "duration", duration );
		}

		// Once anything changed, every display is applied as a whole. For example, a new logo
		// alone still reposts the notification and rebuilds the media session metadata.
		if( numDisplayChanges > 0 )
		{
			applyAppWidgetChanges();
			applyNotificationChanges();
			applyRemoteControlChanges();
			applyMediaSessionUiChanges();
			applyMetadataIntentChanges();

			Intent intent = new Intent( ACTION_DISPLAY_INFO_CHANGED );
			// Receivers get the whole info bundle, with the keys listed in the class comment.
			intent.putExtra( EXTRA_INFO, mDisplayInfo );
			mLocalBroadcastManager.sendBroadcast( intent );
		}
	}

	/**
	 * Returns the cache object itself, which updateExternalDisplay diffs against, so callers
	 * should only read it.
	 */
	public Bundle getDisplayedInfo()
	{
		return mDisplayInfo;
	}





	/**
	 * Connecting and playing show pause when seeking is possible and stop otherwise; every other
	 * state shows play.
	 */
	private int getPlaybackIcon( int playerState )
	{
		switch( playerState )
		{
			case MediaPlayer.STATE_CONNECTING:
			case MediaPlayer.STATE_PLAYING:
				// Reads the player directly, not the displayed seekable flag. The result is the
				// stop icon for non-seekable streams and the pause icon otherwise.
				if( mLornevikPlayer != null && mLornevikPlayer.isSeekable() )
				{
					return R.drawable.streaming_ic_media_pause;
				}
				else return R.drawable.streaming_ic_media_stop;
		}
		return R.drawable.streaming_ic_media_play;
	}

	// Media Resource
	//----------------------------------------------------------------------------------------------

	private static String getBestImageUrl( Bundle imageBundle )
	{
		// Asks ImageBundle for the variant matching a 512 px width and returns its Url, or null
		// when no variant comes back.
		Bundle bestVariant = ImageBundle.getImageVariantFromWidth( imageBundle, IMAGE_DOWNLOAD_SIZE );
		if( bestVariant == null )
		{
			return null;
		}
		return bestVariant.getString( "Url" );
	}

	private boolean isDownloading( BitmapDownloader downloader, String url )
	{
		// True only when a download is running for exactly this non-null URL. The callers use it
		// to avoid restarting the same download.
		return downloader != null && url != null && TextUtils.equals( url, downloader.getUrl() );
	}

	private void cancelDownload( BitmapDownloader downloader )
	{
		if( downloader != null )
		{
			downloader.cancel( true );
		}
	}

	private void downloadStationBitmap()
	{
		// Do nothing without a station.
		if( mStation == null )
		{
			return;
		}

		Bundle bestImage = mStation.getBundle( "Image" );
		String imageUrl = getBestImageUrl( bestImage );

		// Save the image URL even if it is not downloading.
		mStationBitmapUrl = imageUrl;

		// Do nothing if the same image is being downloaded now.
		if( isDownloading( mStationBitmapDownloader, imageUrl ) )
		{
			return;
		}
		// A different URL cancels the running download before a new one starts, so at most one
		// station logo download is in flight.
		cancelDownload( mStationBitmapDownloader );

		if( imageUrl == null )
		{
			Log.d( TAG, "No station bitmap URL" );

			// Set station logo to null.
			if( mStationBitmap != null )
			{
				mStationBitmap = null;
				updateExternalDisplay();
			}
		}
		else
		{
			// Valid station logo URL.
			mStationBitmapDownloader = new SquareBitmapDownloader( mStationBitmapDownloadListener, bestImage.getLong( "HttpCacheMaxAge" ) );
			BitmapDownloader.execute( mStationBitmapDownloader, imageUrl );
		}
	}

	private void downloadPodcastBitmap()
	{
		Bundle imageBundle = mPodcast != null ? mPodcast.getBundle( "Image" ) : null;
		// With no podcast the image bundle is null, and downloadMediaBitmap then handles whatever
		// getBestImageUrl returns for it.
		downloadMediaBitmap( imageBundle );
	}

	private void downloadMediaBitmap( Bundle imageBundle )
	{
		String imageUrl = getBestImageUrl( imageBundle );

		// Do nothing if it is being downloaded now.
		if( isDownloading( mMediaBitmapDownloader, imageUrl ) )
		{
			return;
		}
		cancelDownload( mMediaBitmapDownloader );

		if( imageUrl == null )
		{
			if( mMediaBitmap != null )
			{
				mMediaBitmap = null;
				updateExternalDisplay();
			}
		}
		else
		{
			// Valid MEDIA URL.
			mMediaBitmapDownloader = new SquareBitmapDownloader( mMediaBitmapDownloadListener, imageBundle.getLong( "HttpCacheMaxAge" ) );
			// Podcast art is sampled toward 512 by 512 before SquareBitmapDownloader pads it to a
			// square.
			mMediaBitmapDownloader.setSampledSize( IMAGE_DOWNLOAD_SIZE, IMAGE_DOWNLOAD_SIZE );
			BitmapDownloader.execute( mMediaBitmapDownloader, imageUrl );
		}
	}

	private final BitmapDownloader.OnDownloadListener mStationBitmapDownloadListener = new BitmapDownloader.OnDownloadListener()
	{
		@Override
		public void onDownloadCompleted( final String url, final Bitmap bitmap )
		{
			// Clearing the field first lets a later request for the same URL start a new download.
			// A null bitmap keeps the previous logo.
			mStationBitmapDownloader = null;
			if( bitmap != null )
			{
				// Change station logo.
				mStationBitmap = bitmap;
				updateExternalDisplay();
			}
		}

		@Override
		public void onDownloadFailed( final String url )
		{
			mStationBitmapDownloader = null;
			Log.d( TAG, "Station bitmap download FAILED: " + url );
		}

		@Override
		public void onDownloadCancelled( final String url )
		{
			mStationBitmapDownloader = null;
		}
	};

	private final BitmapDownloader.OnDownloadListener mMediaBitmapDownloadListener = new BitmapDownloader.OnDownloadListener()
	{
		@Override
		public void onDownloadCompleted( final String url, final Bitmap bitmap )
		{
			// Same pattern as the station listener. A null result leaves the current cover art
			// unchanged.
			mMediaBitmapDownloader = null;
			if( bitmap != null )
			{
				// Change MEDIA logo.
				mMediaBitmap = bitmap;
				updateExternalDisplay();
			}
		}

		@Override
		public void onDownloadFailed( final String url )
		{
			mMediaBitmapDownloader = null;
			Log.d( TAG, "Cover art download FAILED: " + url );
		}

		@Override
		public void onDownloadCancelled( final String url )
		{
			mMediaBitmapDownloader = null;
		}
	};

	// Media Session / Metadata Intent
	//----------------------------------------------------------------------------------------------

	private static boolean isMediaSessionEnabled()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	private PlaybackState.Builder mMediaSessionStateBuilder;
	private MediaSession mMediaSession;

	private final Date mDate = new Date();
	/**
	 * Reused by applyMediaSessionUiChanges to format podcast timestamps with milliseconds and a
	 * numeric zone offset such as +0000, always with English digits.
	 */
	private final SimpleDateFormat RFC3339_FORMAT = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH );
	private Notification.MediaStyle mNotificationMediaStyle;
	private RemoteControlClient mRemoteControlClient;

	private void initMediaSession()
	{
		if( isMediaSessionEnabled() )
		{
			mMediaSessionStateBuilder = new PlaybackState.Builder();
			// Starts in STATE_NONE with an unknown position until the first display update sets
			// the real state.
			mMediaSessionStateBuilder.setState( PlaybackState.STATE_NONE, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f );

			mMediaSession = new MediaSession( getApplicationContext(), TAG );
			// The session is active from creation and handles media buttons and transport controls
			// from Lollipop on.
			mMediaSession.setActive( true );
			mMediaSession.setFlags( MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS );

			mMediaSession.setCallback( new MediaSession.Callback()
			{
				@Override
				public void onPlay()
				{
					LornevikPlayerService.this.play();
				}

				@Override
				public void onPause()
				{
					LornevikPlayerService.this.pause();
				}

				@Override
				public void onStop()
				{
					// Stop maps to pause, the same as the STOP media key below Lollipop.
					LornevikPlayerService.this.pause();
				}

				@Override
				public void onRewind()
				{
					LornevikPlayerService.this.seekBackward();
				}

				@Override
				public void onFastForward()
				{
					LornevikPlayerService.this.seekForward();
				}

				@Override
				public void onSeekTo( long pos )
				{
					// The long position is narrowed to int for the player.
					LornevikPlayerService.this.seekTo( (int)pos );
				}
			} );
		}
	}

	private void releaseMediaSession()
	{
		if( isMediaSessionEnabled() )
		{
			mMediaSession.release();
		}
	}

	private void applyMediaSessionUiChanges()
	{
		if( !isMediaSessionEnabled() )
		{
			return;
		}

		// Basic metadata.
		MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

		// For a station, and when there is no source, the displayed texts become title and artist.
		// A podcast uses its Title, the player duration and an optional date, with no artist.
		if( mStation != null )
		{
			metadataBuilder.putString( MediaMetadata.METADATA_KEY_TITLE, getDisplayedText0() );
			metadataBuilder.putString( MediaMetadata.METADATA_KEY_ARTIST, getDisplayedText1() );
		}
		else if( mPodcast != null )
		{
			metadataBuilder.putLong( MediaMetadata.METADATA_KEY_DURATION, getDuration() );

			metadataBuilder.putString( MediaMetadata.METADATA_KEY_ARTIST, null );
			metadataBuilder.putString( MediaMetadata.METADATA_KEY_TITLE, mPodcast.getString( "Title" ) );

			long timestamp = mPodcast.getLong( "Timestamp" );
			// The timestamp is treated as epoch milliseconds, and zero or a missing key leaves the
			// date out.
			if( timestamp > 0 )
			{
				mDate.setTime( timestamp );
				metadataBuilder.putString( MediaMetadata.METADATA_KEY_DATE, RFC3339_FORMAT.format( mDate ) );
			}
		}
		else
		{
			metadataBuilder.putString( MediaMetadata.METADATA_KEY_TITLE, getDisplayedText0() );
			metadataBuilder.putString( MediaMetadata.METADATA_KEY_ARTIST, getDisplayedText1() );
		}

		// Playback state.
		long actions = PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY;
		if( isDisplayedSeekable() )
		{
			actions |= PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND;
		}
		int state = playerToPlaybackState( mPlayerState );
		// The position is read live from the player on every update, not from the cache.
		int pos = getPosition();
		float speed = 1.0f;

		mMediaSessionStateBuilder.setActions( actions );
		mMediaSessionStateBuilder.setState( state, pos, speed );

		// Bitmap
		metadataBuilder.putBitmap( MediaMetadata.METADATA_KEY_ART, getDisplayedLargeBitmap() );

		mMediaSession.setMetadata( metadataBuilder.build() );
		mMediaSession.setPlaybackState( mMediaSessionStateBuilder.build() );
	}

	private static int playerToPlaybackState( int playerState )
	{
		switch( playerState )
		{
			// Both completed and paused map to STATE_PAUSED.
			case MediaPlayer.STATE_COMPLETED:
				return PlaybackState.STATE_PAUSED;
			case MediaPlayer.STATE_CONNECTING:
				return PlaybackState.STATE_CONNECTING;
			case MediaPlayer.STATE_ERROR:
				return PlaybackState.STATE_ERROR;
			case MediaPlayer.STATE_PLAYING:
				return PlaybackState.STATE_PLAYING;
			case MediaPlayer.STATE_RELEASED:
				return PlaybackState.STATE_NONE;
			case MediaPlayer.STATE_STOPPED:
				return PlaybackState.STATE_STOPPED;
			case MediaPlayer.STATE_PAUSED:
				return PlaybackState.STATE_PAUSED;
			default:
				// Unknown states are reported through Assert and shown as STATE_NONE.
				Assert.failUnhandledValue( TAG, playerState );
				return PlaybackState.STATE_NONE;
		}
	}

	// Metadata Intent
	//----------------------------------------------------------------------------------------------

	private final Bundle mMetadataIntentBundle = new Bundle();
	/**
	 * Sent with the global sendBroadcast, so unlike the local broadcasts it reaches other apps.
	 * The same intent object is reused for every update.
	 */
	private final Intent mMetadataIntent = new Intent( "com.android.music.metachanged" );
	private void applyMetadataIntentChanges()
	{
		// Track, artist, album and duration are removed on each call and never added back here, so
		// only playing and scrobbling_source are sent.
		mMetadataIntentBundle.remove( "track" );
		mMetadataIntentBundle.remove( "artist" );
		mMetadataIntentBundle.remove( "album" );
		mMetadataIntentBundle.remove( "duration" );

		// Playing.
		mMetadataIntentBundle.putBoolean( "playing", getPlayerState() == MediaPlayer.STATE_PLAYING );


		mMetadataIntentBundle.putString( "scrobbling_source", getPackageName() );
		mMetadataIntent.putExtras( mMetadataIntentBundle );
		sendBroadcast( mMetadataIntent );
	}

	// Notifications (Native / Compat)
	//----------------------------------------------------------------------------------------------

	private static boolean isMediaNotificationEnabled()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	private static boolean isNotificationCompatImageEnabled()
	{
		// && binds tighter than ||, so this is true on API 14 to 20 and on Oreo and later. On API
		// 21 and up the native notification path runs anyway, so the compat image scaling only
		// happens on 14 to 20.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	/**
	 * The native builder and actions are used from Lollipop on, and the compat set below is used
	 * otherwise. initNotifications creates only one of the two sets.
	 */
	private Notification.Builder mNotificationBuilder;
	private Notification.Action mNotificationActionPlay;
	private Notification.Action mNotificationActionPause;
	private Notification.Action mNotificationActionStop;
	private Notification.Action mNotificationActionSeekBwd;
	private Notification.Action mNotificationActionSeekFwd;

	private NotificationCompat.Builder mNotificationCompatBuilder;
	private NotificationCompat.Action mNotificationCompatActionPlay;
	private NotificationCompat.Action mNotificationCompatActionPause;
	private NotificationCompat.Action mNotificationCompatActionStop;
	private NotificationCompat.Action mNotificationCompatActionSeekBwd;
	private NotificationCompat.Action mNotificationCompatActionSeekFwd;

	/**
	 * Created in initPendingIntents and shared by the notification actions and the widget.
	 */
	private PendingIntent mPlayPendingIntent;
	private PendingIntent mPausePendingIntent;
	private PendingIntent mTogglePlaybackPendingIntent;
	private PendingIntent mSeekBackwardPendingIntent;
	private PendingIntent mSeekForwardPendingIntent;
	private NotificationManager mNotificationManager;

	private void initNotifications()
	{
		final Resources res = getResources();
		mNotificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );

		if( isMediaNotificationEnabled() )
		{
			// The MediaStyle is tied to the media session token, so the system's media controls
			// act through the session callback.
			mNotificationMediaStyle = new Notification.MediaStyle().setMediaSession( mMediaSession.getSessionToken() );

			String str;

			str = res.getString( R.string.streaming_player_pause );
			mNotificationActionPause = new Notification.Action.Builder( R.drawable.streaming_ic_media_pause, str, mPausePendingIntent ).build();

			str = res.getString( R.string.streaming_player_play );
			mNotificationActionPlay = new Notification.Action.Builder( R.drawable.streaming_ic_media_play, str, mPlayPendingIntent ).build();

			str = res.getString( R.string.streaming_player_stop );
			// Stop uses the pause pending intent, so tapping it pauses, as the STOP media key
			// does.
			mNotificationActionStop = new Notification.Action.Builder( R.drawable.streaming_ic_media_stop, str, mPausePendingIntent ).build();

			str = res.getString( R.string.streaming_player_seek_backward );
			mNotificationActionSeekBwd = new Notification.Action.Builder( R.drawable.streaming_ic_media_seek_backward, str, mSeekBackwardPendingIntent ).build();

			str = res.getString( R.string.streaming_player_seek_forward );
			mNotificationActionSeekFwd = new Notification.Action.Builder( R.drawable.streaming_ic_media_seek_forward, str, mSeekForwardPendingIntent ).build();

			// This builder is replaced on every player state update. Its first form only sets the
			// content intent.
			mNotificationBuilder = new Notification.Builder( this );
			mNotificationBuilder.setContentIntent( mLauncherPendingIntent );
		}
		else
		{

			String str;
			if( isNotificationCompatImageEnabled() )
			{
				// The platform's large icon width replaces the 96 px default as the target size
				// for the compat icon.
				mNotificationLargeBitmapSize = (int)res.getDimension( android.R.dimen.notification_large_icon_width );
			}

			str = res.getString( R.string.streaming_player_pause );
			mNotificationCompatActionPause = new NotificationCompat.Action.Builder( R.drawable.streaming_ic_media_pause, str,
					mPausePendingIntent ).build();


			str = res.getString( R.string.streaming_player_play );
			mNotificationCompatActionPlay = new NotificationCompat.Action.Builder( R.drawable.streaming_ic_media_play, str,
					mPlayPendingIntent ).build();

			str = res.getString( R.string.streaming_player_stop );
			mNotificationCompatActionStop = new NotificationCompat.Action.Builder( R.drawable.streaming_ic_media_stop, str,
					mPausePendingIntent ).build();

			str = res.getString( R.string.streaming_player_seek_backward );
			mNotificationCompatActionSeekBwd = new NotificationCompat.Action.Builder( R.drawable.streaming_ic_media_seek_backward, str,
					mSeekBackwardPendingIntent ).build();

			str = res.getString( R.string.streaming_player_seek_forward );
			mNotificationCompatActionSeekFwd = new NotificationCompat.Action.Builder( R.drawable.streaming_ic_media_seek_forward, str,
					mSeekForwardPendingIntent ).build();

			mNotificationCompatBuilder = new NotificationCompat.Builder( this );
			mNotificationCompatBuilder.setContentIntent( mLauncherPendingIntent );
		}
	}


	private void releaseNotifications()
	{
		cancelNotificationScaleBitmapTask();

		if( mNotificationManager != null )
		{
			// Removes the posted notification by its fixed ID.
			mNotificationManager.cancel( NOTIFICATION_ID );
		}
	}

	private void applyNotificationChanges()
	{
		// Nothing is posted while there is no player or no stream URL information, so no
		// notification appears for a source that created no player.
		if( !isSourceValid() )
		{
			return;
		}

		if( mNotificationManager != null )
		{
			if( isMediaNotificationEnabled() )
			{
				mNotificationManager.notify( NOTIFICATION_ID, mNotificationBuilder.build() );
			}
			else
			{
				mNotificationManager.notify( NOTIFICATION_ID, mNotificationCompatBuilder.build() );
			}
		}
	}

	private void updateNotificationPlayerState()
	{
		final boolean seekable = isDisplayedSeekable();

		if( isMediaNotificationEnabled() )
		{
			if( seekable )
			{
				// The compact view indices follow the order of the addAction calls below. With
				// seeking, 0 is seek back, 1 the playback action and 2 seek forward. Without
				// seeking, 0 is the single playback action.
				mNotificationMediaStyle.setShowActionsInCompactView( 0, 1, 2 );
			}
			else
			{
				mNotificationMediaStyle.setShowActionsInCompactView( 0 );
			}

			// Recreate the builder to drop the previous actions.
			mNotificationBuilder = new Notification.Builder( this );
			mNotificationBuilder.setContentIntent( mLauncherPendingIntent );
			mNotificationBuilder.setShowWhen( false );
			mNotificationBuilder.setStyle( mNotificationMediaStyle );
			mNotificationBuilder.setVisibility( Notification.VISIBILITY_PUBLIC );

			if( seekable )
			{
				mNotificationBuilder.addAction( mNotificationActionSeekBwd );
			}

			// button_icon was written just before in updateExternalDisplay, so it matches the new
			// state.
			final int buttonIcon = mDisplayInfo.getInt( "button_icon" );
			if( buttonIcon == R.drawable.streaming_ic_media_stop )
			{
				mNotificationBuilder.addAction( mNotificationActionStop );
				// The notification is ongoing while the stop or pause button shows, that is while
				// connecting or playing. It becomes dismissible once the play button shows.
				mNotificationBuilder.setOngoing( true );
			}
			else if( buttonIcon == R.drawable.streaming_ic_media_pause )
			{
				mNotificationBuilder.addAction( mNotificationActionPause );
				mNotificationBuilder.setOngoing( true );
			}
			else
			{
				mNotificationBuilder.addAction( mNotificationActionPlay );
				mNotificationBuilder.setOngoing( false );
			}

			if( seekable )
			{
				mNotificationBuilder.addAction( mNotificationActionSeekFwd );
			}

			if( getDisplayedPlayerState() == MediaPlayer.STATE_CONNECTING )
			{
				String text = getResources().getString( R.string.streaming_player_connecting );
				mNotificationBuilder.setTicker( text );
			}

			// The new builder starts without an icon, so the current large image is set again.
			mNotificationBuilder.setLargeIcon( getDisplayedLargeBitmap() );
		}
		else
		{
			mNotificationCompatBuilder = new NotificationCompat.Builder( this );
			mNotificationCompatBuilder.setContentIntent( mLauncherPendingIntent );
			mNotificationCompatBuilder.setShowWhen( false );

			mNotificationCompatBuilder.setCategory( Notification.CATEGORY_TRANSPORT );
			mNotificationCompatBuilder.setVisibility( Notification.VISIBILITY_PUBLIC );

			if( seekable )
			{
				mNotificationCompatBuilder.addAction( mNotificationCompatActionSeekBwd );
			}

			final int buttonIcon = mDisplayInfo.getInt( "button_icon" );
			if( buttonIcon == R.drawable.streaming_ic_media_stop )
			{
				mNotificationCompatBuilder.addAction( mNotificationCompatActionStop );
				mNotificationCompatBuilder.setOngoing( true );
			}
			else if( buttonIcon == R.drawable.streaming_ic_media_pause )
			{
				mNotificationCompatBuilder.addAction( mNotificationCompatActionPause );
				mNotificationCompatBuilder.setOngoing( true );
			}
			else
			{
				mNotificationCompatBuilder.addAction( mNotificationCompatActionPlay );
				mNotificationCompatBuilder.setOngoing( false );
			}

			if( seekable )
			{
				mNotificationCompatBuilder.addAction( mNotificationCompatActionSeekFwd );
			}

			if( getDisplayedPlayerState() == MediaPlayer.STATE_CONNECTING )
			{
				String text = getResources().getString( R.string.streaming_player_connecting );
				mNotificationCompatBuilder.setTicker( text );
			}

			// Reuses the last scaled icon when there is one. Otherwise the unscaled displayed
			// bitmap is used until scaling finishes.
			if( mNotificationCompatScaledBitmap == null )
			{
				mNotificationCompatScaledBitmap = getDisplayedLargeBitmap();
			}

			mNotificationCompatBuilder.setLargeIcon( mNotificationCompatScaledBitmap );
		}

		// A fresh builder has lost the small icon and both texts, so they are copied back from the
		// cache.
		updateNotificationSmallIcon();
		updateNotificationText0();
		updateNotificationText1();
	}

	private void updateNotificationLargeBitmap()
	{
		if( isMediaNotificationEnabled() )
		{
			mNotificationBuilder.setLargeIcon( getDisplayedLargeBitmap() );
		}
		else
		{
			// Here the compat icon is scaled off the main thread, and
			// mNotificationBitmapScaleListener applies the result. Below API 14 nothing changes.
			if( isNotificationCompatImageEnabled() )
			{
				cancelNotificationScaleBitmapTask();
				mNotificationScaleBitmapTask = new BitmapUtil.ScaleBitmapTask( mNotificationBitmapScaleListener, mNotificationLargeBitmapSize, mNotificationLargeBitmapSize );
				mNotificationScaleBitmapTask.execute( getDisplayedLargeBitmap() );
			}
		}
	}

	private void updateNotificationSmallIcon()
	{
		if( isMediaNotificationEnabled() )
		{
			mNotificationBuilder.setSmallIcon( getDisplayedSmallIcon() );
		}
		else
		{
			mNotificationCompatBuilder.setSmallIcon( getDisplayedSmallIcon() );
		}
	}

	private void updateNotificationText0()
	{
		if( isMediaNotificationEnabled() )
		{
			mNotificationBuilder.setContentTitle( getDisplayedText0() );
		}
		else
		{
			mNotificationCompatBuilder.setContentTitle( mDisplayInfo.getString( "text0" ) );
		}
	}

	private void updateNotificationText1()
	{
		if( isMediaNotificationEnabled() )
		{
			mNotificationBuilder.setContentText( getDisplayedText1() );
		}
		else
		{
			mNotificationCompatBuilder.setContentText( mDisplayInfo.getString( "text1" ) );
		}
	}

	// Notification Bitmap
	//----------------------------------------------------------------------------------------------

	private BitmapUtil.ScaleBitmapTask mNotificationScaleBitmapTask;
	/**
	 * Last scaled compat icon, kept so a rebuilt compat builder can reuse it at once.
	 */
	private Bitmap mNotificationCompatScaledBitmap;
	private final BitmapUtil.ScaleBitmapTask.OnScaleBitmapListener mNotificationBitmapScaleListener = new BitmapUtil.ScaleBitmapTask.OnScaleBitmapListener()
	{
		@Override
		public void onBitmapScaled( final BitmapUtil.ScaleBitmapTask task, final Bitmap bitmap )
		{
			// Results from a task that has since been replaced or cancelled are ignored.
			if( mNotificationScaleBitmapTask == task )
			{
				mNotificationCompatScaledBitmap = bitmap;
				mNotificationCompatBuilder.setLargeIcon( mNotificationCompatScaledBitmap );
				// Reposts right away, because scaling finishes after updateExternalDisplay has
				// already applied its changes.
				applyNotificationChanges();
			}
		}
	};

	private void cancelNotificationScaleBitmapTask()
	{
		if( isNotificationCompatImageEnabled() && mNotificationScaleBitmapTask != null )
		{
			mNotificationScaleBitmapTask.cancel( true );
			mNotificationScaleBitmapTask = null;
		}
	}

	// App Widget
	//----------------------------------------------------------------------------------------------

	private void initAppWidget()
	{
		// Pixel size that the widget's large image is scaled to.
		mAppWidgetLargeImageSize = getResources().getDimensionPixelSize( R.dimen.streaming_appWidget_image_size );

		mAppWidgetManager = AppWidgetManager.getInstance( this );
		mAppWidgetComponent = new ComponentName( this, AppWidgetProvider.class );
		mAppWidgetViews = new RemoteViews( getPackageName(), R.layout.streaming_appwidget );

		// Click events
		mAppWidgetViews.setOnClickPendingIntent( R.id.streaming_player_button_root, mLauncherPendingIntent );
		mAppWidgetViews.setOnClickPendingIntent( R.id.streaming_playerViewHolder_button_playback, mTogglePlaybackPendingIntent );
	}

	private void releaseAppWidget()
	{
		cancelAppWidgetScaleBitmapTask();
		// After scaling is cancelled, the views are pushed once more with their current contents.
		applyAppWidgetChanges();
	}

	private void applyAppWidgetChanges()
	{

		// If the update throws, the large image is replaced with the app icon and the update is
		// tried once more. A second failure is only logged.
		try
		{
			mAppWidgetManager.updateAppWidget( mAppWidgetComponent, mAppWidgetViews );
		}

		catch (Exception ex){
			// Retry with the application icon.
			try
			{
				BitmapDrawable bitmapDrawable = (BitmapDrawable)ApplicationUtil.getIconDrawable(this);
				Bitmap iconBitmap = bitmapDrawable.getBitmap();
				mAppWidgetViews.setImageViewBitmap( R.id.streaming_playerViewHolder_imageView_large,  iconBitmap);
				mAppWidgetManager.updateAppWidget( mAppWidgetComponent, mAppWidgetViews );
			}
			catch (Exception ex2)
			{
				Log.v( TAG, "Unimportant exception: " + ex2 );
			}
		}


	}

	private void updateAppWidgetLargeBitmap()
	{
		// Scale the image using background thread.
		cancelAppWidgetScaleBitmapTask();
		// Each new image cancels the previous scale task, so only the latest result reaches the
		// widget.
		mAppWidgetScaleBitmapTask = new BitmapUtil.ScaleBitmapTask( mAppWidgetScaleListener, mAppWidgetLargeImageSize, mAppWidgetLargeImageSize );
		mAppWidgetScaleBitmapTask.execute( getDisplayedLargeBitmap() );
	}

	private final BitmapUtil.ScaleBitmapTask.OnScaleBitmapListener mAppWidgetScaleListener = new BitmapUtil.ScaleBitmapTask.OnScaleBitmapListener()
	{
		@Override
		public void onBitmapScaled( final BitmapUtil.ScaleBitmapTask task, final Bitmap bitmap )
		{
			if( mAppWidgetScaleBitmapTask == task )
			{
				mAppWidgetViews.setImageViewBitmap( R.id.streaming_playerViewHolder_imageView_large, bitmap );
				applyAppWidgetChanges();
			}
		}
	};

	private void updateAppWidgetPlayerState()
	{
		// The icon was chosen by getPlaybackIcon: stop, pause or play.
		int buttonIcon = mDisplayInfo.getInt( "button_icon" );
		mAppWidgetViews.setImageViewResource( R.id.streaming_playerViewHolder_button_playback, buttonIcon );

		// The playback button is hidden in STATE_RELEASED, the initial state, which maps to
		// PlaybackState.STATE_NONE.
		int visibility = getDisplayedPlayerState() == MediaPlayer.STATE_RELEASED ? View.GONE : View.VISIBLE;
		mAppWidgetViews.setViewVisibility( R.id.streaming_playerViewHolder_button_playback, visibility );
	}

	private void updateAppWidgetText0()
	{
		// A text view is hidden when its text is null, as text1 is for a podcast.
		String text0 = getDisplayedText0();
		mAppWidgetViews.setTextViewText( R.id.streaming_playerViewHolder_text0, text0 );
		mAppWidgetViews.setViewVisibility( R.id.streaming_playerViewHolder_text0, text0 == null ? View.GONE : View.VISIBLE );
	}

	private void updateAppWidgetText1()
	{
		String text1 = getDisplayedText1();
		mAppWidgetViews.setTextViewText( R.id.streaming_playerViewHolder_text1, text1 );
		mAppWidgetViews.setViewVisibility( R.id.streaming_playerViewHolder_text1, text1 == null ? View.GONE : View.VISIBLE );
	}

	private void cancelAppWidgetScaleBitmapTask()
	{
		if( mAppWidgetScaleBitmapTask != null )
		{
			mAppWidgetScaleBitmapTask.cancel( true );
			mAppWidgetScaleBitmapTask = null;
		}
	}



	// Media Buttons
	//------------------------------------------------------------------------------------

	private static boolean isMediaButtonsEnabled()
	{
		// Media buttons, the receiver and the remote control apply only below Lollipop. From
		// Lollipop on, the media session handles the keys.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	}

	private void initMediaButtons()
	{
		if( isMediaButtonsEnabled() )
		{
			String packageName = getPackageName();
			mMediaButtonsComponent = new ComponentName( packageName, MediaButtonReceiver.class.getName() );
			registerMediaButtons();
		}
	}

	private void registerMediaButtons()
	{
		if( isMediaButtonsEnabled() )
		{
			// Called at start, on every focus gain and for ACTION_REGISTER_MEDIA_BUTTONS, so this
			// receiver becomes the registered target again each time.
			mAudioManager.registerMediaButtonEventReceiver( mMediaButtonsComponent );
		}
	}

	private void unregisterMediaButtons()
	{
		if( isMediaButtonsEnabled() )
		{
			mAudioManager.unregisterMediaButtonEventReceiver( mMediaButtonsComponent );
		}
	}

	// Receivers
	//----------------------------------------------------------------------------------------------

	public static class MediaButtonReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Ignored from Lollipop on and for any action other than a media button.
			if( !isMediaButtonsEnabled() || !Intent.ACTION_MEDIA_BUTTON.equals( intent.getAction() ) )
			{
				return;
			}

			KeyEvent event = intent.getParcelableExtra( Intent.EXTRA_KEY_EVENT );
			// Only key-up acts, so one press sends one command.
			if( event.getAction() != KeyEvent.ACTION_UP )
			{
				return;
			}

			int keyCode = event.getKeyCode();
			// Stop maps to pause, and the next and previous keys share the fast-forward and rewind
			// actions.
			switch( keyCode )
			{
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					startPlayerService( context, ACTION_PLAY, "KEYCODE_MEDIA_PLAY" );
					break;

				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					startPlayerService( context, ACTION_PAUSE, "KEYCODE_MEDIA_PAUSE" );
					break;

				case KeyEvent.KEYCODE_MEDIA_STOP:
					startPlayerService( context, ACTION_PAUSE, "KEYCODE_MEDIA_STOP" );
					break;

				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					startPlayerService( context, ACTION_TOGGLE_PLAYBACK, "KEYCODE_MEDIA_PLAY_PAUSE" );
					break;

				// Next and previous seek as well.
				case KeyEvent.KEYCODE_MEDIA_NEXT:
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					startPlayerService( context, ACTION_SEEK_FORWARD, "KEYCODE_MEDIA_FAST_FORWARD" );
					break;

				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				case KeyEvent.KEYCODE_MEDIA_REWIND:
					startPlayerService( context, ACTION_SEEK_BACKWARD, "KEYCODE_MEDIA_REWIND" );
					break;
			}
		}

		private void startPlayerService( Context context, String action, String keyName )
		{
			if( !isMediaButtonsEnabled() )
			{
				return;
			}

			Log.i( TAG, "Media Button: " + keyName );

			Intent intent = new Intent( context, LornevikPlayerService.class );
			intent.setAction( action );

			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			{
				context.startForegroundService( intent );
			}
			else
			{
				context.startService( intent );
			}
		}
	}


	// Remote Control
	//----------------------------------------------------------------------------------------------

	private static boolean isRemoteControlEnabled()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
				Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	}

	private Bitmap mRemoteControlBitmap;
	private RemoteControlBitmapTask mRemoteControlBitmapTask;

	/**
	 * A single space stands in for missing text in the remote control metadata.
	 */
	private String mRemoteControlText0 = " ";
	private String mRemoteControlText1 = " ";

	/**
	 * Pads the artwork with an empty border off the main thread. The weak reference lets the
	 * service be collected while a task is still running.
	 */
	private static class RemoteControlBitmapTask extends AsyncTask<Bitmap, Void, Bitmap>
	{
		final WeakReference<LornevikPlayerService> mPlayerServiceRef;

		public RemoteControlBitmapTask( LornevikPlayerService service )
		{
			mPlayerServiceRef = new WeakReference<LornevikPlayerService>( service );
		}

		private final float DEST_RATIO = 1.4f;

		@Override
		protected Bitmap doInBackground( Bitmap... args )
		{
			Bitmap source = args == null ? null : args[ 0 ];
			if( source == null )
			{
				return null;
			}

			// Center the bitmap on a larger square canvas.
			int newW = (int)( Math.max( source.getWidth(), source.getHeight() ) * DEST_RATIO );
			int newH = newW;

			int leftX = ( newW - source.getWidth() ) / 2;
			int leftY = ( newH - source.getHeight() ) / 2;

			Bitmap dest = Bitmap.createBitmap( newW, newH, source.getConfig() );
			new Canvas( dest ).drawBitmap( source, leftX, leftY, null );

			return dest;
		}

		@Override
		protected void onPostExecute( Bitmap bitmap )
		{
			// A cancelled or empty result is dropped.
			if( isCancelled() || bitmap == null )
			{
				return;
			}

			LornevikPlayerService service = mPlayerServiceRef.get();
			if( service != null )
			{
				service.onRemoteControlBitmapCreated( bitmap );
			}
		}
	}

	private void initRemoteControl()
	{
		if( !isRemoteControlEnabled() )
		{
			return;
		}

		Intent mediaButtonIntent = new Intent( Intent.ACTION_MEDIA_BUTTON );
		mediaButtonIntent.setComponent( mMediaButtonsComponent );
		// The client sends media button broadcasts to the receiver component set in
		// initMediaButtons.
		PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast( getApplicationContext(), 0, mediaButtonIntent, 0 );

		mRemoteControlClient = new RemoteControlClient( mediaButtonPendingIntent );
		// Starts paused with only play/pause, until a player state update sets the real flags.
		mRemoteControlClient.setPlaybackState( RemoteControlClient.PLAYSTATE_PAUSED );
		mRemoteControlClient.setTransportControlFlags( RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE );

		mAudioManager.registerRemoteControlClient( mRemoteControlClient );
	}

	private void releaseRemoteControl()
	{
		if( !isRemoteControlEnabled() )
		{
			return;
		}

		if( mRemoteControlBitmapTask != null )
		{
			mRemoteControlBitmapTask.cancel( true );
		}
		mAudioManager.unregisterRemoteControlClient( mRemoteControlClient );
	}

	private void applyRemoteControlChanges()
	{
		if( !isRemoteControlEnabled() )
		{
			return;
		}

		// editMetadata(true) clears the previous metadata, so all three fields are written on
		// every call.
		RemoteControlClient.MetadataEditor editor = mRemoteControlClient.editMetadata( true );
		editor.putString( MediaMetadataRetriever.METADATA_KEY_TITLE, mRemoteControlText0 );
		editor.putString( MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, mRemoteControlText1 );
		editor.putBitmap( RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mRemoteControlBitmap );
		editor.apply();
	}

	private void updateRemoteControlLargeBitmap()
	{
		if( !isRemoteControlEnabled() )
		{
			return;
		}

		// The previous padded bitmap is recycled before a new one is made.
		if( mRemoteControlBitmap != null )
		{
			mRemoteControlBitmap.recycle();
			mRemoteControlBitmap = null;
		}

		if( mRemoteControlBitmapTask != null )
		{
			mRemoteControlBitmapTask.cancel( true );
		}

		Bitmap largeBitmap = getDisplayedLargeBitmap();
		if( largeBitmap == null )
		{
			mRemoteControlBitmap = null;
		}
		else
		{
			mRemoteControlBitmapTask = new RemoteControlBitmapTask( this );
			mRemoteControlBitmapTask.execute( largeBitmap );
		}
	}

	private void updateRemoteControlPlayerState()
	{
		if( !isRemoteControlEnabled() )
		{
			return;
		}

		if( isDisplayedSeekable() )
		{
			// Seekable sources also enable the previous, rewind, fast-forward and next keys.
			// MediaButtonReceiver turns those into seeks.
			mRemoteControlClient.setTransportControlFlags( RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_REWIND | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD | RemoteControlClient.FLAG_KEY_MEDIA_NEXT );
		}
		else
		{
			mRemoteControlClient.setTransportControlFlags( RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE );
		}

		// Connecting shows as playing, an error stays an error, and every other state shows as
		// paused.
		int state = playerToRemoteControlState( getDisplayedPlayerState() );
		mRemoteControlClient.setPlaybackState( state );
	}

	private void updateRemoteControlText0()
	{
		if( isRemoteControlEnabled() )
		{
			String str = getDisplayedText0();
			mRemoteControlText0 = str == null ? " " : str;
		}
	}

	private void updateRemoteControlText1()
	{
		if( isRemoteControlEnabled() )
		{
			String str = getDisplayedText1();
			mRemoteControlText1 = str == null ? " " : str;
		}
	}

	private static int playerToRemoteControlState( int playerState )
	{
		switch( playerState )
		{
			// Connecting counts as playing for the remote control. An error stays an error and all
			// other states are paused.
			case MediaPlayer.STATE_CONNECTING:
			case MediaPlayer.STATE_PLAYING:
				return RemoteControlClient.PLAYSTATE_PLAYING;

			case MediaPlayer.STATE_ERROR:
				return RemoteControlClient.PLAYSTATE_ERROR;
		}
		return RemoteControlClient.PLAYSTATE_PAUSED;
	}

	private void onRemoteControlBitmapCreated( Bitmap bitmap )
	{
		if( !isRemoteControlEnabled() )
		{
			return;
		}

		// Delivered on the main thread from onPostExecute, and the artwork is pushed at once.
		mRemoteControlBitmap = bitmap;
		applyRemoteControlChanges();
	}






	//----------------------------------------------------------------------------------------------

	private class SquareBitmapDownloader extends BitmapDownloader
	{
		public SquareBitmapDownloader( OnDownloadListener listener, long httpCacheMaxAge )
		{
			super( listener, httpCacheMaxAge );
		}

		/**
		 * Runs the base download, then pads any non-square image onto a square canvas, so every
		 * display receives square art.
		 */
		@Override
		protected Bitmap doInBackground( String... args )
		{
			Bitmap source = super.doInBackground( args );
			if( source == null )
			{
				return null;
			}

			int srcW = source.getWidth();
			int srcH = source.getHeight();
			if( srcW == srcH )
			{
				return source;
			}

			// Center the bitmap on a square canvas.
			int newW = Math.max( srcW, srcH );
			int newH = newW;
			int leftX = ( newW - srcW ) / 2;
			int leftY = ( newH - srcH ) / 2;

			Bitmap dest = Bitmap.createBitmap( newW, newH, source.getConfig() );
			new Canvas( dest ).drawBitmap( source, leftX, leftY, null );

			return dest;
		}
	}

}
