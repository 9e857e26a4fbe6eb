package com.dalladex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

/**
 * init must run before blur, since blur uses the shared RenderScript without a null check.
 */
public class EffectProcessor {
    private static RenderScript mRenderScript;

    public static void init(Context context) {
        mRenderScript = RenderScript.create(context);
    }

    public static void destroy() {
        if (mRenderScript != null) {
            mRenderScript.destroy();
        }
    }

    /**
     * Both bitmaps must share a size and an RGBA_8888 layout to match the U8_4 element.
     */
    public static void blur(Bitmap input, Bitmap output) {
        final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));
        final Allocation tmpIn = Allocation.createFromBitmap(mRenderScript, input);
        final Allocation tmpOut = Allocation.createFromBitmap(mRenderScript, output);
        // 25 is the largest radius ScriptIntrinsicBlur accepts.
        theIntrinsic.setRadius(25f);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        // Copies the blurred allocation back into the output bitmap.
        tmpOut.copyTo(output);
    }
}
