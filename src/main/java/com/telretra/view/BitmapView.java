package com.telretra.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.telretra.R;
import com.telretra.util.BitmapUtil;

/**
 * This view displays a bitmap with given scale type. The scale type can be
 * specified in xml layout, default is {@link ScaleType#FIT}.
 */
public class BitmapView extends View {
    /**
     * The way to show the bitmap if could not perfect fit the view.
     */
    public enum ScaleType {
        /**
         * Fits the bitmap to the view bounds and centers it. Maintains aspect
         * ratio, so part of the view may stay empty if the aspect ratios do not
         * match.
         */
        FIT(1),

        /**
         * This is similar to {@link #FIT}, but places the image to the lefttop
         * corner.
         */
        START(2),

        /**
         * This is similar to {@link #FIT}, but places the image to the bottomright
         * corner.
         */
        END(3),

        /**
         * Fills the view's bounds. Maintains aspect ratio, so the bitmap may be
         * cropped if the aspect ratios do not match. The bitmap will be centered.
         */
        CROP(4),

        /**
         * Fills the view's bounds, possibly ignoring the bitmap's aspect ratio.
         */
        FILL(5);

        /**
         * Values match the integers used by the xml attribute read through fromValue().
         */
        private int mValue;

        private ScaleType(int value) {
            mValue = value;
        }

        /**
         * Get the integer value of current instance.
         *
         * @return integer value corresponding to current scale type
         */
        public int getValue() {
            return mValue;
        }

        /**
         * Get the scale type instance by a integer value.
         *
         * @param value value of the scale type
         * @return scale type corresponding to given int value, FIT for unknown values
         */
        public static ScaleType fromValue(int value) {
            ScaleType scaleType;
            switch (value) {
            case 1:
                scaleType = FIT;
                break;
            case 2:
                scaleType = START;
                break;
            case 3:
                scaleType = END;
                break;
            case 4:
                scaleType = CROP;
                break;
            case 5:
                scaleType = FILL;
                break;
            default:
                scaleType = FIT;
            }
            return scaleType;
        }
    }

    /**
     * Shared by all instances; filtering and dithering smooth scaled bitmaps.
     */
    private static final Paint sPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    private Bitmap mBitmap;
    private ScaleType mScaleType;
    /**
     * Caps used by resolveAdjustedSize(); they are never lowered here, so only the measure spec
     * limits the size.
     */
    private int mMaxWidth = Integer.MAX_VALUE;
    private int mMaxHeight = Integer.MAX_VALUE;
    /**
     * These objects are reused on every layout to avoid allocation; subclasses receive the same
     * instances through the getters and callbacks.
     */
    private Matrix mBitmapMatrix = new Matrix();
    private Matrix mTmpMatrix = new Matrix();
    private Rect mBitmapVisibleRect = new Rect();
    private RectF mBitmapDrawRect = new RectF();
    private RectF mTmpRect = new RectF();
    private boolean mBitmapLayoutDirty;

    /**
     * Constructor.
     *
     * @see View#View(Context)
     */
    public BitmapView(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * Constructor.
     *
     * @see View#View(Context, AttributeSet)
     */
    public BitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Constructor.
     *
     * @see View#View(Context, AttributeSet, int)
     */
    public BitmapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BitmapView, defStyle, 0);
        // The attribute defaults to 0, which fromValue() maps to FIT.
        ScaleType scaleType = ScaleType.fromValue(a.getInt(R.styleable.BitmapView_scaleType, 0));
        setScaleType(scaleType);
        a.recycle();
    }

    /**
     * Get the bitmap to be displayed, return null if no bitmap set.
     *
     * @return bitmap currently set, or null
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Set a new bitmap to be displayed.
     *
     * @param bitmap new bitmap to be displayed
     */
    public void setBitmap(Bitmap bitmap) {
        if (mBitmap != bitmap) {
            int oldW = mBitmap == null ? 0 : mBitmap.getWidth();
            int oldH = mBitmap == null ? 0 : mBitmap.getHeight();
            mBitmap = bitmap;
            int newW = mBitmap == null ? 0 : mBitmap.getWidth();
            int newH = mBitmap == null ? 0 : mBitmap.getHeight();
            onBitmapChanged(bitmap);
            // Only a change of bitmap dimensions needs a new measure pass; same-size swaps just
            // redraw.
            if (oldW != newW || oldH != newH) {
                requestLayout();
            }
            invalidate();
        }
    }

    /**
     * Called on bitmap object changed.
     *
     * @param bitmap new bitmap to be displayed, null for no bitmap
     */
    protected void onBitmapChanged(Bitmap bitmap) {
    }

    /**
     * Get the scale type of this widget.
     *
     * @return scale type of this widget
     */
    public ScaleType getScaleType() {
        return mScaleType;
    }

    /**
     * Set a new scale type for this widget. If the scale type changed,
     * the view will request a new layout.
     *
     * @param scaleType new scale type of the view
     */
    public void setScaleType(ScaleType scaleType) {
        if (mScaleType != scaleType) {
            mScaleType = scaleType;
            requestLayout();
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int bw = (mBitmap == null ? 0 : mBitmap.getWidth());
        int bh = (mBitmap == null ? 0 : mBitmap.getHeight());

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int pleft = getPaddingLeft();
        int pright = getPaddingRight();
        int ptop = getPaddingTop();
        int pbottom = getPaddingBottom();

        // Zero marks an unknown aspect, for example with no bitmap or an empty one, and skips the
        // ratio adjustment below.
        float bitmapAspect = (bw <= 0 || bh <= 0 ? 0 : (float)bw / bh);

        boolean resizeWidth = (widthSpecMode != MeasureSpec.EXACTLY);
        boolean resizeHeight = (heightSpecMode != MeasureSpec.EXACTLY);

        int widthSize, heightSize;
        // Both dimensions are EXACTLY here, so resolveSizeAndState() below replaces these values
        // with the spec sizes anyway.
        if (!resizeWidth && !resizeHeight) {
            // ignore aspect ratio, fixed view size
            widthSize = bw + pleft + pright;
            heightSize = bh + ptop + pbottom;
            widthSize = Math.max(widthSize, getSuggestedMinimumWidth());
            heightSize = Math.max(heightSize, getSuggestedMinimumHeight());
        } else {
            // inferior size resize
            int desiredWidth = bw + pleft + pright;
            widthSize = resolveAdjustedSize(desiredWidth, mMaxWidth, widthMeasureSpec);
            int desiredHeight = bh + ptop + pbottom;
            heightSize = resolveAdjustedSize(desiredHeight, mMaxHeight, heightMeasureSpec);

            if (bitmapAspect > 0) {
                // Aspect of the content area without padding; a zero content height gives an
                // infinite or NaN aspect.
                float viewAspect = (float)(widthSize - pleft - pright) / (heightSize - ptop - pbottom);
                if (Math.abs(viewAspect - bitmapAspect) > 0.0000001) {
                    boolean done = false;
                    // Try adjusting width to be proportional to height
                    if (resizeWidth) {
                        // Width is tried first and accepted only if it shrinks, so the view never
                        // grows past the resolved bounds. For example bitmap 200x100 and content
                        // height 50 give width 100 plus padding.
                        int newWidth = (int)(bitmapAspect * (heightSize - ptop - pbottom)) + pleft + pright;
                        if (newWidth <= widthSize) {
                            widthSize = newWidth;
                            done = true;
                        }
                    }
                    // Try adjusting height to be proportional to width
                    if (!done && resizeHeight) {
                        // Height fallback; for example content width 80 and aspect 2.0 give height
                        // 40 plus padding, again used only if not larger.
                        int newHeight = (int)((widthSize - pleft - pright) / bitmapAspect) + ptop + pbottom;
                        if (newHeight <= heightSize) {
                            heightSize = newHeight;
                        }
                    }
                }
            }
        }

        // Reconcile our calculated size with the widthMeasureSpec and heightMeasureSpec
        widthSize = resolveSizeAndState(widthSize, widthMeasureSpec, 0);
        heightSize = resolveSizeAndState(heightSize, heightMeasureSpec, 0);
        setMeasuredDimension(widthSize, heightSize);
    }

    private int resolveAdjustedSize(int desiredSize, int maxSize, int measureSpec) {
        int result = desiredSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
        case MeasureSpec.UNSPECIFIED:
            result = Math.min(desiredSize, maxSize);
            break;
        case MeasureSpec.AT_MOST:
            result = Math.min(Math.min(desiredSize, specSize), maxSize);
            break;
        case MeasureSpec.EXACTLY:
            result = specSize;
            break;
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mBitmap != null) {
            // Starts as the padded content area; FIT, START, END and FILL then shrink it to the
            // mapped bitmap bounds.
            mBitmapDrawRect.left = getPaddingLeft();
            mBitmapDrawRect.top = getPaddingTop();
            mBitmapDrawRect.right = getWidth() - getPaddingRight();
            mBitmapDrawRect.bottom = getHeight() - getPaddingBottom();
            int bw = mBitmap.getWidth();
            int bh = mBitmap.getHeight();
            mBitmapVisibleRect.set(0, 0, bw, bh);
            mTmpRect.set(mBitmapVisibleRect);

            switch (mScaleType) {
            case FIT:
                mBitmapMatrix.setRectToRect(mTmpRect, mBitmapDrawRect, Matrix.ScaleToFit.CENTER);
                mBitmapMatrix.mapRect(mBitmapDrawRect, mTmpRect);
                break;
            case START:
                mBitmapMatrix.setRectToRect(mTmpRect, mBitmapDrawRect, Matrix.ScaleToFit.START);
                mBitmapMatrix.mapRect(mBitmapDrawRect, mTmpRect);
                break;
            case END:
                mBitmapMatrix.setRectToRect(mTmpRect, mBitmapDrawRect, Matrix.ScaleToFit.END);
                mBitmapMatrix.mapRect(mBitmapDrawRect, mTmpRect);
                break;
            case CROP:
                // CROP keeps the draw rect as the whole content area and instead narrows the
                // source rect to the part of the bitmap that fits.
                float scale = BitmapUtil.findScaleRate(Math.round(mBitmapDrawRect.width()), Math.round(mBitmapDrawRect.height()), bw, bh, true);
                float tx = (mBitmapDrawRect.width() - bw * scale) / 2 + mBitmapDrawRect.left;
                float ty = (mBitmapDrawRect.height() - bh * scale) / 2 + mBitmapDrawRect.top;
                mBitmapMatrix.reset();
                mBitmapMatrix.postScale(scale, scale);
                mBitmapMatrix.postTranslate(tx, ty);
                // Mapping the draw rect back through the inverse matrix yields the cropped source
                // region in bitmap pixels; rounding can shift it by up to half a pixel.
                mBitmapMatrix.invert(mTmpMatrix);
                mTmpMatrix.mapRect(mTmpRect, mBitmapDrawRect);
                mBitmapVisibleRect.set(Math.round(mTmpRect.left), Math.round(mTmpRect.top), Math.round(mTmpRect.right), Math.round(mTmpRect.bottom));
                break;
            case FILL:
                mBitmapMatrix.setRectToRect(mTmpRect, mBitmapDrawRect, Matrix.ScaleToFit.FILL);
                mBitmapMatrix.mapRect(mBitmapDrawRect, mTmpRect);
                break;
            }
        } else {
            mBitmapMatrix.reset();
            mBitmapVisibleRect.setEmpty();
            mBitmapDrawRect.setEmpty();
        }

        // Cleared only after layout recomputes the rects; requestLayout() sets it and resets them
        // to identity and empty.
        mBitmapLayoutDirty = false;
        onBitmapLayoutFinish(mBitmap != null, mBitmapMatrix, mBitmapVisibleRect, mBitmapDrawRect);
    }

    /**
     * Called on bitmap layout changed, whether or not the bitmap view has a
     * valid bitmap.
     *
     * @param valid true if this bitmap view has a valid bitmap set
     * @param bitmapMatrix a matrix used to transform the bitmap to fit the view, an
     * identity matrix if no bitmap set
     * @param bitmapVisibleRect visible rect of the displaying bitmap in it's real size, the
     * rect has empty value if no bitmap set
     * @param bitmapDrawRect draw rect of the displaying bitmap in view's size, the rect has
     * empty value if no bitmap set
     */
    protected void onBitmapLayoutFinish(boolean valid, Matrix bitmapMatrix, Rect bitmapVisibleRect, RectF bitmapDrawRect) {
    }

    @Override
    public void requestLayout() {
        mBitmapLayoutDirty = true;
        // Until the next layout the draw and visible rects stay empty, so onDraw() draws nothing
        // at an outdated size. View's constructor calls this before these fields exist.
        if (mBitmapMatrix != null) {
            mBitmapMatrix.reset();
            mBitmapDrawRect.setEmpty();
            mBitmapVisibleRect.setEmpty();
        }
        super.requestLayout();
    }

    /**
     * Check if the bitmap layout is dirty. A dirty layout means the bitmap has not
     * been laid out since the last layout request.
     *
     * @return true if the bitmap layout is dirty
     */
    public boolean isBitmapLayoutDirty() {
        return mBitmapLayoutDirty;
    }

    /**
     * Get the matrix to transform and layout the displaying bitmap.
     *
     * @return layout matrix for the view's bitmap displaying
     */
    protected Matrix getBitmapMatrix() {
        return mBitmapMatrix;
    }

    /**
     * Get the view's bitmap draw rect in view's size.
     *
     * @return bitmap draw rect in view's size
     */
    protected RectF getBitmapDrawRect() {
        return mBitmapDrawRect;
    }

    /**
     * Get the visible rect of bitmap scaled to fit the view's size.
     *
     * @return visible rect for view's bitmap
     */
    protected Rect getBitmapVisibleRect() {
        return mBitmapVisibleRect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        onDrawBeforeBitmap(canvas, sPaint, mBitmap, mBitmapVisibleRect, mBitmapDrawRect);
        onDrawBitmap(canvas, sPaint, mBitmap, mBitmapVisibleRect, mBitmapDrawRect);
        onDrawAfterBitmap(canvas, sPaint, mBitmap, mBitmapVisibleRect, mBitmapDrawRect);
    }

    /**
     * Draw current bitmap with it's visible rect to view's draw rect. Bitmap will
     * not be drawn if mBitmap is null.
     * <p/>
     * You may override this method to reorganize the drawing layout.
     *
     * @param canvas canvas to be drawn
     * @param paint paint to be used
     * @param bitmap bitmap to be drawn
     * @param bitmapVisibleRect bitmap's visible rect pre-calculated while layout calculating
     * @param bitmapDrawRect bitmap's draw rect in view's size
     */
    protected void onDrawBitmap(Canvas canvas, Paint paint, Bitmap bitmap, Rect bitmapVisibleRect, RectF bitmapDrawRect) {
        if (mBitmap != null) {
            // Draws the source region into the draw rect; for CROP that source is only the visible
            // part of the bitmap.
            canvas.drawBitmap(bitmap, bitmapVisibleRect, bitmapDrawRect, paint);
        }
    }

    /**
     * Draw extra things before the bitmap drawn. Bitmap may not be ready for drawing
     * if mBitmap is null.
     *
     * @param canvas canvas to be drawn
     * @param paint paint to be used
     * @param bitmap bitmap to be drawn, can be null
     * @param bitmapVisibleRect bitmap's visible rect pre-calculated while layout calculating,
     * will be empty if bitmap is null
     * @param bitmapDrawRect bitmap's draw rect in view's size, will be empty if bitmap is null
     */
    protected void onDrawBeforeBitmap(Canvas canvas, Paint paint, Bitmap bitmap, Rect bitmapVisibleRect, RectF bitmapDrawRect) {
    }

    /**
     * Draw extra things after the bitmap drawn. Bitmap may not be ready for drawing
     * if mBitmap is null.
     *
     * @param canvas canvas to be drawn
     * @param paint paint to be used
     * @param bitmap bitmap to be drawn, can be null
     * @param bitmapVisibleRect bitmap's visible rect pre-calculated while layout calculating,
     * will be empty if bitmap is null
     * @param bitmapDrawRect bitmap's draw rect in view's size, will be empty if bitmap is null
     */
    protected void onDrawAfterBitmap(Canvas canvas, Paint paint, Bitmap bitmap, Rect bitmapVisibleRect, RectF bitmapDrawRect) {
    }
}
