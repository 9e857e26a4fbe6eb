/*
 * Draws a round level meter. The background drawable fills the view, and the volume drawable is
 * clipped to a pie wedge that starts at the top and turns clockwise by volume / maximum of a full
 * turn. The number, with an optional suffix, is centred on top. Styled attributes supply the
 * drawables, the starting volume, the maximum (100 by default) and the text size; setVolume
 * redraws only when the value changes.
 */
package com.dalladex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dalladex.R;

/**
 * Round meter: the volume drawable fills the share of a turn that the volume takes of the maximum,
 * over the background drawable, with the volume and its tail written in the middle.
 */
public class RoundController extends View {

	private Drawable mVolumeDrawable;
	private Drawable mVolumeBgDrawable;
	private int mVolume;
	private int mMaxVolume;
	private String mTail;
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path mPath = new Path();
	private RectF mRect = new RectF();

	public RoundController(Context context) {
		this(context, null);
	}

	public RoundController(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundController, defStyle, 0);
		mVolumeDrawable = a.getDrawable(R.styleable.RoundController_volumeDrawable);
		mVolumeBgDrawable = a.getDrawable(R.styleable.RoundController_volumeBgDrawable);
		mVolume = a.getInt(R.styleable.RoundController_volume, 0);
		// A maximum of 0 or less makes onDraw skip the wedge, so it never divides by zero.
		mMaxVolume = a.getInt(R.styleable.RoundController_maxVolume, 100);
		mTail = a.getString(R.styleable.RoundController_tail);
		mTextPaint.setTextSize(a.getDimension(R.styleable.RoundController_volumeSize, 24));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		a.recycle();
	}

	public void setVolume(int volume) {
		if (mVolume != volume) {
			mVolume = volume;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (mVolumeBgDrawable != null) {
			mVolumeBgDrawable.setBounds(0, 0, w, h);
			mVolumeBgDrawable.draw(canvas);
		}
		if (mVolumeDrawable != null && mMaxVolume > 0) {
			mRect.set(0, 0, w, h);
			mPath.reset();
			// Starting at the centre makes close() draw back to it, giving a pie slice. Example:
			// volume 25 of 100 sweeps 360 * 25 / 100 = 90 degrees, from -90 (top) to 0 (right).
			mPath.moveTo(w / 2f, h / 2f);
			mPath.arcTo(mRect, -90, 360f * mVolume / mMaxVolume);
			mPath.close();
			// Saving before clipPath and restoring afterwards keeps the clip from cutting later
			// drawing, such as the text.
			int count = canvas.save();
			canvas.clipPath(mPath);
			mVolumeDrawable.setBounds(0, 0, w, h);
			mVolumeDrawable.draw(canvas);
			canvas.restoreToCount(count);
		}
		String text = mTail == null ? String.valueOf(mVolume) : mVolume + mTail;
		// The baseline puts the text's vertical middle at h / 2: ascent is negative, so (h -
		// ascent - descent) / 2 lowers the baseline by half the glyph height.
		canvas.drawText(text, w / 2f, (h - mTextPaint.ascent() - mTextPaint.descent()) / 2f, mTextPaint);
	}
}
