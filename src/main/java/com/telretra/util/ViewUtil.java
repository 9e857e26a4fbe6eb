/*
 * Drawing helpers: a rectangle outline with a centered shadow drawn with one lazily created shared
 * Paint, and a switch to a software layer on API 11 and later.
 */
package com.telretra.util;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

public class ViewUtil
{
    private volatile static Paint sShadowPaint;
    /**
     * 描矩形阴影
     */
    public static void drawShadow( Canvas c, int left, int top, int right, int bottom, int radius, int color )
    {
        if ( sShadowPaint == null )
        {
        	synchronized ( ViewUtil.class ) 
        	{
        		if ( sShadowPaint == null )
        		{
        			sShadowPaint = new Paint();
        	        sShadowPaint.setStyle( Paint.Style.STROKE );
        	        sShadowPaint.setStrokeWidth( 4 );
        		}
			}
        }
        // Color and shadow are set again on every call because the Paint is shared between calls.
        sShadowPaint.setColor( color );
        sShadowPaint.setShadowLayer( radius, 0, 0, color );
        c.drawRect( left, top, right, bottom, sShadowPaint );
    }
    
    @TargetApi( 11 )
    public static void disableHardwareAcceleration( View v, Paint p )
    {
    	// setLayerType exists only from API 11, so older devices skip the call.
    	if ( Build.VERSION.SDK_INT >= 11 )
    	{
    		v.setLayerType( View.LAYER_TYPE_SOFTWARE, p );
    	}
    }
    
}
