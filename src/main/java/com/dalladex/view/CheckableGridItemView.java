/*
 * A frame layout that keeps a checked flag and reports it as state_checked in its drawable state.
 * State-list drawables on it can then show the selection, and a list or grid that checks Checkable
 * children drives it through setChecked.
 */
package com.dalladex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * Grid item that a single-choice grid can check; the checked state shows in its drawable state.
 */
public class CheckableGridItemView extends FrameLayout implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked;

	public CheckableGridItemView(Context context) {
		super(context);
	}

	public CheckableGridItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableGridItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setChecked(boolean checked) {
		// Refreshes only on a real change; refreshDrawableState rebuilds the state through
		// onCreateDrawableState.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is requested so that mergeDrawableStates has room for state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
