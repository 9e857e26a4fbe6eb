/*
 * A crop view for an ImageClip. It loads the clip's source image through a LocalBitmapKey together
 * with the stored crop rect, and paints the clip's text bubbles above the image. It keeps the
 * ratio between the on-screen image rect and the image's raw size, so bubbles are drawn in
 * raw-image units and scaled onto the screen. That ratio is recomputed whenever a cached bitmap
 * arrives or the image rect changes.
 */
package com.dalladex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.telretra.cache.repository.LocalBitmapRepository.LocalBitmapKey;
import com.telretra.view.CachedImageCroper;
import com.dalladex.service.ConvertParameters.ImageClip;
import com.dalladex.service.ConvertParameters.ImageClip.TextInfo;

public class ImageClipCroper extends CachedImageCroper implements TextBubbleContainer{

	private TextBubble[] mTextBubbles;
	private ImageClip mImageClip;
	private float mImageRectScaleX;
	private float mImageRectScaleY;
	/**
	 * Full-image size rebuilt from the cached bitmap; for example, a 500 px bitmap at ratio 0.25
	 * gives 2000.
	 */
	private float mBitmapRawWidth;
	private float mBitmapRawHeight;
	private RectF mTmpRectF = new RectF();
	public ImageClipCroper(Context context) {
		super(context);
		init();
	}

	public ImageClipCroper(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
	}
	
	public void setImageClip(ImageClip imageClip) {
		// Clips are compared by reference, so passing the same instance again reloads neither the
		// image nor the bubbles.
		if (mImageClip != imageClip) {
			mImageClip = imageClip;
			if (mImageClip != null) {
				LocalBitmapKey key = new LocalBitmapKey(
						imageClip.getInfo().location, 0, 0, false);
				setImageKey(key, true, imageClip.getCropRect());
				TextInfo[] infos = mImageClip.getTextInfos();
				// A clip without text infos gets an empty array, so the draw loop simply does
				// nothing.
				mTextBubbles = new TextBubble[(infos != null ? infos.length : 0)];
				for (int i = 0; i < mTextBubbles.length; i++) {
					mTextBubbles[i] = TextBubble.fromTextInfo(infos[i]);
					mTextBubbles[i].onAddToParent(this);
				}
			} else {
				setImageKey(null);
				mTextBubbles = null;
			}
		}
	}

	@Override
	protected void onCachedBitmapAvailable(Bitmap bitmap, float ratioX,
			float ratioY) {
		// A null bitmap or a non-positive ratio zeroes the raw size; updateDrawStatus then keeps
		// the previous scales.
		if (bitmap == null || ratioX <= 0 || ratioY <= 0) {
			mBitmapRawHeight = 0;
			mBitmapRawWidth = 0;
		} else {
			mBitmapRawWidth = bitmap.getWidth() / ratioX;
			mBitmapRawHeight = bitmap.getHeight() / ratioY;
		}
		updateDrawStatus();
	}

	@Override
	protected void onImageRectChanged() {
		updateDrawStatus();
	}
	
	private void updateDrawStatus() {
		getImageRect(mTmpRectF);
		if (mBitmapRawWidth > 0 && mBitmapRawHeight > 0
				&& !mTmpRectF.isEmpty()) {
			// For example, an image rect 1000 px wide over a raw width of 2000 gives a scale of
			// 0.5.
			mImageRectScaleX = mTmpRectF.width() / mBitmapRawWidth;
			mImageRectScaleY = mTmpRectF.height() / mBitmapRawHeight;
		}
	}
	

	@Override
	protected void onDrawAboveImage(Canvas canvas) {
		// Bubbles draw only after both scales have become positive, which requires a bitmap and a
		// non-empty image rect.
		if(mTextBubbles==null||mTextBubbles.length<=0||mImageRectScaleX<=0||mImageRectScaleY<=0)
			return;
		int count = canvas.save();
		getImageRect(mTmpRectF);
		// After the translate and scale, bubble coordinates in raw-image pixels land on the
		// on-screen image.
		canvas.translate(mTmpRectF.left, mTmpRectF.top);
		canvas.scale(mImageRectScaleX, mImageRectScaleY);
		for(TextBubble tb:mTextBubbles)
		{
			tb.draw(canvas, null, false, null, null);
		}
		canvas.restoreToCount(count);
	}
	
	@Override
	public void addTextBubble(TextBubble textBubble) {
		
	}

	@Override
	public void removeTextBubble(TextBubble textBubble) {
		
	}

	@Override
	public void removeAllTextBubble() {
		
	}

	@Override
	public void onTextBubbleInvalid(TextBubble textBubble) {
		
	}
	
	
}
