package com.dalladex.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import com.telretra.util.AnimationUtil;
import com.telretra.view.FixedAspectLayout;

/**
 * Grid item that animates from its previous bounds to new ones whenever a relayout moves it.
 */
public class ClipItem extends FixedAspectLayout {

    private Rect mOldBound;
    private Rect mNewBound = new Rect();

    public ClipItem(Context context) {
        super(context);
    }

    public ClipItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClipItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            //record old and new bound for animation
            mNewBound.set(l, t, r, b);
            // The first layout only records the bounds; there is nothing to animate from yet.
            if (mOldBound == null) {
                //no old bound, this is the first time layout
                //the item is freshly created, just record it
                mOldBound = new Rect();
            } else if (getVisibility() == View.VISIBLE) {
                //old bound exists, so this layout is in response to bound change
                //we'll use animations to make the change smooth
                playAnimation();
            }
            //save new position for later animation that will play at next layout
            mOldBound.set(mNewBound);
        }

        super.onLayout(changed, l, t, r, b);
    }

    private void playAnimation() {
        Animation oldAnim = getAnimation();
        //AnimationUtil builds the animation moving from the old bound to the new one
        Animation newAnim = AnimationUtil.createFullAnimation(oldAnim, mOldBound, mNewBound,
                getDrawingTime());
        // A running animation is cleared so that the new one, built from it, replaces it rather
        // than stacking on top.
        if (oldAnim != null && oldAnim.hasStarted()) {
            clearAnimation();
        }
        newAnim.setDuration(500);
        // Fill-before applies the start transform right away, so the item does not flash at its
        // new position before the animation begins.
        newAnim.setFillBefore(true);
        startAnimation(newAnim);
    }
}
