/*
 * Shows an image clip read-only: it loads the clip's cropped and rotated region through a cache
 * key, paints a blurred copy of that bitmap across the whole view when the scale type is FIT, and
 * draws the clip's text bubbles on top of the sharp bitmap. setImageClip builds the key and the
 * bubbles. The bitmap, scale-type and layout hooks keep the blurred background and the scale
 * factors current, and onDraw reads that state. The container methods do nothing, so the bubble
 * set only changes through setImageClip.
 */
package com.dalladex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;

import com.telretra.cache.repository.LocalBitmapRepository;
import com.telretra.util.ViewUtil;
import com.telretra.view.BitmapView;
import com.telretra.view.CacheImageView;
import com.dalladex.service.ConvertParameters;

public class ImageClipView extends CacheImageView implements TextBubbleContainer {

	private ConvertParameters.ImageClip mImageClip;
	private TextBubble[] mTextBubbles;

	private Bitmap mBlurredBitmap;
	private Rect mCropArea;

	public ImageClipView(Context context) {
		super(context);
		init();
	}

	public ImageClipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setVisibleAnimationStyle(VISIBLE_ANIMATION_STYLE_ON);
		ViewUtil.disableHardwareAcceleration(this, null);
	}

	/**
	 * 此方法应该在UI线程中调用
	 */
	public void setImageClip(ConvertParameters.ImageClip imageClip) {
		// The check compares references, so passing the same instance again does nothing even if
		// its contents changed, while a different but equal clip rebuilds everything.
		if (mImageClip != imageClip) {
			mImageClip = imageClip;
			if (mImageClip != null) {
				mCropArea = mImageClip.getCropRect();
				
				LocalBitmapRepository.LocalBitmapKey key = new LocalBitmapRepository.LocalBitmapKey(
						imageClip.getInfo().location, 0, 0, false);
				// The key carries the crop region and rotation, so the bitmap delivered to this
				// view is already cropped and rotated; later code relies on that when mapping
				// bubble coordinates.
				key.setRegion(imageClip.getCropRect());
				key.setRotation(imageClip.getRotation());
				setImageKey(key, true);
				
				ConvertParameters.ImageClip.TextInfo[] infos = mImageClip.getTextInfos();
				// A null text-info array gives an empty bubble array rather than null; onDraw's
				// length check then skips bubble drawing.
				mTextBubbles = new TextBubble[infos == null ? 
						0 : infos.length]; 
				for (int i=0; i<mTextBubbles.length; i++) {
					mTextBubbles[i] = TextBubble.fromTextInfo(infos[i]);
					mTextBubbles[i].onAddToParent(this);
				}
			} else {
				setImageKey(null);
				mTextBubbles = null;
				mCropArea = null;
			}
		}
	}

	
	/**
	 * The blurred background exists only for FIT; any other scale type or a null bitmap drops it,
	 * and onDraw then paints no background.
	 */
	private void updateBlurredBitmapIfNeeded(Bitmap bitmap, BitmapView.ScaleType scaleType) {
		if (bitmap != null && scaleType == BitmapView.ScaleType.FIT) {
			createBlurredBitmap(bitmap);
		} else {
			mBlurredBitmap = null;
		}
	}

	private void createBlurredBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Bitmap.createBitmap throws on zero sizes, hence the guard; mBlurredBitmap then keeps its
		// previous value.
		if (w > 0 && h > 0) {
			mBlurredBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			blur(bitmap, mBlurredBitmap);
		}
	}

	/**
	 * A new RenderScript context is created and destroyed on every call. The output bitmap is
	 * ARGB_8888, which matches the U8_4 element used by the blur script.
	 */
	private void blur(Bitmap input, Bitmap output) {
		RenderScript rs = RenderScript.create(getContext());
		ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		Allocation tmpIn = Allocation.createFromBitmap(rs, input);
		Allocation tmpOut = Allocation.createFromBitmap(rs, output);
		blurScript.setRadius(10f);
		blurScript.setInput(tmpIn);
		blurScript.forEach(tmpOut);
		tmpOut.copyTo(output);
		rs.destroy();
	}

	//
	// 模版方法1
	//
	protected void onScaleTypeChanged(BitmapView.ScaleType scaleType) {
		// The hook passes the current bitmap with the new scale type, because either one changing
		// can add or remove the blurred background.
		updateBlurredBitmapIfNeeded(getBitmap(), scaleType);
	}

	//
	// 模版方法2
	//
	@Override
	protected void onBitmapChanged(Bitmap bitmap) {
		super.onBitmapChanged(bitmap);
		updateBlurredBitmapIfNeeded(bitmap, getScaleType());
	}

	private int mBitmapRawWidth;
	private int mBitmapRawHeight;
	private float mBitmapScaleX;
	private float mBitmapScaleY;
	
	//
	// 模版方法3
	//
	@Override
	protected void onBitmapLayoutFinish(boolean fromUser, Matrix bitmapMatrix,
			Rect bitmapVisibleRect, RectF bitmapDrawRect) {
		updateDrawStatus();
	}
	
	/**
	 * Only the file's bounds are decoded (inJustDecodeBounds), so no pixels are loaded. Each scale
	 * is the displayed size divided by the source size, with width and height swapped when the
	 * rotation is a quarter turn. For example, a 400x200 crop rotated 90 shown in a 100x200 draw
	 * rect gives scaleX = 200/400 = 0.5 and scaleY = 100/200 = 0.5. With no key, all four fields
	 * keep their earlier values.
	 */
	private void updateDrawStatus() {
		Object key = getImageKey();
		if (key != null) {
			Bitmap bitmap = getBitmap();
			if (bitmap != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(((LocalBitmapRepository.LocalBitmapKey) key).getLocation(), options);
				mBitmapRawWidth = options.outWidth;
				mBitmapRawHeight = options.outHeight;
				RectF bitmapArea = getBitmapDrawRect();
				// The crop rectangle wins when it is non-empty, and the raw file size is the
				// fallback. Zero scales mean nothing usable is known, and onDraw then skips the
				// bubbles.
				if (mCropArea != null && !mCropArea.isEmpty()) {
					mBitmapScaleX = (mImageClip.getRotation()%180 == 0 
							? bitmapArea.width() : bitmapArea.height()) / mCropArea.width();
					mBitmapScaleY = (mImageClip.getRotation()%180 == 0 
							? bitmapArea.height() : bitmapArea.width()) / mCropArea.height();
				} else if (mBitmapRawWidth > 0 && mBitmapRawHeight > 0) {
					mBitmapScaleX = (mImageClip.getRotation()%180 == 0 
							? bitmapArea.width() : bitmapArea.height()) / mBitmapRawWidth;
					mBitmapScaleY = (mImageClip.getRotation()%180 == 0 
							? bitmapArea.height() : bitmapArea.width()) / mBitmapRawHeight;
				} else {
					mBitmapScaleX = 0;
					mBitmapScaleY = 0;
				}
			} else {
				mBitmapRawWidth = 0;
				mBitmapRawHeight = 0;
				mBitmapScaleX = 0;
				mBitmapScaleY = 0;
			}
		}
	}

	private Rect mTmpRect = new Rect();
	private Matrix mMatrix = new Matrix();
	@Override
	public void onDraw(Canvas canvas) {
		// The blur is stretched to the full view before super draws the sharp bitmap, so it only
		// shows in the letterbox margins that FIT leaves.
		if (mBlurredBitmap != null) {
			mTmpRect.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(mBlurredBitmap, null, mTmpRect, null);
		}
		super.onDraw(canvas);
		// Positive scales show that updateDrawStatus has run with a usable size;
		// getTransformMatrix needs the raw size it stores whenever there is no crop.
		if (getBitmap() != null && mTextBubbles != null && mTextBubbles.length > 0
				&& mBitmapScaleX > 0 && mBitmapScaleY > 0) {
			int saveCount = canvas.save();
			getTransformMatrix(mMatrix);
			canvas.concat(mMatrix);
			for (TextBubble tb : mTextBubbles) {
				tb.draw(canvas, null, false, null, null);
			}
			canvas.restoreToCount(saveCount);
		}
	}

	private RectF mTmpRectF = new RectF();
	private RectF mCropAreaF = new RectF();
	/**
	 * Builds a matrix from crop-rectangle coordinates to view coordinates. The rotated bounds of
	 * the crop are mapped onto the bitmap's 0..bw, 0..bh box, and points are rotated first
	 * (preRotate). The bitmap matrix then takes them into the view. For example, a crop
	 * (100,50)-(500,250) at 90 has bounds (-250,100)-(-50,500), and a 200x400 bitmap gives scale 1
	 * with translation (250,-100), so (100,50) becomes (-50,100) and then (200,0).
	 */
	private void getTransformMatrix(Matrix mat) {
		if (mCropArea != null && !mCropArea.isEmpty()) {
			mCropAreaF.set(mCropArea);
		} else {
			mCropAreaF.set(0, 0, mBitmapRawWidth, mBitmapRawHeight);
		}
		mat.reset();
		int bw = getBitmap().getWidth();
		int bh = getBitmap().getHeight();
		int rotate = mImageClip.getRotation()%360;
		// Normalises a negative rotation, so -90 becomes 270.
		if (rotate < 0) {
			rotate += 360;
		}
		mat.postRotate(rotate);
		mat.mapRect(mCropAreaF);
		mTmpRectF.set(0, 0, bw, bh);
		// setRectToRect overwrites the whole matrix, so the earlier postRotate only served to
		// rotate the rectangle.
		mat.setRectToRect(mCropAreaF, mTmpRectF, Matrix.ScaleToFit.FILL);
		mat.preRotate(rotate);
		mat.postConcat(getBitmapMatrix());
	}

	/**
	 * Bubbles here come only from the clip's text infos, so these container calls are ignored.
	 */
	@Override
	public void addTextBubble(TextBubble textBubble) {
		// empty implementation
	}

	@Override
	public void removeTextBubble(TextBubble subtitle) {
		// empty implementation
	}

	@Override
	public void removeAllTextBubble() {
		// empty implementation
	}

	@Override
	public void onTextBubbleInvalid(TextBubble subtitle) {
		// empty implementation
	}

}
