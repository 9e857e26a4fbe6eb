/*
 * A checkable grid item that adds a "playing" drawable state, so its drawables can show playing
 * items differently. Changing the flag refreshes the drawable state only when the value actually
 * differs.
 */
package com.dalladex.view;

import android.content.Context;
import android.util.AttributeSet;

import com.dalladex.R;

public class PlayableGridItemView extends CheckableGridItemView {

	private static final int[] PLAYING_STATE_SET = { R.attr.state_playing };

	public PlayableGridItemView(Context context) {
		super(context);
	}

	public PlayableGridItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PlayableGridItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private boolean mPlaying;
	public void setPlaying(boolean playing) {
		if (mPlaying != playing) {
			mPlaying = playing;
			refreshDrawableState();
		}
	}
	public boolean isPlaying() {
		return mPlaying;
	}
	
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved, and mergeDrawableStates writes the playing state into it.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isPlaying()) {
			mergeDrawableStates(drawableState, PLAYING_STATE_SET);
		}

		return drawableState;
	}
}
