/*
 * Turns a drag of a control handle about a center into a 2D transform. An original center and
 * handle pair is kept, along with a current pair that setters or transform() move. Rotation,
 * uniform scale and translation come from comparing the center-to-handle vector before and after.
 * The Matrix built from them is cached and rebuilt only when a change has set the dirty flag.
 */
package com.dalladex.util;

import android.graphics.Matrix;
import android.graphics.PointF;

public class TransformController {

    /**
     * Original positions; only the setters and set() change these, never transform().
     */
    private PointF mCenter = new PointF();
    private PointF mHandler = new PointF();

    private PointF mCenterCurrent = new PointF();
    private PointF mHandlerCurrent = new PointF();

    /**
     * Set by each change; getTransformMatrix rebuilds mMatrix only while it is true.
     */
    private boolean mMatrixDirty;

    private Matrix mMatrix = new Matrix();
    /**
     * Scratch buffer reused by transform(), so an instance must not be used from several threads
     * at once.
     */
    private float[] mTmpPoint = new float[2];

    public TransformController() {
    }

    public TransformController(float centerX, float centerY, float handlerX, float handlerY) {
        mCenter.set(centerX, centerY);
        mHandler.set(handlerX, handlerY);
        mCenterCurrent.set(mCenter);
        mHandlerCurrent.set(mHandler);
    }

    public void setOriginalCenter(float cx, float cy) {
        mCenter.set(cx, cy);
        mMatrixDirty = true;
    }

    public void setOriginalHandler(float cx, float cy) {
        mHandler.set(cx, cy);
        mMatrixDirty = true;
    }

    public void setCurrentCenter(float cx, float cy) {
        mCenterCurrent.set(cx, cy);
        mMatrixDirty = true;
    }

    public void setCurrentHandler(float cx, float cy) {
        mHandlerCurrent.set(cx, cy);
        mMatrixDirty = true;
    }

    public void set(TransformController tc) {
        mCenter.set(tc.mCenter);
        mHandler.set(tc.mHandler);
        mCenterCurrent.set(tc.mCenterCurrent);
        mHandlerCurrent.set(tc.mHandlerCurrent);
        mMatrixDirty = true;
    }

    public void getCurrentCenter(float[] values) {
        if (values != null && values.length > 1) {
            values[0] = mCenterCurrent.x;
            values[1] = mCenterCurrent.y;
        }
    }

    public float getCurrentCenterX() {
        return mCenterCurrent.x;
    }

    public float getCurrentCenterY() {
        return mCenterCurrent.y;
    }

    public void getCurrentHandler(float[] values) {
        if (values != null && values.length > 1) {
            values[0] = mHandlerCurrent.x;
            values[1] = mHandlerCurrent.y;
        }
    }

    public float getCurrentHandlerX() {
        return mHandlerCurrent.x;
    }

    public float getCurrentHandlerY() {
        return mHandlerCurrent.y;
    }

    /**
     * Maps only the current points.
     */
    public void transform(Matrix matrix) {
        // Mapping only the current points makes the matrix compose with the transform already
        // derived from the originals.
        mTmpPoint[0] = mCenterCurrent.x;
        mTmpPoint[1] = mCenterCurrent.y;
        matrix.mapPoints(mTmpPoint);
        mCenterCurrent.set(mTmpPoint[0], mTmpPoint[1]);

        mTmpPoint[0] = mHandlerCurrent.x;
        mTmpPoint[1] = mHandlerCurrent.y;
        matrix.mapPoints(mTmpPoint);
        mHandlerCurrent.set(mTmpPoint[0], mTmpPoint[1]);
        mMatrixDirty = true;
    }

    /**
     * Angle in degrees between the original and current center-to-handle vectors. A handle at
     * (1,0) from the center that moves to (0,2) gives 90.
     */
    public float getRotate() {
        double fixedRotation = Math.atan2(
                mHandler.y - mCenter.y, mHandler.x - mCenter.x);
        double newRotation = Math.atan2(
                mHandlerCurrent.y - mCenterCurrent.y, mHandlerCurrent.x - mCenterCurrent.x);
        return (float) ((newRotation - fixedRotation) / Math.PI * 180.0);
    }

    /**
     * Ratio of the current to the original center-to-handle distance; the example above gives 2 /
     * 1 = 2.
     */
    public float getScale() {
        double fixedDist = Math.sqrt(
                (mCenter.x - mHandler.x) * (mCenter.x - mHandler.x)
                        + (mCenter.y - mHandler.y) * (mCenter.y - mHandler.y));
        double newDist = Math.sqrt(
                (mCenterCurrent.x - mHandlerCurrent.x) * (mCenterCurrent.x - mHandlerCurrent.x)
                        + (mCenterCurrent.y - mHandlerCurrent.y)
                        * (mCenterCurrent.y - mHandlerCurrent.y));

        return (float) (newDist / fixedDist);
    }

    /**
     * How far the center moved; the handle does not affect the translation.
     */
    public float getTranslateX() {
        return mCenterCurrent.x - mCenter.x;
    }

    public float getTranslateY() {
        return mCenterCurrent.y - mCenter.y;
    }

    public void getTransformMatrix(Matrix values) {
        if (values != null) {
            updateMatrix();
            values.set(mMatrix);
        }
    }

    /**
     * Matrix.getValues writes 9 entries, so values needs at least that length.
     */
    public void getTransformMatrix(float[] values) {
        if (values != null) {
            updateMatrix();
            mMatrix.getValues(values);
        }
    }

    private void updateMatrix() {
        if (mMatrixDirty) {
            mMatrix.reset();

            // With coincident points the angle and the ratio are undefined. The matrix stays
            // identity and stays dirty, so it is rebuilt on the next call.
            if ((mCenter.x == mHandler.x && mCenter.y == mHandler.y) ||
                    (mCenterCurrent.x == mHandlerCurrent.x && mCenterCurrent.y == mHandlerCurrent.y)) {
                // 中心点与控制点重合，无法计算变换
                return;
            } else {
                float tx = getTranslateX();
                float ty = getTranslateY();
                float scale = getScale();
                float rotate = getRotate();

                // Moves the original center to the origin, then rotates and scales about it. The
                // last step moves it to the current center, since mCenter + t is mCenterCurrent.
                mMatrix.postTranslate(-mCenter.x, -mCenter.y);
                mMatrix.postRotate(rotate);
                mMatrix.postScale(scale, scale);
                mMatrix.postTranslate(mCenter.x + tx, mCenter.y + ty);

                mMatrixDirty = false;
            }
        }
    }
}
