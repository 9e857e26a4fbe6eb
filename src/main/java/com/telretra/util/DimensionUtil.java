/*
 * Converts between dip and pixels using the display density.
 */
package com.telretra.util;

import android.content.Context;

public class DimensionUtil
{
    public static int convertDipToPix( Context c, int dipValue )
    {
        final float scale = c.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values half up; e.g. 11 dip at density
        // 1.5 gives 17.
        return (int)( dipValue * scale + 0.5f );
    }
    
    public static int convertPixToDip( Context c, int pixValue )
    {
        final float scale = c.getResources().getDisplayMetrics().density;
        return (int)( pixValue / scale + 0.5f );
    }
}
