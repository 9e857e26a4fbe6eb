/*
 * Hosts a Player whose SurfaceView sits in a black full-size FrameLayout; subclasses stack
 * overlays above it through initOverlays. A data source set before the view exists is stored as
 * pending and prepared in onCreateView. A volume change made in the ERROR or END state is held
 * until the player reports IDEL. The surface is sized from the scale mode and the video size that
 * the player reports. Playback is paused in onPause and resumed in onResume, and the player is
 * released in onDestroy.
 */
package com.dalladex.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telretra.log.Logger;
import com.telretra.log.LoggerManager;
import com.telretra.player.Player;
import com.telretra.player.PlayerCallback;
import com.telretra.player.PlayerState;
import com.telretra.player.ScaleMode;

public class PlayerFragment extends Fragment implements PlayerCallback {
	/**
	 * getClass gives the runtime subclass, so log lines carry the subclass's name.
	 */
	protected final Logger logger = LoggerManager.getLogger(getClass());
	private FrameLayout mFrame;
	private SurfaceView mSurface;
	private Player mPlayer;
	private Object mDataSource;
	/**
	 * mPending marks a data source stored while there was no player. mAutoPlay and mPendingSeek
	 * are kept with it for the deferred prepare.
	 */
	private boolean mPending, mAutoPlay;
	private int mPendingSeek;
	private int mVideoWidth, mVideoHeight;
	private ScaleMode mScaleMode = ScaleMode.FIT;
	private int mVolume = Player.MAX_VOLUME;
	private boolean mVolumePending;
	private PlayerStateListener mListener;

	/**
	 * False by default, so tapping the surface does nothing until this is enabled.
	 */
	private boolean mClickSurfacePauseEnabled;

	/**
	 * The inflated layout is attached to the frame, and the frame itself is returned, so callers
	 * must findViewById on the result. The method returns null for a non-positive id or before
	 * onCreateView.
	 */
	protected final View addOverlay(int resourceId) {
		if (resourceId > 0 && mFrame != null) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			return inflater.inflate(resourceId, mFrame, true);
		}

		return null;
	}

	/**
	 * Only a direct child of the frame is removed; any other view leaves the frame unchanged and
	 * gives false.
	 */
	protected final boolean removeOverlay(View overlay) {
		if (mFrame != null && mFrame.indexOfChild(overlay) >= 0) {
			mFrame.removeView(overlay);
			return true;
		}

		return false;
	}

	protected void initOverlays() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context context = getActivity();
		if (mPlayer != null) {// a view made again after onDestroyView: the old view's player goes
			mPlayer.release();
		}
		// Each new view gets a new player, and that player supplies the surface that is shown.
		mPlayer = new Player(context, this);
		mSurface = mPlayer.getSurface();
		mSurface.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mClickSurfacePauseEnabled) {
					// Only PAUSED and STARTED are toggled; a tap in any other state does nothing.
					if (mPlayer.getState() == PlayerState.PAUSED) {
						mPlayer.start();
					} else if (mPlayer.getState() == PlayerState.STARTED) {
						mPlayer.pause();
					}
				}
			}
		});
		if (mPending && mDataSource != null) {
			// The stored seek goes with the prepare. Clearing mPending stops a later view creation
			// from preparing the same source again.
			mPlayer.prepare(mDataSource, mAutoPlay, mPendingSeek);
			mPending = false;
		}
		mFrame = new FrameLayout(context);
		mFrame.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mFrame.setBackgroundColor(Color.BLACK);
		// The surface is added first, so overlays added by initOverlays draw above the video.
		mFrame.addView(mSurface);

		// Runs after mFrame is assigned, because addOverlay returns null while mFrame is null.
		initOverlays();

		return mFrame;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mPlayer.getState() == PlayerState.STARTED) {
			mPlayer.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Any PAUSED player is started, including one the user paused before the fragment left the
		// screen.
		if (mPlayer.getState() == PlayerState.PAUSED) {
			mPlayer.start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player is released here rather than in onDestroyView, so it lasts until the fragment
		// itself is destroyed.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mSurface = null;
	}

	protected Player getPlayer() {
		return mPlayer;
	}

	public int getCurrentPlayTime() {
		// Gives -1 when there is no player.
		return mPlayer == null ? -1 : mPlayer.getCurrentPlayTime();
	}

	public Object getDataSource() {
		return mDataSource;
	}

	public final void setDataSource(Object dataSource, boolean autoPlay) {
		mDataSource = dataSource;
		mAutoPlay = autoPlay;
		if (mPlayer != null) {
			PlayerState state = mPlayer.getState();
			// A player that is not IDEL is reset, so prepare always starts from IDEL. Before a
			// player exists, the pending seek is reset to 0.
			if (state != PlayerState.IDEL) {
				mPlayer.reset();
			}
			mPlayer.prepare(mDataSource, mAutoPlay);
		} else {
			mPending = true;
			mPendingSeek = 0;
		}
	}

	public final void setDataSource(Object dataSource, boolean autoPlay,
			int seek) {
		mDataSource = dataSource;
		mAutoPlay = autoPlay;
		if (mPlayer != null) {
			PlayerState state = mPlayer.getState();
			if (state != PlayerState.IDEL) {
				mPlayer.reset();
			}
			mPlayer.prepare(mDataSource, mAutoPlay, seek);
		} else {
			mPending = true;
			mPendingSeek = seek;
		}
	}

	public int getVolume() {
		return mVolume;
	}

	public void setVolume(int volume) {
		// An unchanged value is ignored, so setting the same volume twice never reaches the
		// player.
		if (mVolume != volume) {
			mVolume = volume;
			if (mPlayer.getState() == PlayerState.ERROR
					|| mPlayer.getState() == PlayerState.END) {
				// applied once the player returns to IDEL
				mVolumePending = true;
			} else {
				mPlayer.setVolume(mVolume);
			}
		}
	}

	public boolean isClickSurfacePauseEnabled() {
		return mClickSurfacePauseEnabled;
	}

	public void setClickSurfacePauseEnabled(boolean clickSurfacePauseEnabled) {
		this.mClickSurfacePauseEnabled = clickSurfacePauseEnabled;
	}

	public void reset() {
		mPlayer.reset();
	}

	public void start() {
		mPlayer.start();
	}

	public void stop() {
		mPlayer.stop();
	}

	public void setScaleMode(ScaleMode mode) {
		if (mScaleMode != mode) {
			mScaleMode = mode;
			applyScreen();
		}
	}

	/**
	 * FIT scales the video to fit inside the frame, and CROP scales it to cover the whole frame.
	 * Example: a 1080x1920 frame (ratio 0.5625) and 1920x1080 video (ratio 1.78). FIT takes
	 * 1080/1920 = 0.5625 and gives 1080x608. CROP takes 1920/1080 = 1.778 and gives 3413x1920,
	 * centred in the frame. Adding 0.5 before the int cast rounds to the nearest pixel.
	 */
	private void applyScreen() {
		if (mSurface != null) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSurface
					.getLayoutParams();
			if (lp == null) {
				lp = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			}

			switch (mScaleMode) {
			case FIT:
			case CROP:
				float ratioFrame = mFrame.getWidth() * 1.0f / mFrame.getHeight();
				float ratioVideo = mVideoWidth * 1.0f / mVideoHeight;
				float ratio;
				if (mScaleMode == ScaleMode.FIT) {
					if (ratioVideo > ratioFrame) {
						ratio = mFrame.getWidth() * 1.0f / mVideoWidth;
					} else {
						ratio = mFrame.getHeight() * 1.0f / mVideoHeight;
					}
				} else {
					if (ratioVideo > ratioFrame) {
						ratio = mFrame.getHeight() * 1.0f / mVideoHeight;
					} else {
						ratio = mFrame.getWidth() * 1.0f / mVideoWidth;
					}
				}

				lp.gravity = Gravity.CENTER;
				lp.width = (int) (mVideoWidth * ratio + 0.5);
				lp.height = (int) (mVideoHeight * ratio + 0.5);
				break;
			case STRETCH:
				// STRETCH uses the frame's current size, so the video fills the frame without
				// keeping its aspect ratio.
				lp.gravity = Gravity.NO_GRAVITY;
				lp.width = mFrame.getWidth();
				lp.height = mFrame.getHeight();
				break;
			default:
				break;
			}
			mSurface.setLayoutParams(lp);
		}
	}

	@Override
	public void onStateChanged(PlayerState state, String msg) {
		logger.debug("--------------------------------- > "
				+ state
				+ (msg == null ? "" : ", msg=" + msg));
		// The listener hears the new state before any deferred volume is applied below.
		if (mListener != null) {
			mListener.onPlayerStateChanged(state);
		}

		switch (state) {
		case IDEL:
			// The volume held back while the player was in ERROR or END is applied here, and the
			// flag is cleared so it is applied only once.
			if (mVolumePending) {
				mPlayer.setVolume(mVolume);
				mVolumePending = false;
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onPlayTimeChanged(int timeInMillSec) {
	}

	@Override
	public void onVideoSizeChanged(int width, int height) {
		// Each size report resizes the surface at once for the current scale mode.
		mVideoWidth = width;
		mVideoHeight = height;
		applyScreen();
	}

	@Override
	public void onDurationChanged(int durationInMillSec) {
	}

	@Override
	public void onVolumeChanged(int volume) {
	}

	@Override
	public void onBufferingStart() {
	}

	@Override
	public void onBufferingChanged(int percent) {
	}

	@Override
	public void onBufferingEnd() {
	}

	@Override
	public void onSeekableChanged(boolean seekable) {
	}

	@Override
	public void onSeekComplete() {
	}

	public void setPlayerStateListener(PlayerStateListener listener) {
		mListener = listener;
	}

	public interface PlayerStateListener {
		void onPlayerStateChanged(PlayerState state);
	}
}
