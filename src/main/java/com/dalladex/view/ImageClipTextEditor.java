/*
 * A text editor view over the cropped, rotated region of an ImageClip. It loads that region
 * through a LocalBitmapKey that carries the region and rotation. getExportMatrix maps the drawn
 * bitmap back onto the clip's crop rectangle. mCropArea comes from the clip, and the image rect is
 * used only while mCropArea is empty.
 */
package com.dalladex.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.telretra.cache.repository.LocalBitmapRepository.LocalBitmapKey;
import com.dalladex.service.ConvertParameters.ImageClip;

public class ImageClipTextEditor extends CachedImageTextEditor {

	private ImageClip mImageClip;
	private RectF mCropArea = new RectF();
	private RectF mTmpRectF = new RectF();

	public ImageClipTextEditor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageClipTextEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageClipTextEditor(Context context) {
		super(context);
	}

	@Override
	protected void onImageRectChanged() {
		// Only an empty crop area is filled from the image rect, so a crop rect set from the clip
		// is kept.
		if (mCropArea.isEmpty()) {
			getImageRect(mCropArea);
		}
	}

	public void setImageClip(ImageClip imageClip) {
		if (mImageClip != imageClip) {
			mImageClip = imageClip;
			if (mImageClip != null) {
				mCropArea.set(mImageClip.getCropRect());
				LocalBitmapKey key = new LocalBitmapKey(
						imageClip.getInfo().location, 0, 0, false);
				key.setRegion(imageClip.getCropRect());
				key.setRotation(imageClip.getRotation());
				setImageKey(key, true);
			} else {
				setImageKey(null);
				mCropArea.setEmpty();
			}
		}
	}

	/**
	 * Requires a clip to have been set. The pre-operations apply in reverse: first shift the drawn
	 * bitmap to the origin, then rotate it by -rotation, then stretch the rotated box onto the
	 * crop area.
	 */
	@Override
	protected void getExportMatrix(Matrix mat) {
		mat.reset();
		RectF rf = getBitmapDrawRect();
		int rotation = mImageClip.getRotation() % 360;
		// Normalizes the angle to 0..359; for example, -90 becomes 270.
		if (rotation < 0)
			rotation += 360;
		// Each case gives the box the bitmap fills after the rotation. For 90, a w×h bitmap turned
		// by -90 covers x 0..h and y -w..0; any angle not a multiple of 90 uses the unrotated box.
		switch (-rotation) {
		case -270:
			mTmpRectF.set(-rf.height(), 0, 0, rf.width());
			break;
		case -180:
			mTmpRectF.set(-rf.width(), -rf.height(), 0, 0);
			break;
		case -90:
			mTmpRectF.set(0, -rf.width(), rf.height(), 0);
			break;
		default:
			mTmpRectF.set(0, 0, rf.width(), rf.height());
			break;
		}
		mat.setRectToRect(mTmpRectF, mCropArea, Matrix.ScaleToFit.FILL);
		mat.preRotate(-rotation);
		mat.preTranslate(-rf.left, -rf.top);
	}
}
