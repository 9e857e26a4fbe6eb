/*
 * Loads a bitmap through CacheManager by key and shows it in the inherited editor. The load waits
 * until the view is attached and, when size matching is requested, until the view has a nonzero
 * size. A key waits in mPendingKey, moves to mCurrentKey while its load runs, and on success
 * becomes mFinishedKey together with the displayed bitmap. Detaching cancels the load and clears
 * the bitmap but keeps the key pending, so reattaching starts it again. For local file keys the
 * file's pixel size is read into an image rect, and the export matrix maps the drawn rect onto it.
 */
package com.dalladex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.telretra.Cancelable;
import com.telretra.cache.CacheManager;
import com.telretra.cache.repository.LocalBitmapRepository;
import com.telretra.task.TaskObserver;

public class CachedImageTextEditor extends ImageTextEditor {

    /**
     * Holds the decoded file's pixel size for local keys and is empty otherwise.
     */
    private RectF mImageRect = new RectF();
    private Bitmap mCachedBitmap;
    private CacheManager.BitmapKey mFinishedKey;
    private CacheManager.BitmapKey mPendingKey;
    private CacheManager.BitmapKey mCurrentKey;
    private boolean mAttached;
    private Cancelable mTask;
    private TaskObserver mObserver;
    private boolean mAutoMatch;
    private boolean mSizeMatched;

    public CachedImageTextEditor(final Context context) {
        super(context);
    }

    public CachedImageTextEditor(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CachedImageTextEditor(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void getExportMatrix(Matrix mat) {
        // FILL scales each axis separately, e.g. a 200x100 draw rect against a 4000x2000 image
        // gives a scale of 20 on both axes.
        mat.setRectToRect(getBitmapDrawRect(), mImageRect, Matrix.ScaleToFit.FILL);
    }

    protected void getImageRect(RectF output) {
        output.set(mImageRect);
    }

    public void setEmpty() {
        // Clearing auto-match and the pending key keeps a later attach or resize from restarting a
        // load.
        mAutoMatch = false;
        mPendingKey = null;
        cancelCurrentJob();
        updateCachedImage(null, null);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only the first size change after an auto-matching setImageKey fills in the key's size;
        // mSizeMatched then stays true, so later resizes leave the key alone.
        if (mAutoMatch && !mSizeMatched) {
            if (mPendingKey instanceof CacheManager.AutoMatchBitmapKey) {
                ((CacheManager.AutoMatchBitmapKey) mPendingKey).setMatchWidth(w);
                ((CacheManager.AutoMatchBitmapKey) mPendingKey).setMatchHeight(h);
            }
            mSizeMatched = true;

            // When not attached, the key stays pending and onAttachedToWindow starts it.
            if (mAttached) {
                startJobSafe(mPendingKey);
                mPendingKey = null;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mAttached = true;
        // A pending key starts only once it is both attached and size-matched.
        if (mPendingKey != null && mSizeMatched) {
            startJobSafe(mPendingKey);
            mPendingKey = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mAttached = false;
        // Detaching drops both the loading task and the bitmap; the key is kept so that
        // reattaching loads it again.
        if (mPendingKey == null) {
            // A key that is already pending wins; otherwise the running key is kept, and failing
            // that the one already shown.
            mPendingKey = mCurrentKey != null ? mCurrentKey : mFinishedKey;
        }
        cancelCurrentJob();
        updateCachedImage(null, null);
    }

    public void setImageKey(final CacheManager.BitmapKey key) {
        setImageKey(key, false);
    }

    public void setImageKey(final CacheManager.BitmapKey key, boolean sizeAutoMatch) {
        mAutoMatch = sizeAutoMatch;
        // Without auto-match the size counts as matched at once.
        mSizeMatched = !mAutoMatch;
        mPendingKey = key;

        if (mPendingKey == null) {
            setEmpty();
        } else {
            if (mAutoMatch) {
                final int w = getWidth();
                final int h = getHeight();

                // A zero width or height means no layout yet, so matching waits for onSizeChanged.
                if (w > 0 && h > 0) {
                    if (key instanceof CacheManager.AutoMatchBitmapKey) {
                        ((CacheManager.AutoMatchBitmapKey) key).setMatchWidth(w);
                        ((CacheManager.AutoMatchBitmapKey) key).setMatchHeight(h);
                    }
                    mSizeMatched = true;
                }
            }

            if (mAttached) {
                if (mSizeMatched) {
                    startJobSafe(mPendingKey);
                } else {
                    // While waiting for a size, the old image is dropped so it does not stay on
                    // screen under the new key.
                    cancelCurrentJob();
                    updateCachedImage(null, null);
                }
            }
        }
    }

    private void startJob(final CacheManager.BitmapKey key) {
        // A running job must be canceled first; startJobSafe does that before calling here.
        if (mCurrentKey != null) {
            throw new IllegalStateException("Previous job is still running, cancel it first");
        }
        mCurrentKey = key;
        mObserver = new TaskObserverImpl(key);
        // The result arrives through the observer's callbacks, which route to reportJobEnd.
        CacheManager.getInstance().get(key, mObserver, false, true);
    }

    private void startJobSafe(final CacheManager.BitmapKey key) {
        // isCurrentJob compares with equals, so setting a key equal to the one loading or shown
        // restarts nothing.
        if (!isCurrentJob(key)) {
            cancelCurrentJob();
            updateCachedImage(null, null);
            startJob(key);
        }
    }

    private boolean isCurrentJob(final CacheManager.BitmapKey key) {
        //noinspection SimplifiableIfStatement
        if (mCurrentKey != null && mCurrentKey.equals(key)) {
            return true;
        }

        return mFinishedKey != null && mFinishedKey.equals(key);
    }

    private void cancelCurrentJob() {
        if (mTask != null) {
            mTask.cancel();
        }
        // With mCurrentKey cleared, reportJobEnd's identity check fails for the old observer, so a
        // late callback from it changes nothing.
        mCurrentKey = null;
    }

    private void reportJobEnd(final CacheManager.BitmapKey key, final Bitmap result, final boolean canceled,
                              final boolean error) {
        // This is an identity check: only the observer created for the current key object may
        // install a result.
        if (mCurrentKey == key) {
            if (!canceled && !error) {
                updateCachedImage(key, result);
            }
            mCurrentKey = null;
            mObserver = null;
        }
    }

    private void updateCachedImage(final CacheManager.BitmapKey key, final Bitmap bitmap) {
        mFinishedKey = key;
        mCachedBitmap = bitmap;
        setBitmap(mCachedBitmap);
        updateScaleRate();
    }

    private void updateScaleRate() {
        // A bounds-only decode reads the file's own dimensions without allocating pixels, so the
        // rect follows the file rather than the cached bitmap.
        if (mFinishedKey instanceof LocalBitmapRepository.LocalBitmapKey
                && mCachedBitmap != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(((LocalBitmapRepository.LocalBitmapKey) mFinishedKey).getLocation(), options);
            mImageRect.set(0, 0, options.outWidth, options.outHeight);
            onImageRectChanged();
        } else {
            mImageRect.setEmpty();
            onImageRectChanged();
        }
    }

    /**
     * Subclasses are called after every rect update, including when the rect becomes empty.
     */
    protected void onImageRectChanged() {
    }

    private class TaskObserverImpl implements TaskObserver {

        private CacheManager.BitmapKey mKey;

        public TaskObserverImpl(final CacheManager.BitmapKey key) {
            mKey = key;
        }

        @Override
        public void onTaskScheduled(final Cancelable task) {
            // The handle is shared state that cancelCurrentJob uses to stop the load.
            mTask = task;
        }

        @Override
        public void onTaskProgress(final int progress) {

        }

        @Override
        public void onTaskComplete(final Object result) {
            reportJobEnd(mKey, (Bitmap) result, false, false);
            mTask = null;
        }

        @Override
        public void onTaskCanceled() {
            reportJobEnd(mKey, null, true, false);
            mTask = null;
        }

        @Override
        public void onTaskError(final String msg, final Throwable e) {
            reportJobEnd(mKey, null, false, true);
            mTask = null;
        }
    }
}
