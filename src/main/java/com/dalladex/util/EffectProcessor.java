/*
 * Blurs bitmaps on the GPU or CPU through the support RenderScript intrinsic blur. It shares one
 * static RenderScript context, created by init() and released by destroy(). blur() needs that
 * context, so init() must run first.
 */
package com.dalladex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

public class EffectProcessor {
    private static RenderScript sRenderScript;

    public static void init(Context context) {
        sRenderScript = RenderScript.create(context);
    }

    public static void destroy() {
        if (sRenderScript != null) {
            sRenderScript.destroy();
        }
    }

    public static void blur(Bitmap input, Bitmap output) {
        // U8_4 is four 8-bit channels per pixel, which matches ARGB_8888 bitmaps.
        final ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(sRenderScript, Element.U8_4(sRenderScript));
        final Allocation tmpIn = Allocation.createFromBitmap(sRenderScript, input);
        final Allocation tmpOut = Allocation.createFromBitmap(sRenderScript, output);
        // 25 is the largest radius ScriptIntrinsicBlur accepts.
        blurScript.setRadius(25f);
        blurScript.setInput(tmpIn);
        blurScript.forEach(tmpOut);
        // The script writes into the allocation, so the pixels must be copied back into the output
        // Bitmap.
        tmpOut.copyTo(output);
    }
}
