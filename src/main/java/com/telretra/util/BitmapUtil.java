/*
 * Bitmap geometry and file helpers. They fit a rectangle of a given aspect ratio into a parent,
 * either inside it or covering it, and anchor it at a corner or the center. They also pick one
 * scale factor between a frame and an object, turn a scale rate into a decoding sample size, and
 * write a compressed bitmap to a file.
 */
package com.telretra.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.telretra.log.Logger;
import com.telretra.log.LoggerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil
{
    private static final Logger logger = LoggerManager.getLogger( BitmapUtil.class );
    
    
    /**
     * Anchor codes for findFitRect and findFitRectF: 0 to 3 pin the result to that corner, and any
     * other value, ANCHOR_CENTER included, reaches the default branch and centers it.
     */
    public static final int ANCHOR_LEFT_TOP     = 0;
    public static final int ANCHOR_RIGHT_TOP    = 1;
    public static final int ANCHOR_RIGHT_BOTTOM = 2;
    public static final int ANCHOR_LEFT_BOTTOM  = 3;
    public static final int ANCHOR_CENTER       = 4;

    
    

    /**
     *   在父坐标系中的一块根据ratio_w, ratio_h(宽高比例) <br>
     * 按一定规则缩放找到的一个矩形, 矩形与父矩形的顶点重合
     * 
     * 
     *                  fit矩形             fit矩形
     *            ______________        ______________
     *           |              |      |      .       |
     *           |              |      |              |
     *           |______________|      |----.         |
     *      父矩形                父矩形               |
     *                                 |______________|
     * 
     *  output 不为空时 该值将被填充成结果矩形并返回, 为空时新建一个矩形
     * 
     * @param anchor  结果矩形在父矩形中的参考点
     */
    public static Rect findFitRect(
            Rect parent, Rect output,
            int ratio_w, int ratio_h, 
            int anchor, boolean fitInside )
    {
        int parent_w = parent.right - parent.left;
        int parent_h = parent.bottom - parent.top;
        
        float parentRatio = (float)parent_w / (float)parent_h;
        float destRatio   = (float)ratio_w / (float)ratio_h;
        float scalar = 1;
        // A parent wider than the target ratio is matched on height when fitting inside and on
        // width when covering; e.g. parent 200x100 (2.0) with ratio 1:1 gives scalar 100 (100x100)
        // inside and scalar 200 (200x200) covering.
        if ( parentRatio > destRatio )
        {
            if ( fitInside )
                scalar = (float)parent_h / (float)ratio_h;
            else
                scalar = (float)parent_w / (float)ratio_w;
        }
        else
        {
            if ( fitInside )
                scalar = (float)parent_w / (float)ratio_w;
            else
                scalar = (float)parent_h / (float)ratio_h;
        }
        
        // The casts truncate, e.g. ratio 3:2 scaled by 33.4 gives 100x66 rather than 100.2x66.8.
        int dest_w = (int) ( ratio_w * scalar );
        int dest_h = (int) ( ratio_h * scalar );
        // A supplied output is overwritten and returned, so one Rect can be reused across calls.
        if ( output == null )
        {
            output = new Rect();
        }
        switch ( anchor )
        {
        case ANCHOR_LEFT_TOP :
            output.set( 
                parent.left, parent.top, 
                parent.left + dest_w, parent.top + dest_h
            );
            break;
        case ANCHOR_RIGHT_TOP :
            output.set( 
                parent.right - dest_w, parent.top, 
                parent.right, parent.top + dest_h
            );
            break;
        case ANCHOR_RIGHT_BOTTOM :
            output.set( 
                parent.right - dest_w, parent.bottom - dest_h,
                parent.right, parent.bottom
            );
            break;
        case ANCHOR_LEFT_BOTTOM :
            output.set( 
                parent.left, parent.bottom - dest_h, 
                parent.left + dest_w, parent.bottom
            );
            break;
        default :
            // Spare space is split equally and is negative when covering, so the result overhangs;
            // e.g. parent (0,0,200,100) gives (50,0,150,100) inside and (0,-50,200,150) covering.
            int dx = ( parent_w - dest_w ) / 2;
            int dy = ( parent_h - dest_h ) / 2;
            output.set( 
                parent.left + dx, 
                parent.top  + dy, 
                parent.right - dx, 
                parent.bottom - dy 
            );
            break;
        }
        return output;
    }
    
    /**
     * 同上 但精度更高
     */
    public static RectF findFitRectF(
            RectF     parent,   RectF       output,
            float     ratio_w,  float       ratio_h,
            int       anchor,   boolean     fitInside )
    {
        // Same decisions as findFitRect but in float, so e.g. ratio 3:2 scaled by 33.4 stays
        // 100.2x66.8.
        float parent_w = parent.right - parent.left;
        float parent_h = parent.bottom - parent.top;
        
        float parentRatio = parent_w / parent_h;
        float destRatio   = ratio_w / ratio_h;
        float scalar = 1;
        if ( parentRatio > destRatio )
        {
            if ( fitInside )
                scalar = parent_h / ratio_h;
            else
                scalar = parent_w / ratio_w;
        }
        else
        {
            if ( fitInside )
                scalar = parent_w / ratio_w;
            else
                scalar = parent_h / ratio_h;
        }
        
        float dest_w = ratio_w * scalar;
        float dest_h = ratio_h * scalar;
        if ( output == null )
        {
            output = new RectF();
        }
        switch ( anchor )
        {
        case ANCHOR_LEFT_TOP :
            output.set( 
                parent.left, parent.top, 
                parent.left + dest_w, parent.top + dest_h
            );
            break;
        case ANCHOR_RIGHT_TOP :
            output.set( 
                parent.right - dest_w, parent.top, 
                parent.right, parent.top + dest_h
            );
            break;
        case ANCHOR_RIGHT_BOTTOM :
            output.set( 
                parent.right - dest_w, parent.bottom - dest_h,
                parent.right, parent.bottom
            );
            break;
        case ANCHOR_LEFT_BOTTOM :
            output.set( 
                parent.left, parent.bottom - dest_h, 
                parent.left + dest_w, parent.bottom
            );
            break;
        default :
            float dx = ( parent_w - dest_w ) / 2;
            float dy = ( parent_h - dest_h ) / 2;
            output.set( 
                parent.left + dx, 
                parent.top  + dy, 
                parent.right - dx, 
                parent.bottom - dy 
            );
            break;
        }
        return output;
    }
    
    public static float findScaleRate( 
            int frameW, int frameH, int objW, int objH, boolean cutMode )
    {
        // cutMode picks the factor that makes the object cover the frame, otherwise the one that
        // fits it inside; e.g. frame 200x100 with object 100x100 gives 2 with cutMode and 1
        // without.
        float frameRatio = (float)frameW / frameH;
        float objectRatio = (float)objW / objH;
        // 以下判断的意义以画图的方式即可理解
        if ( cutMode && frameRatio > objectRatio 
            ||
            ! cutMode && frameRatio < objectRatio )
        {
            return (float)frameW / objW;
        }
        else
        {
            return (float)frameH / objH;
        }
    }
    
    public static int calculateInSampleSize( 
        float rate, boolean optimize )
    {
        // A rate at or below zero, or at or above one, means no subsampling and gives 1.
        int inSampleSize = 1;
        if ( rate <= 0 )
        {
            return inSampleSize;
        }
        if ( rate >= 1 )
        {
            return inSampleSize;
        }
        // With optimize, 1/rate is rounded to r and the result is the largest power of two not
        // above r; e.g. rate 0.3 gives r 3, the loop stops at 4 > 3, and halving gives 2, while
        // rate 0.8 gives r 1 and a result of 1.
        if ( optimize )
        {
            // 最优的比率: 1 | 2 | 4 | 8 ...
            int r = Math.round( 1 / rate );
            while ( ( inSampleSize <<= 1 ) <= r );
            if ( inSampleSize > 1 )
                inSampleSize /= 2;
        }
        else
        {
            // Otherwise the plain floor of 1/rate, e.g. 0.3 gives 3, which need not be a power of
            // two.
            inSampleSize = (int)Math.floor( 1 / rate );
        }
        return inSampleSize;
    }
    
    public static boolean saveToFile(
		Bitmap bitmap, Bitmap.CompressFormat format, int quality, File file )
    {
        if ( file == null )
            return false;
        
        FileOutputStream fos = null;
        try
        {
            // An existing file is deleted and recreated first, so previous contents are replaced.
            if ( file.exists() )
                file.delete();
            file.createNewFile();
            fos = new FileOutputStream( file );
            bitmap.compress( format, quality, fos );
            // The finally block flushes and closes the stream before this true reaches the caller;
            // any exception before it, a null bitmap included, is logged and gives false.
            return true;
        }
        catch ( Exception e )
        {
            logger.error( "save bitmap error", e );
        }
        finally
        {
            if ( fos != null )
            {
                try
                {
                    fos.flush();
                    fos.close();
                }
                catch ( IOException e )
                {
                    
                }
            }
        }
        return false;
    }
}
