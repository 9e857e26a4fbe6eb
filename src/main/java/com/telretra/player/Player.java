/*
 * Wraps one MediaPlayer in a state machine whose changes are reported through PlayerCallback.
 * Control methods run only on the thread that built the object and, for most of them, only in the
 * PlayerState values they list. MediaPlayer events are forwarded to the callback on that thread
 * through a Handler. Playback needs the SurfaceView from getSurface() to exist: a prepare made
 * before that is parked and replayed by surfaceCreated, and surfaceDestroyed releases the player,
 * after which reset() builds a new one. While the state is STARTED and reporting is switched on, a
 * Timer polls the position every 500 ms.
 */
package com.telretra.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telretra.config.Configurations;
import com.telretra.log.Logger;
import com.telretra.log.LoggerManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 需要回调(Callback)，在主线程中的操作：
 * <li>创建本对象
 * <li>每一段音乐的播放：prepare
 * <li>暂停播放，恢复播放，释放
 * <li>状态查询
 * <li>所有动作在主线程中回调给特定的接口
 */
public class Player implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener
{
	private Logger logger = LoggerManager.getLogger( getClass() );

	/**
	 * Passed as errorMessage to onStateChanged with ERROR. prepare picks network or
	 * media-not-found by source type, onError picks server or network by error code, and any other
	 * path gets ERROR_UNKNOWN.
	 */
	public static final String ERROR_NETWORK_UNAVAILABLE = "error_player_network_unavailiable";
	public static final String ERROR_UNKNOWN = "error_player_unknown";
	public static final String ERROR_MEDIA_NOT_FOUND = "error_player_media_not_found";
	public static final String ERROR_SERVER_UNAVAILABLE = "error_player_server_unavailiable";

	/**
	 * setVolume takes 0..MAX_VOLUME and maps it onto MediaPlayer's 0.0..1.0 gain.
	 */
	public static final int MAX_VOLUME = 100;

	private Context mContext;
	private PlayerCallback mCallback;
	private MediaPlayer mMediaPlayer;
	private SurfaceView mSurface;
	private int mVolume = MAX_VOLUME;
	private PlayerState mState;
	/**
	 * Start offset in ms, consumed once by onPrepared; reset sets it to 0.
	 */
	private int mPlayOffset;
	/**
	 * Set in onPrepared and used by seek as the upper bound. It is 0 before the first prepare
	 * finishes, so any seek other than to 0 is ignored until then.
	 */
	private int mDuration;
	private boolean mSeekable;
	/**
	 * One-shot: onPrepared starts playback if this is set, then clears it.
	 */
	private boolean mAutoPlay;
	private boolean mSurfaceCreated;
	/**
	 * Source given to prepare before the surface existed; surfaceCreated replays it once and
	 * clears it.
	 */
	private Object mPendingTarget;
	// 播放进度更新定时器是否在运行
	private boolean mTimerRunning;
	/**
	 * Gate for the position timer, set by switchPlayTimeReport; the timer runs only when this is
	 * on and the state is STARTED.
	 */
	private boolean mSwitchOn = true;
	// 子线程时间处理
	private Timer mTimer;
	/**
	 * Captured at construction, so the object must be built on the thread whose calls it accepts.
	 */
	private Thread mUiThread = Thread.currentThread();
	/**
	 * Bound to the constructing thread's Looper; runInUiThread posts here from other threads.
	 */
	private Handler mHandler = new Handler();

	public Player( Context context, PlayerCallback callback ) {
		mContext = context;
		mCallback = callback;
		// mState is still null here, so reset's state check fails and creates the MediaPlayer. The
		// callback receives seekable and IDEL notifications before the constructor returns, so it
		// must not be null.
		reset();
		createSurface();
	}

	private void createSurface() {
		mSurface = new SurfaceView( mContext );
		SurfaceHolder holder = mSurface.getHolder();
		holder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
		// Registering this object lets surfaceCreated and surfaceDestroyed drive the deferred
		// prepare and the release.
		holder.addCallback( this );
	}

	public SurfaceView getSurface() {
		if ( mSurface == null ) {
			createSurface();
		}
		return mSurface;
	}

	private void setSeekable( final boolean seekable ) {
		mSeekable = seekable;
		runInUiThread( new Runnable() {
			@Override
			public void run() {
				mCallback.onSeekableChanged( seekable );
			}
		} );
	}

	public int getVolume() {
		return mVolume;
	}

	public void setVolume( int volume ) {
		// Out-of-range values are ignored, as is a value equal to the current one.
		if ( volume < 0 || volume > MAX_VOLUME || volume == mVolume || mMediaPlayer == null ) {
			return;
		}
		if ( checkInUIThread() ) {
			if ( checkState( "setVolume", new PlayerState[] { PlayerState.IDEL, PlayerState.INITIALIZED, PlayerState.PREPAREING, PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED, PlayerState.STOPPED, PlayerState.COMPLETED } ) ) {
				// Logarithmic curve 1 - ln(101 - v) / ln(101). v=100 gives 1.0, v=0 gives 0.0,
				// v=50 gives 1 - 3.93/4.62, about 0.15, and v=90 gives about 0.48.
				float realVolume = (float)( 1 - Math.log( MAX_VOLUME + 1 - volume ) / Math.log( MAX_VOLUME + 1 ) );
				mMediaPlayer.setVolume( realVolume, realVolume );
				mVolume = volume;
				mCallback.onVolumeChanged( volume );
			}
		}
	}

	private void initialize() {
		if ( checkInUIThread() ) {
			if ( mMediaPlayer != null ) {
				// Any previous instance is released before being replaced.
				mMediaPlayer.release();
			}
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setScreenOnWhilePlaying( true );
			mMediaPlayer.setOnBufferingUpdateListener( this );
			mMediaPlayer.setOnCompletionListener( this );
			mMediaPlayer.setOnErrorListener( this );
			mMediaPlayer.setOnInfoListener( this );
			mMediaPlayer.setOnPreparedListener( this );
			mMediaPlayer.setOnSeekCompleteListener( this );
			mMediaPlayer.setOnVideoSizeChangedListener( this );
			if ( mSurface != null ) {
				mMediaPlayer.setDisplay( mSurface.getHolder() );
			}
		}
	}

	public void reset() {
		if ( checkInUIThread() ) {
			// The listed states are those in which the existing MediaPlayer is reused. In any
			// other state (null at construction, PREPAREING, or END after release) a new one is
			// created first.
			if ( !checkState( "reset", new PlayerState[] { PlayerState.IDEL, PlayerState.INITIALIZED, PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED, PlayerState.STOPPED, PlayerState.COMPLETED, PlayerState.ERROR } ) ) {
				initialize();
			}
			// Undoes a MEDIA_INFO_NOT_SEEKABLE report from the previous source.
			setSeekable( true );
			mAutoPlay = false;
			mPlayOffset = 0;
			mMediaPlayer.reset();
			setStateInternal( PlayerState.IDEL );
			// A new MediaPlayer plays at full volume, so the volume is applied again from there.
			int volume = mVolume;
			mVolume = MAX_VOLUME;
			setVolume( volume );
		}
	}

	/**
	 * 准备播放
	 * 
	 * @param dataSource
	 *           本地地址使用android.net.Uri表示， 网络则使用String
	 * @param autoPlay
	 *           准备就绪后是否立即播放
	 * @param playOffset
	 *           准备播放的时间点（毫秒）
	 */
	public void prepare( Object dataSource, boolean autoPlay, int playOffset ) {
		// A zero or negative offset leaves mPlayOffset unchanged.
		if ( playOffset > 0 ) {
			mPlayOffset = playOffset;
		}
		prepare( dataSource, autoPlay );
	}

	/**
	 * 异步, 结果在PlayerCallback回调
	 */
	public void prepare( Object dataSource, boolean autoPlay ) {
		if ( checkInUIThread() ) {
			if ( dataSource == null ) {
				return;
			}
			mAutoPlay = autoPlay;
			// Before the surface exists the source is only remembered; surfaceCreated calls
			// prepare again with it, mAutoPlay and mPlayOffset.
			if ( !mSurfaceCreated ) {
				mPendingTarget = dataSource;
				return;
			}
			boolean network;
			// A String is treated as a network URL and a Uri as local content; any other type
			// returns here with mAutoPlay already set.
			if ( dataSource instanceof String ) {
				network = true;
			} else if ( dataSource instanceof Uri ) {
				network = false;
			} else {
				return;
			}
			// Only IDEL is accepted, so a player that has already been given a source must be
			// reset() before preparing another.
			if ( checkState( "prepare", new PlayerState[] { PlayerState.IDEL } ) ) {
				try {
					mMediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
					if ( network ) {
						mMediaPlayer.setDataSource( (String)dataSource );
					} else {
						mMediaPlayer.setDataSource( mContext, (Uri)dataSource );
					}
					setStateInternal( PlayerState.INITIALIZED );
					// Preparation finishes later in onPrepared. The state passes through
					// INITIALIZED to PREPAREING, and each step is reported.
					mMediaPlayer.prepareAsync();
					setStateInternal( PlayerState.PREPAREING );
				} catch ( Exception e ) {
					logger.error( "player prepare error", e );
					// The error text follows the source kind; for example, a failing String URL
					// reports ERROR_NETWORK_UNAVAILABLE.
					setErrorStateInternal( network ? ERROR_NETWORK_UNAVAILABLE : ERROR_MEDIA_NOT_FOUND );
				}
			}
		}
	}

	public void start() {
		if ( checkInUIThread() ) {
			// start while already STARTED is accepted but reports nothing, since the state does
			// not change.
			if ( checkState( "start", new PlayerState[] { PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED, PlayerState.COMPLETED } ) ) {
				mMediaPlayer.start();
				setStateInternal( PlayerState.STARTED );
			}
		}
	}

	public void pause() {
		if ( checkInUIThread() ) {
			if ( checkState( "pause", new PlayerState[] { PlayerState.STARTED, PlayerState.PAUSED } ) ) {
				mMediaPlayer.pause();
				setStateInternal( PlayerState.PAUSED );
			}
		}
	}

	public void stop() {
		if ( checkInUIThread() ) {
			if ( checkState( "stop", new PlayerState[] { PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED, PlayerState.STOPPED, PlayerState.COMPLETED } ) ) {
				mMediaPlayer.stop();
				setStateInternal( PlayerState.STOPPED );
			}
		}
	}

	public void seek( int time ) {
		if ( checkInUIThread() ) {
			if ( checkState( "seek", new PlayerState[] { PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED, PlayerState.COMPLETED } ) ) {
				// Out-of-range or non-seekable requests are dropped silently. With a 60000 ms
				// duration, seek(70000) does nothing and seek(60000) goes through.
				if ( mSeekable && time >= 0 && time <= mDuration ) {
					mMediaPlayer.seekTo( time );
				}
			}
		}
	}

	/**
	 * 应该在不使用播放器的时候调用，相当于destroy
	 */
	public void release() {
		if ( checkInUIThread() ) {
			if ( mMediaPlayer != null ) {
				// After release mMediaPlayer is null and the state is END, which every
				// state-checked method except reset rejects.
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			setStateInternal( PlayerState.END );
		}
	}

	public PlayerState getState() {
		return mState;
	}

	private void setStateInternal( PlayerState state ) {
		// ERROR goes through setErrorStateInternal so it carries a message, defaulting to
		// ERROR_UNKNOWN.
		if ( state == PlayerState.ERROR ) {
			setErrorStateInternal( null );
		} else {
			if ( mState != state ) {
				mState = state;
				// Every state change re-evaluates the position timer, starting it on STARTED and
				// stopping it otherwise.
				updateTimer();
				runInUiThread( new Runnable() {
					@Override
					public void run() {
						mCallback.onStateChanged( state, null );
					}
				} );
			}
		}
	}
/*
 * state=PlayerState.ERROR 需要传入 error 消息, 别的不需要, 所以加了专有判断
 */
	private void setErrorStateInternal( final String error ) {
		// Unlike setStateInternal, this notifies even if the state is already ERROR.
		mState = PlayerState.ERROR;
		updateTimer();
		runInUiThread( new Runnable() {
			@Override
			public void run() {
				mCallback.onStateChanged( mState, error == null ? ERROR_UNKNOWN : error );
			}
		} );
	}

	/*
	 * 内部调用,查找当前状态是否在 允许的状态列表中
	 */
	private boolean checkState( String action, PlayerState[] states ) {
		boolean ok = false;
		for ( PlayerState state : states ) {
			if ( state == mState ) {
				ok = true;
				break;
			}
		}
		// A rejected call is only logged; the caller gets no exception and no callback.
		if ( !ok ) {
			logger.warn( action + " must not be called in state <" + mState + ">" );
		}
		return ok;
	}

	/*
	 * 验证 是否UI线程
	 */
	private boolean checkInUIThread() {
		if ( Thread.currentThread() != mUiThread ) {
			// In debug builds a call from the wrong thread throws; otherwise this returns false
			// and the caller does nothing.
			if ( Configurations.DEBUG ) {
				throw new RuntimeException( "function is not called in ui thread !" );
			}
			return false;
		}
		return true;
	}

	/**
	 * Synchronized because it is called from the UI thread through updateTimer and from the Timer
	 * thread when polling fails.
	 */
	private synchronized void reportPlayTime( boolean on ) {
		// Turning on while already running changes nothing, so repeated updates keep a single
		// timer.
		if ( on && !mTimerRunning ) {
			if ( mTimer != null ) {
				mTimer.cancel();
			}
			mTimer = new Timer();
			mTimerRunning = true;
			// The first tick comes after 500 ms, then every 500 ms at a fixed rate. Each tick
			// reads the position on the Timer thread and posts it to the UI thread.
			mTimer.scheduleAtFixedRate( new TimerTask() {
				@Override
				public void run() {
					try {
						if ( mMediaPlayer != null && mTimerRunning ) {
							final int playTime = mMediaPlayer.getCurrentPosition();
							runInUiThread( new Runnable() {
								@Override
								public void run() {
									mCallback.onPlayTimeChanged( playTime );
								}
							} );
						}
					} catch ( Exception e ) {
						logger.warn( "mMediaPlayer.getCurrentPosition() called in illegal state <" + mState + ">, stop timer" );
						// The timer stops itself when the MediaPlayer rejects the call; a later
						// state change to STARTED starts it again.
						reportPlayTime( false );
					}
				}
			}, 500, 500 );
			logger.info( ">>>>>>>>>>>>>>>>>>>>>>> timer started" );
		} else if ( !on ) {
			mTimerRunning = false;
			if ( mTimer != null ) {
				mTimer.cancel();
				mTimer = null;
				logger.info( "<<<<<<<<<<<<<<<<<<<<<<<<< timer stopped" );
			}
		}
	}

	private void updateTimer() {
		reportPlayTime( mSwitchOn && mState == PlayerState.STARTED );
	}

	/** 查询当前播放时间，不在播放或暂停状态时返回-1 */
	public int getCurrentPlayTime() {
		// Only STARTED and PAUSED query MediaPlayer; other states, including END where it is null,
		// return -1.
		if ( mState != PlayerState.STARTED && mState != PlayerState.PAUSED ) {
			return -1;
		}
		return mMediaPlayer.getCurrentPosition();
	}

	/**
	 * 如果APP所在页面不显示播放器，则使用此方法关闭播放时间通知。如果APP前台显示，则必须使用此方法打开播放时间通知
	 */
	public void switchPlayTimeReport( boolean on ) {
		// Only real changes re-evaluate the timer; turning it on during playback starts reporting
		// at once, and turning it off stops it.
		if ( mSwitchOn != on ) {
			mSwitchOn = on;
			updateTimer();
		}
	}

	private void runInUiThread( Runnable runnable ) {
		// Calls from the UI thread run immediately and in order; calls from other threads are
		// queued to the Handler.
		if ( Thread.currentThread() != mUiThread ) {
			mHandler.post( runnable );
		} else {
			runnable.run();
		}
	}

	@Override
	public void onPrepared( MediaPlayer mp ) {
		// Sizes the surface buffer to the video's own width and height.
		mSurface.getHolder().setFixedSize( mp.getVideoWidth(), mp.getVideoHeight() );
		mDuration = mp.getDuration();
		final int duration = mDuration;
		runInUiThread( new Runnable() {
			@Override
			public void run() {
				mCallback.onDurationChanged( duration );
				// PREPARED must be set before the seek and start below, since both check for it.
				// Each runs once, and its flag is cleared afterwards.
				setStateInternal( PlayerState.PREPARED );
				if ( mPlayOffset > 0 ) {
					seek( mPlayOffset );
					mPlayOffset = 0;
				}
				if ( mAutoPlay ) {
					start();
					mAutoPlay = false;
				}
			}
		} );
	}

	@Override
	public void onBufferingUpdate( MediaPlayer mp, final int percent ) {
		runInUiThread( new Runnable() {
			@Override
			public void run() {
				mCallback.onBufferingChanged( percent );
			}
		} );
	}

	@Override
	public void onCompletion( MediaPlayer mp ) {
		// Returning false from onError makes MediaPlayer call onCompletion afterwards; this check
		// keeps ERROR from being overwritten by COMPLETED.
		if ( mState != PlayerState.ERROR ) {
			setStateInternal( PlayerState.COMPLETED );
		}
	}

	@Override
	public void onVideoSizeChanged( MediaPlayer mp, final int width, final int height ) {
		runInUiThread( new Runnable() {
			@Override
			public void run() {
				mCallback.onVideoSizeChanged( width, height );
			}
		} );
	}

	@Override
	public void onSeekComplete( MediaPlayer mp ) {
		runInUiThread( new Runnable() {
			@Override
			public void run() {
				mCallback.onSeekComplete();
			}
		} );
	}

	@Override
	public boolean onInfo( MediaPlayer mp, final int what, final int extra ) {
		// Non-seekable media turns seeking off until the next reset.
		if ( MediaPlayer.MEDIA_INFO_NOT_SEEKABLE == what ) {
			setSeekable( false );
		}
		runInUiThread( new Runnable() {
			@Override
			public void run() {
				switch ( what ) {
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					mCallback.onBufferingStart();
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					mCallback.onBufferingEnd();
					break;
				default:
					break;
				}
			}
		} );
		// Returning false means the info was not handled here.
		return false;
	}

	@Override
	public boolean onError( MediaPlayer mp, final int what, int extra ) {
		switch ( what ) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			setErrorStateInternal( ERROR_SERVER_UNAVAILABLE );
			// After a server-died error the player is released, so the state moves to END right
			// after the ERROR report.
			release();
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			setErrorStateInternal( ERROR_NETWORK_UNAVAILABLE );
			break;
		// Other error codes leave the state unchanged.
		default:
			break;
		}
		return false;
	}

	@Override
	public void surfaceCreated( SurfaceHolder holder ) {
		mSurfaceCreated = true;
		if ( mMediaPlayer != null ) {
			mMediaPlayer.setDisplay( holder );
		}
		// 如果有延迟初始化数据
		if ( mPendingTarget != null ) {
			// The replay goes through prepare, which accepts only IDEL. The pending source is
			// cleared whether or not it was used.
			if ( mState == PlayerState.IDEL || mState == PlayerState.STOPPED ) {
				if ( mPendingTarget instanceof Uri ) {
					prepare( (Uri)mPendingTarget, mAutoPlay, mPlayOffset );
				} else if ( mPendingTarget instanceof String ) {
					prepare( (String)mPendingTarget, mAutoPlay, mPlayOffset );
				}
			}
			mPendingTarget = null;
		}
	}

	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
	}

	@Override
	public void surfaceDestroyed( SurfaceHolder holder ) {
		mSurfaceCreated = false;
		// Because the player is released here, a surface created again later needs reset() and a
		// new prepare before playback.
		release();
	}
}
