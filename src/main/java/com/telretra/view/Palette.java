/*
 * Draws a horizontal row of equal-width color swatches, centered in the view, and lets the user
 * pick one by touching or dragging across them. Each touch position is clamped to the swatch row
 * and stored in mMotionX. That value selects the chosen color, which is reported to the listener,
 * and it also places a tip rectangle above the view, centered on the touch. The tip is a
 * background drawable, with the chosen color filled inside its padding. Every tip setter and every
 * touch event goes through updateTip, which repaints the old and new tip areas.
 */
package com.telretra.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telretra.R;

import java.util.Arrays;

public class Palette extends View {

	/**
	 * Shared by all instances; the color is set before every rectangle is drawn.
	 */
	private static final Paint sPaint;
	static {
		sPaint = new Paint();
	}
	
	private int[] mColors;
	/**
	 * A negative tip width or height means the background drawable's intrinsic size is used
	 * instead (see setTipBounds).
	 */
	private Drawable mTipBackground;
	private int mTipWidth;
	private int mTipHeight;
	private int mTipOffset;
	/**
	 * Inset applied inside mTipBound when filling the chosen color; the background drawable itself
	 * uses the full bounds.
	 */
	private Rect mTipPadding = new Rect();

	/**
	 * Current tip rectangle in view coordinates, usually above the top edge; empty when no touch
	 * is active or the tip has no positive size.
	 */
	private Rect mTipBound = new Rect();
	/**
	 * Scratch rect for computing the new tip bounds, so they can be compared with the old ones
	 * before anything is replaced.
	 */
	private Rect mTmpRect = new Rect();
	
	private float mColorItemWidth;
	private float mColorItemHeight;
	
	private int mActivePointer = MotionEvent.INVALID_POINTER_ID;
	/**
	 * Integer.MIN_VALUE marks "no touch in progress", which hides the tip.
	 */
	private int mMotionX = Integer.MIN_VALUE;
	
	private int mChosenColor;
	
	private OnColorChosenListener mOnColorChosenListener;
	
	public Palette(Context context) {
		super(context);
		init(context, null, 0);
	}

	public Palette(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public Palette(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
	private void init(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.Palette, defStyle, 0);
		
		// Swatch colors come from an integer-array resource; a missing attribute leaves mColors
		// null and nothing is drawn.
		int colorsResId = a.getResourceId(R.styleable.Palette_colors, 0);
		if (colorsResId > 0) {
			setColors(getResources().getIntArray(colorsResId));
		}
		
		setTipOffset(a.getDimensionPixelOffset(
				R.styleable.Palette_tipOffset, 0));
		setTipBackground(a.getDrawable(
				R.styleable.Palette_tipBackground));
		// The default of -1 selects the drawable's intrinsic width; the same holds for the height
		// below.
		setTipWidth(a.getDimensionPixelSize(
				R.styleable.Palette_tipWidth, -1));
		setTipHeight(a.getDimensionPixelSize(
				R.styleable.Palette_tipHeight, -1));
		setTipPadding(a.getDimensionPixelSize(
				R.styleable.Palette_tipPadding, 0));
		// Each per-side padding overrides the uniform tipPadding only when it is present in the
		// attributes.
		if (a.hasValue(R.styleable.Palette_tipPaddingLeft)) {
			setTipPaddingLeft(a.getDimensionPixelSize(
					R.styleable.Palette_tipPaddingLeft, 0));
		}
		if (a.hasValue(R.styleable.Palette_tipPaddingTop)) {
			setTipPaddingTop(a.getDimensionPixelSize(
					R.styleable.Palette_tipPaddingTop, 0));
		}
		if (a.hasValue(R.styleable.Palette_tipPaddingRight)) {
			setTipPaddingRight(a.getDimensionPixelSize(
					R.styleable.Palette_tipPaddingRight, 0));
		}
		if (a.hasValue(R.styleable.Palette_tipPaddingBottom)) {
			setTipPaddingBottom(a.getDimensionPixelSize(
					R.styleable.Palette_tipPaddingBottom, 0));
		}
		
		a.recycle();
	}
	
	public void setColors(int[] colors) {
		// Arrays.equals compares contents, so passing an equal array skips the resize and redraw.
		if (Arrays.equals(mColors, colors)) {
			return;
		}
		mColors = colors;
		updateColorItemSize();
		invalidate();
	}
	
	public void setTipWidth(int width) {
		if (mTipWidth != width) {
			mTipWidth = width;
			updateTip();
		}
	}
	
	public void setTipHeight(int height) {
		if (mTipHeight != height) {
			mTipHeight = height;
			updateTip();
		}
	}
	
	public void setTipOffset(int offset) {
		if (mTipOffset != offset) {
			mTipOffset = offset;
			updateTip();
		}
	}
	
	public void setTipPadding(int padding) {
		setTipPadding(padding, padding, padding, padding);
	}
	
	public void setTipPadding(int left, int top, int right, int bottom) {
		if (mTipPadding.left != left || mTipPadding.top != top
				|| mTipPadding.right != right || mTipPadding.bottom != bottom) {
			mTipPadding.set(left, top, right, bottom);
			updateTip();
		}
	}
	
	public void setTipPaddingLeft(int left) {
		if (mTipPadding.left != left) {
			mTipPadding.left = left;
			updateTip();
		}
	}
	
	public void setTipPaddingRight(int right) {
		if (mTipPadding.right != right) {
			mTipPadding.right = right;
			updateTip();
		}
	}
	
	public void setTipPaddingTop(int top) {
		if (mTipPadding.top != top) {
			mTipPadding.top = top;
			updateTip();
		}
	}
	
	public void setTipPaddingBottom(int bottom) {
		if (mTipPadding.bottom != bottom) {
			mTipPadding.bottom = bottom;
			updateTip();
		}
	}
	
	public void setTipBackground(Drawable background) {
		if (mTipBackground != background) {
			mTipBackground = background;
			updateTip();
		}
	}
	
	private void updateTip() {
		// The old tip area is invalidated before the bounds change so the stale tip gets erased.
		if (!mTipBound.isEmpty()) {
			invalidateTip(mTipBound);
		}
		if (mMotionX == Integer.MIN_VALUE) {
			mTipBound.setEmpty();
		} else {
			setTipBounds(mMotionX, mTmpRect);
			// A redraw is only requested when the bounds actually moved, which keeps repeated MOVE
			// events at the same x cheap.
			if (!mTmpRect.equals(mTipBound)) {
				mTipBound.set(mTmpRect);
				if (!mTmpRect.isEmpty()) {
					invalidateTip(mTmpRect);
				}
			}
		}
	}
	
	// The tip lies above the view; clamp the rect so at least one row of the view is invalidated.
	private void invalidateTip(Rect r) {
		if (r.bottom <= 0) {
			int tmp = r.bottom;
			r.bottom = 1;
			invalidate(r);
			r.bottom = tmp;
		} else if (r.top >= getHeight()) {
			int tmp = r.top;
			r.top = getHeight() - 1;
			invalidate(r);
			r.top = tmp;
		} else {
			invalidate(r);
		}
	}
	
	private void setTipBounds(int motionX, Rect out) {
		int w;
		if (mTipWidth < 0) {
			w = mTipBackground == null ? 0 : mTipBackground.getIntrinsicWidth();
		} else {
			w = mTipWidth;
		}

		int h;
		if (mTipHeight < 0) {
			h = mTipBackground == null ? 0 : mTipBackground.getIntrinsicHeight();
		} else {
			h = mTipHeight;
		}
		
		// With size 40x30, offset 10 and motionX 100, this gives l=80 and t=-40, so the rect is
		// (80,-40,120,-10), centered on the touch and 10px above the view.
		if (w > 0 && h > 0) {
			int l = motionX - w / 2;
			int t = -mTipOffset - h;
			out.set(l, t, l + w, t + h);
		} else {
			out.setEmpty();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean needInvalidate = false;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			int y = (int) event.getY();
			// A press outside the vertically padded band returns false, so the gesture is not
			// claimed and later events go elsewhere.
			if (y < getPaddingTop() || y > getHeight() - getPaddingBottom()) {
				return false;
			}
			mActivePointer = event.getPointerId(0);
			onMotionMove((int) event.getX(), y);
			needInvalidate = true;
			break;
		}
			
		case MotionEvent.ACTION_POINTER_UP: {
			int index = event.getActionIndex();
			int pointerId = event.getPointerId(index);
			// Lifting any pointer other than the tracked one is ignored; lifting the tracked one
			// falls through and ends the gesture.
			if (mActivePointer != pointerId) {
				return false;
			}
		}
		//$FALL-THROUGH$
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			// Clearing mMotionX makes updateTip empty the bounds, which hides the tip.
			mMotionX = Integer.MIN_VALUE;
			needInvalidate = true;
			mActivePointer = MotionEvent.INVALID_POINTER_ID;
			break;
		}
			
		case MotionEvent.ACTION_MOVE: {			
			// MOVE events are followed only for the pointer that started the gesture;
			// findPointerIndex returns -1 once it is gone.
			int index = event.findPointerIndex(mActivePointer);
			if (index >= 0) {
				onMotionMove((int) event.getX(index), (int) event.getY(index));
				needInvalidate = true;
			}
			break;
		}
		
		default:
			return false;
		}

		if (needInvalidate) {
			updateTip();
		}
		return true;
	}
	
	private void onMotionMove(int x, int y) {
		if (mColors == null || mColors.length <= 0) {
			mMotionX = Integer.MIN_VALUE;
			return;
		}
		
		// With width 300, padding 10 on each side and 4 colors, the swatches are 70 wide, so
		// startX=10 and endX=290. A touch at x=5 clamps to 10, which gives index 0.
		int startX = (int) ((getWidth() - mColorItemWidth * mColors.length) / 2);
		int endX = startX + (int) (mColorItemWidth * mColors.length);
		if (x < startX) {
			mMotionX = startX;
		} else if (x > endX) {
			mMotionX = endX;
		} else {
			mMotionX = x;
		}
		
		int colorIndex = (int) ((mMotionX - startX) / mColorItemWidth);
		// A touch at exactly endX gives an index equal to the color count; that case is skipped,
		// so the previous choice stays and no callback fires.
		if (colorIndex < mColors.length) {
			mChosenColor = mColors[colorIndex];
			if (mOnColorChosenListener != null) {
				mOnColorChosenListener.onColorChosen(mChosenColor);
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateColorItemSize();
	}
	
	private void updateColorItemSize() {
		if (mColors == null || mColors.length == 0) {
			mColorItemWidth = mColorItemHeight = 0;
		} else {
			// Swatch width is the padded content width split evenly as a float, so no pixels are
			// lost to rounding across the row.
			int w = getWidth() - getPaddingLeft() - getPaddingRight();
			mColorItemWidth = (float) w / mColors.length;
			mColorItemHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// No swatches and no tip are drawn until layout has given a positive swatch size.
		if (mColors == null || mColorItemWidth <= 0 || mColorItemHeight <= 0) {
			return;
		}
		
		float width = mColorItemWidth * mColors.length;
		canvas.save();
		// The row is centered horizontally and starts at the top padding; each translate then
		// steps to the next swatch.
		canvas.translate((getWidth() - width) / 2.0f, getPaddingTop());
		for (int color : mColors) {
			sPaint.setColor(color);
			canvas.drawRect(0, 0, mColorItemWidth, mColorItemHeight, sPaint);
			canvas.translate(mColorItemWidth, 0);
		}
		canvas.restore();
		
		if (mTipBound.isEmpty()) {
			return;
		}
		
		if (mTipBackground != null) {
			mTipBackground.setBounds(mTipBound);
			mTipBackground.draw(canvas);
		}

		// Shrink the tip bounds by the padding to fill the chosen color, then restore them.
		mTipBound.left += mTipPadding.left;
		mTipBound.top += mTipPadding.top;
		mTipBound.right -= mTipPadding.right;
		mTipBound.bottom -= mTipPadding.bottom;
		if (!mTipBound.isEmpty()) {
			sPaint.setColor(mChosenColor);
			canvas.drawRect(mTipBound, sPaint);
		}
		mTipBound.left -= mTipPadding.left;
		mTipBound.top -= mTipPadding.top;
		mTipBound.right += mTipPadding.right;
		mTipBound.bottom += mTipPadding.bottom;
	}
	
	public void setOnColorChosenListener(OnColorChosenListener l) {
		mOnColorChosenListener = l;
	}
	
	public interface OnColorChosenListener {
		void onColorChosen(int color);
	}
}
