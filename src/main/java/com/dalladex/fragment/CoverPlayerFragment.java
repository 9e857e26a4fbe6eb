/*
 * Puts a cover layer with a thumbnail and a play button over the player's video surface, and shows
 * or hides it as the player state changes. The cover is shown in the idle, initialized, stopped,
 * completed, end and error states and hidden while playing or paused, unless mDisableAutoShowCover
 * is true. A click on the play button runs the onCoverClicked hook first and then the registered
 * listener.
 */
package com.dalladex.fragment;

import android.view.View;

import com.telretra.cache.CacheManager;
import com.telretra.player.PlayerState;
import com.telretra.view.CacheImageView;
import com.dalladex.R;

public class CoverPlayerFragment extends ControlBarPlayerFragment implements
		View.OnClickListener {
	private View mCover;
	private View mPlayButton;
	private CacheImageView mThumb;
	private OnCoverClickListener mListener;
	private boolean mDisableAutoShowCover;

	@Override
	protected void initOverlays() {
		// Runs from PlayerFragment.onCreateView once the frame exists. The parent's overlays are
		// set up first, and in a FrameLayout later children draw on top, so the cover lies above
		// them.
		super.initOverlays();
		// With attachToRoot true the inflater returns the frame, not the inflated layout, so this
		// lookup searches the whole frame for the cover.
		mCover = addOverlay(R.layout.player_cover)
				.findViewById(R.id.cover);
		mCover.findViewById(R.id.cover_play).setOnClickListener(this);
		mThumb = (CacheImageView) mCover.findViewById(R.id.cover_thumb);
		mPlayButton = mCover.findViewById(R.id.cover_play);
	}

	@Override
	public void onClick(View v) {
		// Only the play button has this listener, so every click here is a play-button click. The
		// subclass hook runs before the outside listener.
		onCoverClicked();
		if (mListener != null) {
			mListener.onCoverClick();
		}
	}

	protected void onCoverClicked() {
	}

	public void setCoverImageKey(CacheManager.BitmapKey key) {
		// Before onCreateView the views are null, so a key set that early is dropped, not kept for
		// later.
		if (mThumb != null) {
			mThumb.setImageKey(key, true);
		}
	}

	public void showCover() {
		if (mCover != null && mCover.getVisibility() != View.VISIBLE) {
			mCover.setVisibility(View.VISIBLE);
		}
	}

	public void hideCover() {
		if (mCover != null && mCover.getVisibility() != View.GONE) {
			mCover.setVisibility(View.GONE);
		}
	}

	public void showPlayButton() {
		if (mPlayButton != null && mPlayButton.getVisibility() != View.VISIBLE) {
			mPlayButton.setVisibility(View.VISIBLE);
		}
	}

	public void hidePlayButton() {
		if (mPlayButton != null && mPlayButton.getVisibility() != View.GONE) {
			mPlayButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStateChanged(PlayerState state, String msg) {
		super.onStateChanged(state, msg);
		switch (state) {
		case IDEL:
		case INITIALIZED:
		case STOPPED:
		case COMPLETED:
		case END:
		case ERROR:
			if (!mDisableAutoShowCover)
				showCover();
			break;
		case STARTED:
		// PAUSED hides the cover like STARTED does, so a paused frame stays visible under the
		// controls instead of the thumbnail.
		case PAUSED:
			if (!mDisableAutoShowCover)
				hideCover();
			break;
		default:
			break;
		}
	}

	public void setOnCoverClickListener(OnCoverClickListener listener) {
		mListener = listener;
	}

	public interface OnCoverClickListener {
		public void onCoverClick();
	}
}
