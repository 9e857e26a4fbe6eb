/*
 * A two-state toggle that draws a thumb drawable against the left edge when unchecked and the
 * right edge when checked. A touch or drag sets the state from which half of the width the tracked
 * pointer is in, and the listener is told only when the state actually changes. The checked state
 * is exposed as state_checked in the drawable state, so stateful thumb and background drawables
 * can restyle themselves. When the size is not fixed, measurement uses the larger of the
 * background and thumb intrinsic sizes.
 */
package com.telretra.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telretra.R;

public class Switch extends View {
	
    private static final int[] CHECK_STATE_SET = 
    {
        android.R.attr.state_checked
    };
    
	private boolean mChecked;
	
	private Drawable mThumb;
	/**
	 * Configured thumb size, where 0 or less means the drawable's intrinsic size. It is resolved
	 * into mFinalThumbWidth/Height only when setThumb runs.
	 */
	private int mThumbWidth;
	private int mThumbHeight;
	private Rect mThumbRect = new Rect();
	private int mFinalThumbWidth;
	private int mFinalThumbHeight;

	private int mActivePointer = MotionEvent.INVALID_POINTER_ID;

    private OnCheckedChangedListener mOnCheckedChangedListener;
	
	public Switch(Context context) {
		super(context);
		init(context, null, 0);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public Switch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
	    TypedArray a = context.obtainStyledAttributes(
	            attrs, R.styleable.Switch, defStyle, 0);
	    // The sizes must be read before setThumb, since setThumb resolves the final thumb size
	    // from them.
	    mThumbWidth = a.getDimensionPixelSize(R.styleable.Switch_thumbWidth, 0);
	    mThumbHeight = a.getDimensionPixelSize(R.styleable.Switch_thumbHeight, 0);
	    setThumb(a.getDrawable(R.styleable.Switch_thumb));
	    a.recycle();
	}
	
	public void setThumb(Drawable d) {
		if (mThumb != d) {
			if (mThumb != null) {
				// The old thumb is detached so it no longer invalidates this view.
				mThumb.setCallback(null);
			}
			mThumb = d;
			if (mThumb == null) {
				mFinalThumbWidth = mFinalThumbHeight = 0;
			} else {
				mFinalThumbWidth = mThumbWidth > 0 ?
	                    mThumbWidth : mThumb.getIntrinsicWidth();
		        mFinalThumbHeight = mThumbHeight > 0 ?
		        		mThumbHeight : mThumb.getIntrinsicHeight();
				// Registering this view as the callback, together with verifyDrawable accepting
				// mThumb, lets the thumb's own invalidations redraw the view.
				mThumb.setCallback(this);
				if (mThumb.isStateful()) {
					mThumb.setState(getDrawableState());
				}
			}
			requestLayout();
			invalidate();
		}
	}
	
	public Drawable getThumb() {
		return mThumb;
	}
	
	@Override
	protected boolean verifyDrawable(Drawable who) {
		return super.verifyDrawable(who) || who == mThumb;
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (mThumb != null && mThumb.isStateful()) {
			mThumb.setState(getDrawableState());
		}
	}
	
	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			// Rebuilds the drawable state so a stateful thumb shows state_checked, and redraws the
			// thumb on its new side.
			refreshDrawableState();
			invalidate();
		}
	}
	
	public boolean isChecked() {
		return mChecked;
	}
	
    @Override
    protected int[] onCreateDrawableState(int extraSpace) 
    {
        // One extra slot is reserved for state_checked before merging it in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) 
        {
            mergeDrawableStates(drawableState, CHECK_STATE_SET);
        }
        return drawableState;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			// The first pointer down is tracked; later pointers are ignored until it lifts.
			mActivePointer = event.getPointerId(0);
			onMotionMove((int) event.getX(), (int) event.getY());
			break;
		}
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP: {
			int index = event.getActionIndex();
			int pointerId = event.getPointerId(index);
			// Only the tracked pointer's release is handled. Its final position decides the state
			// before tracking ends.
			if (mActivePointer != pointerId) {
				return false;
			}
			onMotionMove((int) event.getX(index), (int) event.getY(index));
			mActivePointer = MotionEvent.INVALID_POINTER_ID;
			break;
		}
			
		case MotionEvent.ACTION_MOVE: {			
			int index = event.findPointerIndex(mActivePointer);
			if (index >= 0) {
				onMotionMove((int) event.getX(index), (int) event.getY(index));
			}
			break;
		}
		
		default:
			// Cancel and other actions return false and leave the last state that was set.
			handled = false;
		}
		
		return handled;
	}
	
	private void onMotionMove(int x, int y) {
		// The check is strict: at width 100, x=51 checks the switch and x=50 unchecks it.
		boolean newChecked = x > getWidth() / 2;
		// The change is computed before setChecked updates the state, so the listener fires only
		// on a real transition.
		boolean changed = newChecked ^ isChecked();
		setChecked(newChecked);
		if (changed && mOnCheckedChangedListener != null) {
			mOnCheckedChangedListener.onCheckedChanged(this, newChecked);
		}
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = 0, h = 0;
        
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        switch (widthMode) {
        case MeasureSpec.AT_MOST:
        case MeasureSpec.UNSPECIFIED:
            Drawable bg = getBackground();
            int bgWidth = bg == null ? 0 : bg.getIntrinsicWidth();
            Drawable thumb = getThumb();
            int thumbWidth = thumb == null ? 0 : thumb.getIntrinsicWidth();
            // The wider of background and thumb is wanted; resolveSize then caps it at the AT_MOST
            // limit.
            w = bgWidth > thumbWidth ? bgWidth : thumbWidth;
            break;
            
        case MeasureSpec.EXACTLY:
            w = widthSize;
            break;
        }
        
        switch (heightMode) {
        case MeasureSpec.AT_MOST: 
        case MeasureSpec.UNSPECIFIED:
            Drawable bg = getBackground();
            int bgHeight = bg == null ? 0 : bg.getIntrinsicHeight();
            Drawable thumb = getThumb();
            int thumbHeight = thumb == null ? 0 : thumb.getIntrinsicHeight();
            h = bgHeight > thumbHeight ? bgHeight : thumbHeight;
            break;
            
        case MeasureSpec.EXACTLY:
            h = heightSize;
            break;
        }
        
        setMeasuredDimension(resolveSize(w, widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mThumb != null) {
			int width = getWidth();
			int height = getHeight();

			// TODO support animation?
			
			int top = (height - mFinalThumbHeight) / 2;

			mThumbRect.set(
					(mChecked ? width - mFinalThumbWidth : 0),
					top,
					(mChecked ? width : mFinalThumbWidth),
					top + mFinalThumbHeight);
			
			mThumb.setBounds(mThumbRect);
			mThumb.draw(canvas);
		}
	}
	
	public void setOnCheckedChangedListener(OnCheckedChangedListener l) {
		mOnCheckedChangedListener = l;
	}
	
	public interface OnCheckedChangedListener {
		void onCheckedChanged(Switch switchView, boolean checked);
	}
}
