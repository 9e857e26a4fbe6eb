/*
 * An image cropper view that loads its bitmap from CacheManager by key and waits to start the load
 * until the view is attached. When size auto-match is requested, it also waits for a nonzero view
 * size, which it copies into an AutoMatchBitmapKey. setImageKey stores the key as pending, and
 * onSizeChanged or onAttachedToWindow starts it once both conditions hold; detaching cancels the
 * load and drops the bitmap. Each load gets its own TaskObserverImpl, whose reports reach
 * reportJobEnd, and only the report for the current key is applied. For local-file keys it keeps
 * the ratio of bitmap size to file size, so crop rects convert between file pixels and bitmap
 * pixels.
 */
package com.telretra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.telretra.Cancelable;
import com.telretra.cache.CacheManager;
import com.telretra.cache.repository.LocalBitmapRepository;
import com.telretra.task.TaskObserver;

public class CachedImageCroper extends ImageCroper {

	/**
	 * Handle of the running load, stored when the cache schedules it; cancelCurrentJob cancels and
	 * clears it.
	 */
	private Cancelable mTask;
	private TaskObserver mObserver;
	/**
	 * Key of the load in flight; while it is non-null, startJob throws, so cancelCurrentJob or
	 * reportJobEnd must clear it first.
	 */
	private CacheManager.BitmapKey mCurrentKey;
	/**
	 * Key waiting for attachment or for a view size; set to null once its load starts.
	 */
	private CacheManager.BitmapKey mPendingKey;
	/**
	 * Key whose bitmap is shown; isCurrentJob checks it so that setting the same key again does
	 * not reload.
	 */
	private CacheManager.BitmapKey mFinishedKey;

	private boolean mAttached;

	private boolean mAutoMatch;
	/**
	 * True when no auto-match is wanted or the view size has already been written into the key.
	 */
	private boolean mSizeMatched;
	/**
	 * Initial crop rect in file pixels from setImageKey; emptied when a load ends.
	 */
	private Rect mTmpBitmapRect = new Rect();

	private Bitmap mCachedBitmap;
	/**
	 * Bitmap width over file width for local keys, or 0 when unknown, which turns off the
	 * conversions in getCroppedArea and onCreateCropRect.
	 */
	private float mBitmapScaleX;
	private float mBitmapScaleY;

	public CachedImageCroper(Context context) {
		super(context);
	}

	public CachedImageCroper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CachedImageCroper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void reset() {
		mAutoMatch = false;
		mPendingKey = null;
		cancelCurrentJob();
		clearCachedImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only the first size change after setImageKey fills the key; later resizes do not reload.
		if (mAutoMatch && !mSizeMatched) {
			if (mPendingKey instanceof CacheManager.AutoMatchBitmapKey) {
				((CacheManager.AutoMatchBitmapKey) mPendingKey)
						.setMatchWidth(w);
				((CacheManager.AutoMatchBitmapKey) mPendingKey)
						.setMatchHeight(h);
			}
			mSizeMatched = true;
			// If the view is not attached yet, the key stays pending and onAttachedToWindow starts
			// it.
			if (mAttached) {
				startJob(mPendingKey);
				mPendingKey = null;
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mAttached = true;
		if (mPendingKey != null && mSizeMatched) {
			startJob(mPendingKey);
			mPendingKey = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAttached = false;
		// The pending key was already used up, so reattaching shows nothing until setImageKey is
		// called again.
		cancelCurrentJob();
		clearCachedImage();
	}

	@Override
	public Rect getCroppedArea() {
		Rect result = super.getCroppedArea();
		// Dividing by the scale turns bitmap pixels into file pixels: a 500-wide bitmap from a
		// 2000-wide file has scale 0.25, so left 100 becomes 400.
		if (mBitmapScaleX > 0f && mBitmapScaleY > 0f) {
			result.left = Math.round(result.left / mBitmapScaleX);
			result.right = Math.round(result.right / mBitmapScaleX);
			result.top = Math.round(result.top / mBitmapScaleY);
			result.bottom = Math.round(result.bottom / mBitmapScaleY);
		}
		return result;
	}

	public void setImageKey(CacheManager.BitmapKey key) {
		setImageKey(key, false, null);
	}

	public void setImageKey(CacheManager.BitmapKey key, boolean sizeAutoMatch) {
		setImageKey(key, sizeAutoMatch, null);
	}

	public void setImageKey(CacheManager.BitmapKey key, boolean sizeAutoMatch,
			Rect bitmapRect) {
		// A null or empty rect leads onCreateCropRect to use the full crop rect.
		if (bitmapRect != null && !bitmapRect.isEmpty()) {
			mTmpBitmapRect.set(bitmapRect);
		} else {
			mTmpBitmapRect.setEmpty();
		}
		mAutoMatch = sizeAutoMatch;
		// Without auto-match, the size counts as already matched.
		mSizeMatched = !mAutoMatch;
		mPendingKey = key;
		// A null key behaves like reset.
		if (mPendingKey == null) {
			reset();
		} else {
			if (mAutoMatch) {
				int w = getWidth();
				int h = getHeight();
				// If the view already has a size, the key is filled now; otherwise onSizeChanged
				// fills it later.
				if (w > 0 && h > 0) {
					if (key instanceof CacheManager.AutoMatchBitmapKey) {
						((CacheManager.AutoMatchBitmapKey) key)
								.setMatchWidth(w);
						((CacheManager.AutoMatchBitmapKey) key)
								.setMatchHeight(h);
					}
					mSizeMatched = true;
				}
			}
			if (mAttached) {
				if (mSizeMatched) {
					// startJobSafe does nothing when the key equals the one in flight or the one
					// shown.
					startJobSafe(mPendingKey);
				} else {
					// While waiting for a size, the old image is dropped so that it is not shown
					// meanwhile.
					cancelCurrentJob();
					clearCachedImage();
				}
			}
		}
	}

	@Override
	protected void onCreateCropRect(RectF cropRect, RectF imageRect) {
		// Maps the file-pixel rect to view space: times the bitmap scale to reach bitmap pixels,
		// then times image width over bitmap width. This relies on mCachedBitmap being set, which
		// holds while a loaded bitmap is displayed. Without a scale (no local file) the full rect
		// is used.
		if (!mTmpBitmapRect.isEmpty() && mBitmapScaleX > 0 && mBitmapScaleY > 0) {
			float sx = imageRect.width() / mCachedBitmap.getWidth()
					* mBitmapScaleX;
			float sy = imageRect.height() / mCachedBitmap.getHeight()
					* mBitmapScaleY;
			cropRect.left = imageRect.left + mTmpBitmapRect.left * sx;
			cropRect.right = imageRect.left + mTmpBitmapRect.right * sx;
			cropRect.top = imageRect.top + mTmpBitmapRect.top * sy;
			cropRect.bottom = imageRect.top + mTmpBitmapRect.bottom * sy;
		} else {
			createFullCropRect(cropRect, imageRect);
		}
	}

	private void startJob(CacheManager.BitmapKey key) {
		if (mCurrentKey != null) {
			throw new IllegalStateException(
					"Previous job is still running, cancel it first");
		}
		mCurrentKey = key;
		mObserver = new TaskObserverImpl(key);
		// mTask is filled in later by onTaskScheduled.
		CacheManager.getInstance().get(key, mObserver, false, true);
	}

	private void startJobSafe(CacheManager.BitmapKey key) {
		if (!isCurrentJob(key)) {
			cancelCurrentJob();
			clearCachedImage();
			startJob(key);
		}
	}

	/**
	 * Compares with equals, whereas reportJobEnd compares keys by identity.
	 */
	private boolean isCurrentJob(CacheManager.BitmapKey key) {
		return mCurrentKey != null && mCurrentKey.equals(key)
				|| mFinishedKey != null && mFinishedKey.equals(key);
	}

	private void cancelCurrentJob() {
		if (mTask != null) {
			mTask.cancel();
			mTask = null;
		}
		mCurrentKey = null;
	}

	private void reportJobEnd(CacheManager.BitmapKey key, Bitmap result,
			boolean canceled, boolean error) {
		// The identity check drops reports from an observer whose load has since been cancelled or
		// replaced.
		if (mCurrentKey == key) {
			if (!canceled && !error) {
				updateCachedImage(key, result);
			}
			// Cleared after updateCachedImage, so the setBitmap call inside it can still use the
			// initial rect.
			mTmpBitmapRect.setEmpty();
			mCurrentKey = null;
			mObserver = null;
			// Only the current load's end clears its task; a stale one leaves the task of the
			// load that replaced it.
			mTask = null;
		}
	}

	private void updateCachedImage(CacheManager.BitmapKey key, Bitmap bitmap) {
		mFinishedKey = key;
		mCachedBitmap = bitmap;
		// The scale is computed before setBitmap, so onCreateCropRect sees the values for the new
		// bitmap.
		updateScaleRate();
		setBitmap(mCachedBitmap);
		onCachedBitmapAvailable(mCachedBitmap, mBitmapScaleX, mBitmapScaleY);
	}

	/**
	 * Empty hook that subclasses can override; called after the bitmap and scale are set.
	 */
	protected void onCachedBitmapAvailable(Bitmap bitmap, float scalerX,
			float scalerY) {
	}

	private void clearCachedImage() {
		mFinishedKey = null;
		mCachedBitmap = null;
		setBitmap(null);
	}

	private void updateScaleRate() {
		// Decodes only the file's bounds; for example, a 4000x3000 file shown as a 1000x750 bitmap
		// gives a scale of 0.25 on both axes.
		if (mFinishedKey instanceof LocalBitmapRepository.LocalBitmapKey
				&& mCachedBitmap != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory
					.decodeFile(
							((LocalBitmapRepository.LocalBitmapKey) mFinishedKey)
									.getLocation(), options);
			int ow = options.outWidth;
			int oh = options.outHeight;
			if (ow > 0 && oh > 0) {
				mBitmapScaleX = mCachedBitmap.getWidth() / (float) ow;
				mBitmapScaleY = mCachedBitmap.getHeight() / (float) oh;
				return;
			}
		}
		// Non-local keys, a missing bitmap or an unreadable file all set the scale to zero.
		mBitmapScaleX = mBitmapScaleY = 0f;
	}

	private class TaskObserverImpl implements TaskObserver {

		private CacheManager.BitmapKey mKey;

		public TaskObserverImpl(CacheManager.BitmapKey key) {
			mKey = key;
		}

		@Override
		public void onTaskScheduled(Cancelable task) {
			CachedImageCroper.this.mTask = task;
		}

		@Override
		public void onTaskProgress(int progress) {
		}

		@Override
		public void onTaskComplete(Object result) {
			reportJobEnd(mKey, (Bitmap) result, false,
					false);
		}

		@Override
		public void onTaskCanceled() {
			reportJobEnd(mKey, null, true, false);
		}

		@Override
		public void onTaskError(String msg, Throwable cause) {
			reportJobEnd(mKey, null, false, true);
		}
	}
}
