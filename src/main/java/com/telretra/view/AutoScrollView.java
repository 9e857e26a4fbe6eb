package com.telretra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView which can scroll itself at a given velocity. Scroll bars
 * are hidden.
 * <p/>
 * This widget only supports one child, children of AutoScrollView must be implement
 * AutoScrollChild interface to get notified of the ScrollView scrolling action.
 */
public class AutoScrollView extends HorizontalScrollView {
    private AutoScrollChild mScrollChild;
    private boolean mIsAutoScroll;
    private int mVelocity;
    private long mLastScrollTime;

    public AutoScrollView(Context context) {
        super(context);
        initialize();
    }

    public AutoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AutoScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // The cast throws ClassCastException if a child does not implement
                // AutoScrollChild; each added child replaces the previous one.
                mScrollChild = (AutoScrollChild)child;
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                // Any removal clears the child, so scroll callbacks and auto scroll range depend
                // on a child being present.
                mScrollChild = null;
            }
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollChild != null) {
            mScrollChild.onParentScrolled(l, t, oldl, oldt);
        }
    }

    /**
     * Start auto scroll with given velocity. The scrolling itself happens in
     * computeScroll() on the following frames and stops at the end of the
     * scroll range.
     * <p/>
     * A velocity of zero or below stops auto scroll.
     *
     * @param velocity velocity in pixels per second
     */
    public void autoScrollStart(int velocity) {
        if (velocity <= 0) {
            autoScrollStop();
            return;
        } else {
            mVelocity = velocity;
        }
        if (!mIsAutoScroll) {
            mIsAutoScroll = true;
            // Taking the start time here means the first frame scrolls only by the time elapsed
            // since start, not since some older run.
            mLastScrollTime = AnimationUtils.currentAnimationTimeMillis();
            // Triggers a draw pass so computeScroll() runs and begins moving.
            invalidate();
        }
    }

    /**
     * Stop auto scroll.
     */
    public void autoScrollStop() {
        mIsAutoScroll = false;
    }

    @Override
    public void computeScroll() {
        if (mIsAutoScroll) {
            long current = AnimationUtils.currentAnimationTimeMillis();
            long interval = current - mLastScrollTime;
            // Multiply before dividing to keep precision; for example 300 px/s over a 16 ms frame
            // gives 300 * 16 / 1000 = 4 px. A frame that yields 0 keeps its time for the next one.
            int distanceToScroll = (int)(mVelocity * interval / 1000);
            if (distanceToScroll != 0) {
                mLastScrollTime = current;
            }
            int scrollRange = getScrollRange();
            int finalScrollX = getScrollX() + distanceToScroll;
            // Velocity is always positive, so this branch only triggers if scrollX was already
            // negative.
            if (finalScrollX < 0) {
                scrollTo(0, getScrollY());
                mIsAutoScroll = false;
            } else if (finalScrollX > scrollRange) {
                scrollTo(scrollRange, getScrollY());
                mIsAutoScroll = false;
            } else {
                scrollTo(finalScrollX, getScrollY());
                // Scheduling the next frame only while in range makes auto scroll stop by itself
                // at either end.
                postInvalidate();
            }
        } else {
            super.computeScroll();
        }
    }

    private int getScrollRange() {
        // Casts the child back to View; with no child attached mScrollChild is null and this
        // throws, so auto scroll needs a child.
        return ((View)mScrollChild).getWidth() - getWidth();
    }
}
