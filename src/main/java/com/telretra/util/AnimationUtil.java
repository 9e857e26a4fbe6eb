/*
 * Builds view animations that move and scale an element from its old bounds to its new bounds,
 * ending at identity so the element finishes at its new layout. When an earlier animation has
 * started, its current offset or scale at drawTime is folded into the start values, so the new
 * animation continues from where the element is drawn.
 */
package com.telretra.util;

import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import java.util.List;

/**
 * 动画 计算处理代码
 */
public class AnimationUtil
{
    public static TranslateAnimation createTranslateAnimation( 
			TranslateAnimation old, 
			Rect oldRect, Rect newRect, long drawTime )
	{
        // 平移的距离(x,y)
        float dx = ( oldRect.left - newRect.left );
        float dy = ( oldRect.top - newRect.top );
        // values[2] and values[5] are the translation entries of the 3x3 Matrix; e.g. old left 100
        // and new left 40 give dx 60, and an old animation currently offset by 10 makes it 70.
        if ( old != null && old.hasStarted() )
        {
            // 如果当前动画已经运行过 则需要将前一个动画计算在内
            Transformation t = new Transformation();
            old.getTransformation( drawTime, t );
            float[] values = new float[9];
            t.getMatrix().getValues( values );
            dx += values[2];
            dy += values[5];
        }
        // Runs from (dx, dy) back to (0, 0), so the first frame draws the element at its old
        // position.
        return new TranslateAnimation( dx, 0, dy, 0 );
    }

    public static ScaleAnimation createScaleAnimation( 
			ScaleAnimation old, 
			Rect oldRect, 
			Rect newRect, 
			float px, 
			float py, 
			long drawTime )
	{
        // 缩放的比例(x,y)
        float sx = (float)oldRect.width()  / newRect.width();
        float sy = (float)oldRect.height() / newRect.height();
        // values[0] and values[4] are the Matrix scale entries; e.g. old width 200 and new width
        // 100 give sx 2, and an old animation currently at 1.5 makes it 3.
        if ( old != null && old.hasStarted() )
        {
            //    如果当前动画已经运行过 则需要将前一个动画计算在内
            Transformation t = new Transformation();
            old.getTransformation( drawTime, t );
            float[] values = new float[9];
            t.getMatrix().getValues( values );
            sx *= values[0];
            sy *= values[4];
        }
        // Scales from (sx, sy) down to 1 around the pivot (px, py).
        return new ScaleAnimation( sx, 1, sy, 1, px, py );
    }

    public static Animation createFullAnimation( 
    		Animation old, 
    		Rect oldRect, Rect newRect, long drawTime )
    {
        ScaleAnimation     oldScale = null;
        TranslateAnimation oldTranslate = null;
        // For a set, the last translate child and the last scale child are the ones whose progress
        // is reused.
        if ( old != null && old.hasStarted() )
        {
            if ( old instanceof TranslateAnimation )
            {
                oldTranslate = (TranslateAnimation)old;
            }
            else if ( old instanceof ScaleAnimation )
            {
                oldScale = (ScaleAnimation)old;
            }
            else if ( old instanceof AnimationSet )
            {
                List<Animation> aniList = ( (AnimationSet)old ).getAnimations();
                for ( Animation animation : aniList )
                {
                    if ( animation instanceof TranslateAnimation )
                    {
                        oldTranslate = (TranslateAnimation)animation;
                    }
                    else if ( animation instanceof ScaleAnimation )
                    {
                        oldScale = (ScaleAnimation)animation;
                    }
                }
            }
        }
        
        // shareInterpolator false leaves each child its own interpolator; no duration is set here.
        AnimationSet animSet = new AnimationSet( false );
        TranslateAnimation translate = createTranslateAnimation( oldTranslate, oldRect, newRect, drawTime );
        // Pivot 0,0 anchors the scaling at the view's top-left corner.
        ScaleAnimation     scale = createScaleAnimation(oldScale, oldRect, newRect, 0, 0, drawTime );
        if ( translate != null )
            animSet.addAnimation( translate );
        if ( scale != null )
            animSet.addAnimation( scale );
        return animSet;
    }
}
