/*
 * A FrameLayout that, once a positive ratio is set through XML attributes or setAspectRatio,
 * measures itself at that ratio within the parent's limits. onMeasure first measures normally,
 * then turns each measure spec into a bound. A side with no limit is derived from the other side,
 * and the layout is measured again with exact specs.
 */
package com.telretra.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.telretra.R;
import com.telretra.util.BitmapUtil;

public class FixedAspectLayout extends FrameLayout implements AspectRatioSupport {

	/**
	 * Zero means no ratio is set, and onMeasure then leaves the normal measurement in place.
	 */
	private int mRatioX;
	private int mRatioY;

	private Rect mBoundRect = new Rect();

	public FixedAspectLayout(Context context) {
		super(context);
		init(context, null, 0);
	}

	public FixedAspectLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public FixedAspectLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.FixedAspectLayout, defStyle, 0);
		// A value of zero or below leaves no ratio set.
		int rx = ta.getInt(R.styleable.FixedAspectLayout_ratioX, 0);
		int ry = ta.getInt(R.styleable.FixedAspectLayout_ratioY, 0);
		if (rx > 0 && ry > 0) {
			setAspectRatio(rx, ry);
		}
		ta.recycle();
	}

	@Override
	public void setAspectRatio(int ratioX, int ratioY) {
		if (ratioX <= 0 || ratioY <= 0) {
			throw new IllegalArgumentException("aspect ratio must be positive");
		}
		// Only a changed ratio calls requestLayout.
		if (ratioX != mRatioX || ratioY != mRatioY) {
			mRatioX = ratioX;
			mRatioY = ratioY;
			requestLayout();
		}
	}

	@Override
	public void removeAspectRatio() {
		// Zeroing the ratio turns off the re-measure from the next measure pass on.
		mRatioX = mRatioY = 0;
	}

	@Override
	public boolean hasAspectRatio() {
		return mRatioX > 0 && mRatioY > 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This first pass supplies the measured size that the AT_MOST cases use.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (mRatioX > 0 && mRatioY > 0) {
			mBoundRect.setEmpty();
			switch (View.MeasureSpec.getMode(widthMeasureSpec)) {
			case View.MeasureSpec.AT_MOST:
				mBoundRect.right = getMeasuredWidth();
				break;
			case View.MeasureSpec.UNSPECIFIED:
				// -1 marks a side with no limit.
				mBoundRect.right = -1;
				break;
			case View.MeasureSpec.EXACTLY:
				mBoundRect.right = View.MeasureSpec.getSize(widthMeasureSpec);
				break;
			}
			switch (View.MeasureSpec.getMode(heightMeasureSpec)) {
			case View.MeasureSpec.AT_MOST:
				mBoundRect.bottom = getMeasuredHeight();
				break;
			case View.MeasureSpec.UNSPECIFIED:
				mBoundRect.bottom = -1;
				break;
			case View.MeasureSpec.EXACTLY:
				mBoundRect.bottom = View.MeasureSpec.getSize(heightMeasureSpec);
				break;
			}
			
			// With both sides unlimited, width is fixed at 100; a 4:3 ratio gives a height of 100
			// * 0.75 = 75.
			if (mBoundRect.right == -1 && mBoundRect.bottom == -1) {
				//undefined
				mBoundRect.right = 100;
				mBoundRect.bottom = (int) (100f * (mRatioY / (float) mRatioX));
			} else if (mBoundRect.right == -1) {
				//fixed in height
				mBoundRect.right = (int) (mBoundRect.height() * (mRatioX / (float) mRatioY));
			} else if (mBoundRect.bottom == -1) {
				//fixed in width
				mBoundRect.bottom = (int) (mBoundRect.width() * (mRatioY / (float) mRatioX));
			} else {
				//at most or exactly
				BitmapUtil.findFitRect(mBoundRect, mBoundRect, mRatioX, mRatioY, BitmapUtil.ANCHOR_LEFT_TOP, true);
			}

			// The second pass with exact specs measures the children against the ratio-sized
			// bounds.
			super.onMeasure(View.MeasureSpec.makeMeasureSpec(mBoundRect.width(),
					View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
					mBoundRect.height(), View.MeasureSpec.EXACTLY));
		}
	}

}
