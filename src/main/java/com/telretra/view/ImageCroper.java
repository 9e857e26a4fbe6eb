package com.telretra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telretra.util.BitmapUtil;
import com.telretra.util.DimensionUtil;
import com.telretra.util.ViewUtil;

import java.io.InputStream;

public class ImageCroper extends View implements AspectRatioSupport {

	private static final int INVALID_POINTER = -1;

	//NOTE absolute representation in x-y plane, i.e., x++, y++
	private static final int LEFT_TOP = 0;
	private static final int RIGHT_TOP = 1;
	private static final int RIGHT_BOTTOM = 2;
	private static final int LEFT_BOTTOM = 3;

	/**
	 * Normal mode
	 */
	private static final int MODE_NORMAL = 0;
	
	/**
	 * Moving mode
	 */
	private static final int MODE_MOVE = 1;
	/**
	 * Zoom in out mode TODO
	 */
	private static final int MODE_SCALE = 2;
	/**
	 * Resizing mode
	 */
	private static final int MODE_RESIZE = 3;
	
	private static final int MAX_RESIZE_POINTER = 2;
	
	private static Paint sPaintForImage = new Paint(Paint.FILTER_BITMAP_FLAG
			| Paint.DITHER_FLAG);
	private static Paint sPaintForCropRect = new Paint(Paint.FILTER_BITMAP_FLAG
			| Paint.DITHER_FLAG);

	/**
	 * the bitmap to crop
	 */
	private Bitmap mBitmap;
	private CropAreaDrawer mCropAreaDrawer = new DefaultCropAreaDrawer();
	private Rect mDrawRect = new Rect();
	private Rect mOldDrawRect = new Rect();
	/**
	 * the rect to draw bitmap on the canvas
	 */
	private RectF mImageRect = new RectF();

	/**
	 * the rect currently cropped, it always resides on the mImageRect
	 */
	private RectF mCropRect = new RectF();

	/**
	 * Crop Rect ratio, initially there is no ratio
	 */
	private int mRatioX = 0, mRatioY = 0;

	/**
	 * the pixel distance for detecting cropping actions
	 */
	private float mResizeDelta;
	private float mMoveDelta;

	/**
	 * a reusable tmp variable
	 */
	private RectF mTmpRectF = new RectF();

	// current operation mode
	private int mMode;

	/**
	 * the pointer id used to drag
	 */
	private int mMovePointer = INVALID_POINTER;

	/**
	 * Resize pointer(fingers)
	 */
	private int[] mResizePointers = { INVALID_POINTER, INVALID_POINTER,
			INVALID_POINTER, INVALID_POINTER };

	private int[] mMoveLocation = {Integer.MIN_VALUE, Integer.MIN_VALUE};
	
	private float[] mMoveOffset = {Float.MIN_VALUE, Float.MIN_VALUE};
	/**
	 * The location indicate each point is resized to. This is useful when
	 * there's aspect ratio
	 */
	private RectF mResizeLocations = new RectF();
	/**
	 * The location indicate offset of current resized corner to the old. This
	 * is useful when there's aspect ratio
	 */
	private RectF mResizeOffsets = new RectF();

	private RectF mNewResizeLocations = new RectF();

	public ImageCroper(Context context) {
		super(context);
		init(context);
	}

	public ImageCroper(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageCroper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// The view is kept in software rendering, presumably because clipRect with
		// Region.Op.DIFFERENCE is not supported by every hardware pipeline.
		ViewUtil.disableHardwareAcceleration(this, null);
		mResizeDelta = DimensionUtil.convertDipToPix(context, 60);
		mMoveDelta = DimensionUtil.convertDipToPix(context, 30);
	}

	/**
	 * sets the drawer which draws the crop area, we use a drawer instead of a bitmap, so it can have varying forms!!!
	 * and sensible default value is set to it. you can change between drawers when you deem you need to.
	 * @param cropAreaDrawer
	 *            the CropAreaDrawer to use, if you pass null, a default drawer will be used
	 */
	public void setCropAreaDrawer(CropAreaDrawer cropAreaDrawer) {
		if (cropAreaDrawer == null)
			cropAreaDrawer = new DefaultCropAreaDrawer();
		if (this.mCropAreaDrawer != cropAreaDrawer) {
			this.mCropAreaDrawer = cropAreaDrawer;
			postInvalidate();
		}
	}

	@Override
	public void setAspectRatio(int x, int y) {
		// Zero or negative values are rejected because 0 in both fields means that no ratio is
		// set.
		if (x <= 0 || y <= 0) {
			throw new IllegalArgumentException("Aspect ratio must be positive");
		}
		if (x != this.mRatioX || y != this.mRatioY) {
			this.mRatioX = x;
			this.mRatioY = y;
		}
	}

	@Override
	public void removeAspectRatio() {
		this.mRatioX = this.mRatioY = 0;
	}

	@Override
	public boolean hasAspectRatio() {
		return this.mRatioX > 0 && this.mRatioY > 0;
	}

	public int getCurrentMaxResizePointer() {
		// With an aspect ratio only one corner may be dragged, because findFitRectF re-fits the
		// whole rect and a second corner would be overruled.
		return hasAspectRatio() ? 1 : MAX_RESIZE_POINTER;
	}

	public void setImage(Uri uri) {
		try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
			setBitmap(BitmapFactory.decodeStream(in));
		} catch (Exception | OutOfMemoryError e) {
			// error occurred,not do anything
		}
	}

	public void setImage(int resource) {
		try {
			Drawable drawable = getResources().getDrawable(resource);
			if (drawable instanceof BitmapDrawable) {
				setBitmap(((BitmapDrawable) drawable).getBitmap());
			}
		} catch (Exception | OutOfMemoryError e) {
			// error occurred,not do anything
		}
	}

	/**
	 * Set the bitmap to clip
	 * 
	 * @param bitmap
	 */
	public void setBitmap(Bitmap bitmap) {
		if (mBitmap != bitmap) {
			mBitmap = bitmap;
			onBitmapChanged();
		}
	}

	private void onBitmapChanged() {
		if(updateImageRectIfNeeded()) {
			mTmpRectF.set(mImageRect);
			onCreateCropRect(mCropRect, mTmpRectF);	
		} else {
			mCropRect.setEmpty();	
		}
		invalidate();
	}

	private boolean updateImageRectIfNeeded() {
		int width = getWidth();
		int height = getHeight();
		if (mBitmap == null || mBitmap.isRecycled() || width <= 0 || height <= 0) {
			if(!mImageRect.isEmpty()) {
				mImageRect.setEmpty();
				onImageRectChanged();
			}
			return false;
		} 
		mTmpRectF.set(getPaddingLeft(), getPaddingTop(), width
				- getPaddingRight(), height - getPaddingBottom());
		// The bitmap is fitted inside the padded content area while keeping its proportions.
		BitmapUtil.findFitRectF(mTmpRectF, mImageRect,
				mBitmap.getWidth(), mBitmap.getHeight(),
				BitmapUtil.ANCHOR_CENTER, true);
		onImageRectChanged();
		return true;
	}

	protected void onImageRectChanged() {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A copy of its own: updateImageRectIfNeeded uses mTmpRectF.
		RectF oldImageRect = new RectF(mImageRect);
		if(updateImageRectIfNeeded()) {
			// When both an old image rect and a crop rect exist, the crop rect is scaled by the
			// same mapping as the image, so the selection keeps covering the same part of the
			// picture after a resize of the view.
			if(!oldImageRect.isEmpty() && !mCropRect.isEmpty()) {
				Matrix matrix = new Matrix();
				if (matrix.setRectToRect(oldImageRect, mImageRect,
						Matrix.ScaleToFit.FILL)) {
					matrix.mapRect(mCropRect, mCropRect);
				}	
			} else {
				mTmpRectF.set(mImageRect);
				onCreateCropRect(mCropRect, mTmpRectF);	
			}
		} else {
			mCropRect.setEmpty();	
		}
	}

	protected void onCreateCropRect(RectF cropRect, RectF imageRect) {
		createHalfCropRect(cropRect, imageRect);
	}
	
	protected final void createFullCropRect(RectF cropRect, RectF imageRect) {
		cropRect.set(imageRect);
	}

	protected final void createHalfCropRect(RectF cropRect, RectF imageRect) {
		cropRect.left = imageRect.left + imageRect.width() / 4f;
		cropRect.right = cropRect.left + imageRect.width() / 2f;
		cropRect.top = imageRect.top + imageRect.height() / 4f;
		cropRect.bottom = cropRect.top + imageRect.height() / 2f;
	}

	protected void setCropRect(float left, float top, float right, float bottom) {
		// The rect is only accepted when it lies fully inside the current image rect. A state
		// restored before layout, while mImageRect is still empty, is therefore dropped.
		if (!mImageRect.isEmpty() && left >= mImageRect.left && right <= mImageRect.right
				&& top >= mImageRect.top && bottom <= mImageRect.bottom)
			mCropRect.set(left, top, right, bottom);
	}

	/**
	 * get the crop rect in terms of drawable, you have to deal with the ratio
	 * the displayed image to real one, or simply use {@link #getCroppedArea}
	 * 
	 * @param output
	 */
	protected void getCropRect(RectF output) {
		if (output != null) {
			output.set(mCropRect);
		}
	}

	/**
	 * get the rect where the bitmap actual resides in the view, so you can
	 * calculate the proper ratio
	 * 
	 * @param output
	 */
	protected void getImageRect(RectF output) {
		if (output != null) {
			output.set(mImageRect);
		}
	}

	/**
	 * simply returns a new Rect instance representing current clipped area
	 * 
	 * @return
	 */
	public Rect getCroppedArea() {
		Rect result = null;
		if (mBitmap != null && !mImageRect.isEmpty()) {
			result = new Rect();
			// These are bitmap pixels per view pixel. For example, a 2000 px wide bitmap drawn 500
			// px wide gives 4, so a crop starting 100 px into the image maps to bitmap x 400.
			// Returns null while there is no bitmap or no image rect.
			float ratioX = mBitmap.getWidth() / mImageRect.width();
			float ratioY = mBitmap.getHeight() / mImageRect.height();

			result.left = Math.round((mCropRect.left - mImageRect.left)
					* ratioX);
			// Right is built from the rounded width rather than by rounding the right edge, so the
			// width is rounded only once.
			result.right = result.left + Math.round(mCropRect.width() * ratioX);
			result.top = Math.round((mCropRect.top - mImageRect.top) * ratioY);
			result.bottom = result.top
					+ Math.round(mCropRect.height() * ratioY);
		}
		return result;
	}

	private void changeMode(int newMode) {
		if (mMode != newMode) {
			this.mMode = newMode;
			onModeChanged(newMode);
		}
	}

	private void onModeChanged(int newMode) {
		switch (newMode) {
		case MODE_NORMAL: {
			mMovePointer = INVALID_POINTER;
			mResizePointers[LEFT_TOP] = mResizePointers[RIGHT_TOP] 
					= mResizePointers[RIGHT_BOTTOM] = mResizePointers[LEFT_BOTTOM] = INVALID_POINTER;
			mMoveLocation[0] = mMoveLocation[1] = Integer.MIN_VALUE;
			mMoveOffset[0] = mMoveOffset[1] = Float.MIN_VALUE;
			mResizeOffsets.setEmpty();
			mResizeLocations.setEmpty();
			break;
		}
		case MODE_MOVE: {
			break;
		}
		case MODE_SCALE: {
			break;
		}
		case MODE_RESIZE:
			break;
		default:
			break;
		}
	}

	/**
	 * the abstract method for verifying if the move(drag) should response to user actions
	 * Note, move can only happen when the {@code mCropRect} contains the {@code PointF(x, y)}
	 * @param x
	 * @param y
	 * @return
	 */
	protected boolean responseForMoving(float x, float y) {
		// can only drag when the point inside the dragging rect
		mCropRect.inset(mMoveDelta, mMoveDelta);
		boolean resp = mCropRect.contains(x, y);
		mCropRect.inset(-mMoveDelta, -mMoveDelta);
		return resp;
	}

	/**
	 * the abstract method for verifying if the resize should response to user actions
	 * Note, resize only occur when the fingers near the four corner of the rect
	 * otherwise the move should be triggered
	 * @return the position of mCropRect at which user's finger falls in
	 */
	protected int responseForResizing(float x, float y) {
		// A touch counts for resizing when it lies within mResizeDelta (60 dp) of a corner, on
		// either side of the edge. The rect is restored on both paths before returning.
		mCropRect.inset(-mResizeDelta, -mResizeDelta);
		if(!mCropRect.contains(x, y)) {
			mCropRect.inset(mResizeDelta, mResizeDelta);
			return INVALID_POINTER;
		} 
		mCropRect.inset(mResizeDelta, mResizeDelta);
		
		// start detect x-y for detecting nearby corner
		if (x < (mCropRect.left + mResizeDelta)) {
			if (y < (mCropRect.top + mResizeDelta)) {
				return LEFT_TOP;
			}
			if (y > (mCropRect.bottom - mResizeDelta)) {
				return LEFT_BOTTOM;
			}
			// do nothing for just edge selection
			return INVALID_POINTER;
		}

		if (x > (mCropRect.right - mResizeDelta)) {
			if (y < (mCropRect.top + mResizeDelta)) {
				return RIGHT_TOP;
			}
			if (y > (mCropRect.bottom - mResizeDelta)) {
				return RIGHT_BOTTOM;
			}
			// do nothing for just edge selection
			return INVALID_POINTER;
		}
		return INVALID_POINTER;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		// The pointer id, not the index, is stored, because indexes shift when other fingers go up
		// and down; onTouchEventInternal maps the id back to an index with findPointerIndex.
		final int index = event.getActionIndex();
		final int pointerId = event.getPointerId(index);
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			final float x = event.getX(index);
			final float y = event.getY(index);
			// Move is tried before resize, so a touch deep inside the rect always drags; only
			// touches near the border reach the corner test.
			if (mMode == MODE_NORMAL && responseForMoving(x, y)) {
				mMovePointer = pointerId;
				mMoveOffset[0] = x - mCropRect.left;
				mMoveOffset[1] = y - mCropRect.top;
				changeMode(MODE_MOVE);
			} else if (mMode == MODE_NORMAL || mMode == MODE_RESIZE) {
				final int ret = responseForResizing(x, y);
				if (ret != INVALID_POINTER && addResizePointer(ret, pointerId, false)) {
					saveResizeOffsets(ret, x, y);
				}
				// Resize mode is entered even when no corner was hit. In that case no pointer is
				// stored, and the following ACTION_UP or ACTION_CANCEL returns the view to normal.
				changeMode(MODE_RESIZE);
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			if (mMode == MODE_MOVE && pointerId == mMovePointer) {
				mMovePointer = INVALID_POINTER;
				changeMode(MODE_NORMAL);
			} else if (mMode == MODE_RESIZE) {
				// removeResizePointer returns true only when no resize pointer remains, so lifting
				// one of two fingers keeps resize mode.
				if (this.removeResizePointer(pointerId)) {
					changeMode(MODE_NORMAL);
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			changeMode(MODE_NORMAL);
			break;
		default:
			break;
		}
		return onTouchEventInternal(event);
	}

	private void saveResizeOffsets(final int ret, final float x, final float y) {
		switch (ret) {
		case LEFT_TOP: {
			mResizeOffsets.left = mCropRect.left - x;
			mResizeOffsets.top = mCropRect.top - y;
			break;
		}
		case RIGHT_TOP: {
			mResizeOffsets.right = mCropRect.right - x;
			mResizeOffsets.top = mCropRect.top - y;
			break;
		}
		case RIGHT_BOTTOM: {
			mResizeOffsets.right = mCropRect.right - x;
			mResizeOffsets.bottom = mCropRect.bottom - y;
			break;
		}
		case LEFT_BOTTOM: {
			mResizeOffsets.left = mCropRect.left - x;
			mResizeOffsets.bottom = mCropRect.bottom - y;
			break;
		}
		}
		// Locations are the finger positions minus their offset to the corner, so later finger
		// positions can be turned back into corner positions by adding the same offset in
		// onResize. Offsets for corners not yet touched stay at the values left by setEmpty (0).
		mResizeLocations.left = mCropRect.left - mResizeOffsets.left;
		mResizeLocations.right = mCropRect.right - mResizeOffsets.right;
		mResizeLocations.top = mCropRect.top - mResizeOffsets.top;
		mResizeLocations.bottom = mCropRect.bottom - mResizeOffsets.bottom;
	}

	/**
	 * Add a resize-crop-point at the given corner, unless an adjacent corner is already occupied
	 * or the number of resize pointers would exceed {@link #getCurrentMaxResizePointer()}
	 * @param newPointer if newPointer == INVALID_POINTER, this method does nothing and just return false 
	 * @return true if we consume this newPointer, otherwise newPointer is not consumed
	 */
	private boolean addResizePointer(int pos, int newPointer, boolean override) {
		if(pos >= mResizePointers.length || newPointer < 0) {
			return false;
		} 
		
		// Corners are numbered clockwise, so pos + 1 and pos - 1 (mod 4) are the two adjacent
		// corners; with pos = 0 the check looks at 1 and 3. Only diagonal corners may be held
		// together, so two fingers can never fight over the same edge.
		if(mResizePointers[(pos + 1) % mResizePointers.length] != INVALID_POINTER
				|| mResizePointers[(pos + mResizePointers.length - 1) % mResizePointers.length] != INVALID_POINTER) {
			// do not allow an adjacent one if one that already added
			return false;
		}
		
		final int oldPtr = mResizePointers[pos];
		mResizePointers[pos] = newPointer;
		int count = 0;
		for(final int ptr : this.mResizePointers) {
			if(ptr != INVALID_POINTER) {
				count ++;
			}
		}
		
		// The pointer is written in first so it is counted; if the total exceeds the limit the old
		// value is put back and the call reports it was not consumed.
		if(count <= getCurrentMaxResizePointer()) {
			return true;
		}
		
		mResizePointers[pos] = oldPtr;

		
		return false;
	}

	/**
	 * remove a resize-crop-point, if the point does not exist, nothing will happen
	 * @return return true if there is no resize pointer exists
	 */
	private boolean removeResizePointer(int existingPtr) {
		boolean empty = true;
		for(int i = 0; i < mResizePointers.length; ++i) {
			if(mResizePointers[i] == existingPtr) {
				mResizePointers[i] = INVALID_POINTER;
			} else if(mResizePointers[i] != INVALID_POINTER) {
				empty = false;
			}
		}

		return empty;
	}
	
	/**
	 * applies the touch event to the crop rect according to the current mode
	 * @return true if the event is consumed
	 */
	private boolean onTouchEventInternal(MotionEvent event) {
		switch (mMode) {
		case MODE_MOVE: {
			if(mMovePointer >= 0) {
				final int index = event.findPointerIndex(mMovePointer);
				if (index >= 0) {
					final float x = event.getX(index);
					final float y = event.getY(index);
					if(mMoveLocation[0] != (int) x || mMoveLocation[1] != (int) y) {
						mMoveLocation[0] = (int) x;
						mMoveLocation[1] = (int) y;
						onMove(x, y);
					}
				}
			}
			return true;
		}
		case MODE_SCALE:
			//TODO
			return true;
		case MODE_RESIZE: {
			mNewResizeLocations.set(mResizeLocations);
			int i = 0;
			for (; i < mResizePointers.length; ++i) {
				int pointerId = mResizePointers[i];
				int index = event.findPointerIndex(pointerId);
				if (index >= 0) {
					float x = event.getX(index);
					float y = event.getY(index);
					// keep the crop rect at least 100px wide and high
					switch (i) {
					case LEFT_TOP:
						// Each dragged edge is clamped against the opposite edge held in
						// mNewResizeLocations, keeping the rect at least 100 px wide and high
						// before the offsets and image bounds are applied.
						mNewResizeLocations.left = Math.min(x, mNewResizeLocations.right - 100f);
						mNewResizeLocations.top = Math.min(y, mNewResizeLocations.bottom - 100f);
						break;
					case RIGHT_TOP: 
						mNewResizeLocations.right = Math.max(x, mNewResizeLocations.left + 100f);
						mNewResizeLocations.top = Math.min(y, mNewResizeLocations.bottom - 100f);
						break;
					case RIGHT_BOTTOM:
						mNewResizeLocations.right = Math.max(x, mNewResizeLocations.left + 100f);
						mNewResizeLocations.bottom = Math.max(y, mNewResizeLocations.top + 100f);
						break;
					case LEFT_BOTTOM:
						mNewResizeLocations.left = Math.min(x, mNewResizeLocations.right - 100f);
						mNewResizeLocations.bottom = Math.max(y, mNewResizeLocations.top + 100f);
						break;
					default:
						break;
					}
					// With an aspect ratio only one corner is dragged, and i stays on it.
					if (hasAspectRatio()) {
						break;
					}
				}
			}
			// Comparison is on truncated pixels so sub-pixel jitter of the fingers does not
			// trigger a resize and redraw.
			if((int) mResizeLocations.left == (int) mNewResizeLocations.left
					&& (int) mResizeLocations.right == (int) mNewResizeLocations.right
					&& (int) mResizeLocations.top == (int) mNewResizeLocations.top
					&& (int) mResizeLocations.bottom == (int) mNewResizeLocations.bottom) { 
				// no change from last resize, again for anti-aliasing
				return true;
			}
			mResizeLocations.set(mNewResizeLocations);
			// With an aspect ratio the anchor is the corner opposite the dragged one. Otherwise the
			// loop runs to the end and the anchor is (4 + 2) % 4 = 2, the RIGHT_BOTTOM index.
			onResize(mNewResizeLocations, (i + 2) % mResizePointers.length);
			return true;
		}
		default:
			return false;
		}
	}

	
	/**
	 * Apply the new resize locations to {@code mCropRect}
	 * @param newResizeLocations
	 * @param anchor {@code mCropRect}'s anchor ratio, assist for calculating the results 
	 */
	private void onResize(RectF newResizeLocations, int anchor) {
		RectF oldCropRect = mTmpRectF;
		oldCropRect.set(mCropRect);
		//NOTE not change mResizeLocations, we need to compare to check for avoiding anti-aliasing
		mCropRect.left = Math.max(newResizeLocations.left + mResizeOffsets.left, mImageRect.left);
		mCropRect.right = Math.min(newResizeLocations.right + mResizeOffsets.right, mImageRect.right);
		mCropRect.top = Math.max(newResizeLocations.top + mResizeOffsets.top, mImageRect.top);
		mCropRect.bottom = Math.min(newResizeLocations.bottom + mResizeOffsets.bottom, mImageRect.bottom);
		if (hasAspectRatio()) {
			BitmapUtil.findFitRectF(mCropRect, mCropRect, mRatioX,
					mRatioY, anchor, true);
		}
		// Only the union of the old and new outlines, each grown by 3 px, is invalidated. The 3 px
		// margin covers the 2 px stroke so no trace of the old border is left behind.
		mCropAreaDrawer.getDrawRect(mOldDrawRect, mImageRect, oldCropRect, true, false);
		mCropAreaDrawer.getDrawRect(mDrawRect, mImageRect, mCropRect, true, false);
		if(!mOldDrawRect.equals(mDrawRect) && null != mCropAreaDrawer) {
			invalidate(mOldDrawRect);
			invalidate(mDrawRect);
		}
	}

	/**
	 * moves {@code mCropRect} so that the touch point keeps its offset to the
	 * rect's top-left corner, keeping the rect inside {@code mImageRect}
	 * 
	 * @param x
	 * @param y
	 */
	private void onMove(final float x, final float y) {
		RectF oldCropRect = mTmpRectF;
		oldCropRect.set(mCropRect);
		// The new left is the finger position minus the offset saved on ACTION_DOWN, clamped to
		// [imageLeft, imageRight - cropWidth]. For example, image 0..1000, crop width 300, finger
		// at 950 with offset 50 gives 900, which is clamped to 700.
		final float left = Math.min(Math.max(x - mMoveOffset[0],
				mImageRect.left), mImageRect.left + mImageRect.width()
				- mCropRect.width());
		final float top = Math.min(Math.max(y - mMoveOffset[1],
				mImageRect.top), mImageRect.top + mImageRect.height()
				- mCropRect.height());
		mCropRect.offsetTo(left, top);
		mCropAreaDrawer.getDrawRect(mOldDrawRect, mImageRect, oldCropRect, true, false);
		mCropAreaDrawer.getDrawRect(mDrawRect, mImageRect, mCropRect, true, false);
		if(!mOldDrawRect.equals(mDrawRect) && null != mCropAreaDrawer) {
			invalidate(mOldDrawRect);
			invalidate(mDrawRect);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null && !mBitmap.isRecycled() && !mImageRect.isEmpty()) {
			canvas.drawBitmap(mBitmap, null, mImageRect, sPaintForImage);
			onDrawAboveImage(canvas);
			if (!mCropRect.isEmpty() && null != mCropAreaDrawer) {
				mCropAreaDrawer.draw(canvas, sPaintForCropRect, mImageRect, mCropRect, true, false);
			}
		}
	}

	
	/**
	 * this method draws things like faces etc, it will be invoked AFTER image is drawn but BEFORE crop boundary is drawn
	 * NOTE, you should always honor canvas state, i.e., when done, call {@code canvas.restore()} to restore it to its previous state
	 * @param canvas
	 */
	protected void onDrawAboveImage(Canvas canvas) {
		
	}

	/**
	 * the default drawer
	 * 
	 */
	private class DefaultCropAreaDrawer implements CropAreaDrawer {
		
		/**
		 * We Simply use canvas {@code clipRect} method to clip the non-croped
		 * area, then drawing the rect boundary
		 */
		@Override
		public void draw(Canvas canvas, Paint paint, RectF imageArea,
				RectF croppedArea, boolean cornerIndicator, boolean sideIndicator) {
			final int savedCount = canvas.save();
			canvas.clipRect(imageArea);

			// Insetting before the DIFFERENCE clip leaves the 2 px border strip unclipped, so the
			// stroke drawn afterwards is not cut away. The inset is undone so the caller's rect is
			// left unchanged.
			croppedArea.inset(2f, 2f);
			canvas.clipRect(croppedArea, Region.Op.DIFFERENCE);
			croppedArea.inset(-2f, -2f);

			paint.setStyle(Paint.Style.FILL);
			paint.setARGB(150, 0, 0, 0);
			canvas.drawRect(imageArea, paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2f);
			paint.setARGB(150, 255, 255, 255);
			canvas.drawRect(croppedArea, paint);
			
			canvas.restoreToCount(savedCount);
		}

		/**
		 * the drawRect is simply the croppedArea's rect, but enlarged a little bit<br/>
		 * NOTE: croppedArea is always INSIDE imageArea, need not to deal with that semantic.
		 */
		@Override
		public Rect getDrawRect(Rect drawRect, RectF imageArea,
				RectF croppedArea, boolean cornerIndicator, boolean sideIndicator) {
			drawRect.set(Math.round(croppedArea.left), Math.round(croppedArea.top), Math.round(croppedArea.right),
					Math.round(croppedArea.bottom));
			drawRect.inset(-3, -3);
			return drawRect;
		}
	}

	static class SavedState extends BaseSavedState {
		float[] cropRect = new float[4];

		private SavedState(Parcel in) {
			super(in);
			in.readFloatArray(cropRect);
		}

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeFloatArray(cropRect);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.cropRect[0] = mCropRect.left;
		ss.cropRect[1] = mCropRect.top;
		ss.cropRect[2] = mCropRect.right;
		ss.cropRect[3] = mCropRect.bottom;
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast assumes the state came from onSaveInstanceState of this class.
		SavedState ss = (SavedState) state;

		super.onRestoreInstanceState(ss.getSuperState());

		setCropRect(ss.cropRect[0], ss.cropRect[1], ss.cropRect[2],
				ss.cropRect[3]);
	}
}
