/*
 * Draws the crop overlay for a crop view. It dims the image outside the crop rectangle, outlines
 * the rectangle, draws a handle bitmap at each corner, and lays a rule-of-thirds grid over it. The
 * handle bitmaps are decoded lazily on the first draw. getDrawRect reports the area a redraw must
 * cover, which is the crop rectangle grown by the handle size.
 */
package com.dalladex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.telretra.util.DimensionUtil;
import com.telretra.view.CropAreaDrawer;
import com.dalladex.R;

public class CustomCropAreaDrawer implements CropAreaDrawer {

	private int mBorder = 2;
	/**
	 * Half the side of each corner handle in pixels, derived from 10 dip; each handle is a square
	 * twice this wide, centered on its corner.
	 */
	private int mHandlerCornerSize;
	/**
	 * Set after the first load attempt even when decoding fails, so decoding is not retried on
	 * every frame; corner handles are then skipped because the bitmap stays null.
	 */
	private boolean mBitmapLoaded;
	private Bitmap mHandlerCorner;
	private Bitmap mHandlerSide;
	private RectF mTmpRect = new RectF();
	private Context mContext;

	public CustomCropAreaDrawer(Context context) {
		mContext = context;
		mHandlerCornerSize = DimensionUtil.convertDipToPix(context, 10);
	}

	private void loadBitmaps() {
		if (!mBitmapLoaded) {
			// Any Error thrown while decoding, such as running out of memory, is caught and leaves
			// the bitmap null.
			try {
				mHandlerCorner = BitmapFactory.decodeResource(
						mContext.getResources(), R.drawable.handler_crop);
				mHandlerSide = BitmapFactory.decodeResource(
						mContext.getResources(), R.drawable.handler_crop_2);
			} catch (Error e) {

			}
			mBitmapLoaded = true;
		}
	}

	@Override
	public void draw(Canvas canvas, Paint paint, RectF imageRect,
			RectF cropArea, boolean draggingCorner, boolean draggingSide) {
		loadBitmaps();

		// darken the region outside the crop rect
		int count = canvas.save();
		canvas.clipRect(imageRect);
		// Subtracting the crop area from the image clip means that filling the whole image rect
		// darkens only the part outside the crop.
		canvas.clipRect(cropArea, Region.Op.DIFFERENCE);
		paint.setStyle(Paint.Style.FILL);
		paint.setARGB(150, 0, 0, 0);
		canvas.drawRect(imageRect, paint);
		canvas.restoreToCount(count);

		// draw the crop border
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(mBorder);
		paint.setARGB(200, 0, 0, 0);
		canvas.drawRect(cropArea, paint);

		// Only the alpha is reset, so the handle bitmaps draw fully opaque.
		paint.setAlpha(255);

		// draw the crop handles
		if (mHandlerCorner != null) {
			// For example, a crop at left 100 and top 50 with size 20 gives a handle rect of 80,30
			// to 120,70.
			mTmpRect.set(cropArea.left - mHandlerCornerSize, cropArea.top
					- mHandlerCornerSize, cropArea.left + mHandlerCornerSize,
					cropArea.top + mHandlerCornerSize);
			canvas.drawBitmap(mHandlerCorner, null, mTmpRect, paint);
			mTmpRect.set(cropArea.right - mHandlerCornerSize, cropArea.top
					- mHandlerCornerSize, cropArea.right + mHandlerCornerSize,
					cropArea.top + mHandlerCornerSize);
			canvas.drawBitmap(mHandlerCorner, null, mTmpRect, paint);
			mTmpRect.set(cropArea.right - mHandlerCornerSize, cropArea.bottom
					- mHandlerCornerSize, cropArea.right + mHandlerCornerSize,
					cropArea.bottom + mHandlerCornerSize);
			canvas.drawBitmap(mHandlerCorner, null, mTmpRect, paint);
			mTmpRect.set(cropArea.left - mHandlerCornerSize, cropArea.bottom
					- mHandlerCornerSize, cropArea.left + mHandlerCornerSize,
					cropArea.bottom + mHandlerCornerSize);
			canvas.drawBitmap(mHandlerCorner, null, mTmpRect, paint);
		}

		// Holds four segments of x0,y0,x1,y1 each: two horizontal and two vertical. For example, a
		// crop 300 wide starting at 0 gives dx=100, so the vertical lines fall at x=100 and x=200.
		float[] lines = new float[16];
		final float dx = cropArea.width() / 3;
		final float dy = cropArea.height() / 3;

		lines[0] = lines[4] = cropArea.left; // start x for horizontal lines
		lines[2] = lines[6] = cropArea.right; // end x for horizontal lines
		lines[9] = lines[13] = cropArea.top; // start y for vertical lines
		lines[11] = lines[15] = cropArea.bottom; // end y for vertical lines
		lines[1] = lines[3] = cropArea.top + dy; // top horizontal line
		lines[5] = lines[7] = cropArea.top + 2 * dy; // bottom horizontal line
		lines[8] = lines[10] = cropArea.left + dx; // left vertical line
		lines[12] = lines[14] = cropArea.left + 2 * dx; // right vertical line

		paint.setStrokeWidth(1);
		paint.setARGB(150, 100, 100, 100);
		canvas.drawLines(lines, paint);

	}

	@Override
	public Rect getDrawRect(Rect rect, RectF imageRect, RectF cropArea,
			boolean draggingCorner, boolean draggingSide) {
		rect.set(Math.round(cropArea.left), Math.round(cropArea.top),
				Math.round(cropArea.right), Math.round(cropArea.bottom));
		// Negative insets grow the rect. The minimum of 1 keeps the rect at least one pixel larger
		// even if the dip conversion yields 0.
		final int handlerSize = Math.max(1, mHandlerCornerSize);
		rect.inset(-handlerSize, -handlerSize);
		return rect;
	}

}
