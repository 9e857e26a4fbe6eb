package com.telretra.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws the crop area overlay for a cropping view.
 */
public interface CropAreaDrawer {

	/**
	 * Draw crop area on canvas.
	 * 
	 * @param canvas
	 *            {@link Canvas}, the canvas to draw on
	 * @param paint
	 *            {@link Paint}, the paint to draw with
	 * @param cropRect
	 *            {@link RectF}, the bounds of crop area
	 * @param imageRect
	 *            {@link RectF}, the bounds of image
	 * @param raw
	 *            boolean, True if image is currently in view touch mode;
	 *            otherwise, false.
	 * @param enableMagnifier
	 *            boolean, True if view's magnifier is enabled; otherwise, false
	 */
	public void draw(Canvas canvas, Paint paint, RectF cropRect,
			RectF imageRect, boolean raw, boolean enableMagnifier);

	/**
	 * Get the real bounds rect of crop area's drawing.
	 * 
	 * @param dstRect
	 *            the destination rect for filling the rect
	 * @param cropRect
	 *            {@link RectF}, the bounds of crop area
	 * @param imageRect
	 *            {@link RectF}, the bounds of image
	 * @param raw
	 *            boolean, True if image is currently in view touch mode;
	 *            otherwise, false.
	 * @param enableMagnifier
	 *            boolean, True if view's magnifier is enabled; otherwise, false
	 * @return {@link Rect}, the dstRect
	 */
	public Rect getDrawRect(Rect dstRect, RectF cropRect, RectF imageRect,
			boolean raw, boolean enableMagnifier);

}
