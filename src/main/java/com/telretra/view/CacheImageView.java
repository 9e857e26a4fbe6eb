package com.telretra.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;

import com.telretra.Cancelable;
import com.telretra.R;
import com.telretra.cache.CacheManager;
import com.telretra.task.TaskObserver;

/**
 * ImageView to display bitmap loaded from image entry key. Loading of the bitmap is
 * like all other ImageView does but the view calls cache manager directly.
 */
public class CacheImageView extends BitmapView {
    /**
     * Data loading finished, animation style will be applied on the bitmap view.
     */
    public static final int VISIBLE_ANIMATION_STYLE_ON = 1;

    /**
     * Animation style will be applied on the bitmap view only if the image entry
     * is not cached in memory.
     */
    public static final int VISIBLE_ANIMATION_STYLE_ON_IF_UNCACHED = 2;

    /**
     * Do not show any animation for data visible change.
     */
    public static final int VISIBLE_ANIMATION_STYLE_OFF = 3;

    private int mVisibleAnimationStyle;
    /**
     * True only while CacheManager.get() runs synchronously, so a result arriving then counts as a
     * memory cache hit.
     */
    private boolean mCacheSignal;
    /**
     * Key of the running load; mFinishedKey is the key whose bitmap is shown, mPendingKey is
     * waiting for attach or size.
     */
    private CacheManager.BitmapKey mCurrentKey;
    private CacheManager.BitmapKey mFinishedKey;
    private CacheManager.BitmapKey mPendingKey;
    private Bitmap mCachedBitmap;
    private TaskObserver mObserver;
    private Cancelable mTask;
    private boolean mAttached;
    private boolean mSizeMatched;
    private boolean mAutoMatch;

    /**
     * Constructor.
     *
     * @see BitmapView#BitmapView(Context)
     */
    public CacheImageView(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * Constructor.
     *
     * @see BitmapView#BitmapView(Context, AttributeSet)
     */
    public CacheImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Constructor.
     *
     * @see BitmapView#BitmapView(Context, AttributeSet, int)
     */
    public CacheImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CacheImageView, defStyle, 0);
        int style = a.getInt(R.styleable.CacheImageView_visibleAnimationStyle, VISIBLE_ANIMATION_STYLE_ON_IF_UNCACHED);
        setVisibleAnimationStyle(style);
        a.recycle();
    }

    /**
     * Set the animation style for data loaded. Default animation style is
     * VISIBLE_ANIMATION_STYLE_ON_IF_UNCACHED.
     *
     * @param style animation style to be used
     */
    public void setVisibleAnimationStyle(int style) {
        mVisibleAnimationStyle = style;
    }

    /**
     * Get the animation style to show if data has fully loaded to current view.
     *
     * @return animation style used for current view
     */
    public int getVisibleAnimationStyle() {
        return mVisibleAnimationStyle;
    }

    /**
     * Get the key for current bitmap.
     *
     * @return image key of the loaded bitmap, note that this will return null while
     * a bitmap is loading
     */
    public CacheManager.BitmapKey getImageKey() {
        return mFinishedKey;
    }

    /**
     * Set image key to be loaded. Note that calling this method is equivalent
     * with calling setImageKey(key, false).
     *
     * @param key key of the bitmap to be loaded, or null for setEmpty()
     * @see #setImageKey(CacheManager.BitmapKey, boolean)
     */
    public void setImageKey(CacheManager.BitmapKey key) {
        setImageKey(key, false);
    }

    /**
     * Set image key to be loaded, optionally letting the bitmap view pass its own
     * size to the key.
     * <p/>
     * The loading will be postponed until two conditions are satisfied:
     * <ul>
     * <li>Attached to window, same with ImageView's behavior</li>
     * <li>Has known size, if size auto match is requested</li>
     * </ul>
     * Note that if key keeps unchanged, the loading task will not be invoked. Only
     * when attach state or layout state was changed (and matches the loading to start
     * condition) the task will actually be submit to cache manager.
     *
     * @param key key of the bitmap to be loaded, or null for setEmpty()
     * @param sizeAutoMatch which tells the bitmap view to pass its size to the key (if
     * the image entry key supports auto match the view's size) which tells the cache
     * implementation to load the bitmap at a suitable size
     */
    public void setImageKey(CacheManager.BitmapKey key, boolean sizeAutoMatch) {
        mAutoMatch = sizeAutoMatch;
        // Without auto match no size is needed, so the key counts as ready at once.
        mSizeMatched = !mAutoMatch;
        mPendingKey = key;
        if (mPendingKey == null) {
            // schedule cancel operation if necessary
            setEmpty();
        } else {
            // better to do size match at once if possible instead of later onSizeChanged
            if (mAutoMatch) {
                // A view that is not laid out yet reports 0, so the size is left for
                // onSizeChanged().
                int w = getWidth();
                int h = getHeight();
                if (w > 0 && h > 0) {
                    // take size
                    if (key instanceof CacheManager.AutoMatchBitmapKey) {
                        ((CacheManager.AutoMatchBitmapKey)key).setMatchWidth(w);
                        ((CacheManager.AutoMatchBitmapKey)key).setMatchHeight(h);
                    }
                    // take key
                    mSizeMatched = true;
                }
            }
            if (mAttached) {
                if (mSizeMatched) {
                    // mPendingKey is not cleared here, so a later attach or size change may
                    // resubmit it; startJobSafe() skips keys already running or shown.
                    startJobSafe(mPendingKey);
                } else {
                    // make previous bitmap gone no matter if it's necessary
                    cancelCurrentJob();
                    // Clears the old image while waiting for a size, so a stale bitmap is not
                    // shown under a new key.
                    updateCachedImage(null, null);
                }
            }
        }
    }

    /**
     * Set empty to current view. Cancels any loading in progress and removes the
     * current bitmap.
     */
    public void setEmpty() {
        mAutoMatch = false;
        mPendingKey = null;
        cancelCurrentJob();
        updateCachedImage(null, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first size after an auto match key is applied; later size changes do not
        // reload.
        if (mAutoMatch && !mSizeMatched) {
            if (mPendingKey instanceof CacheManager.AutoMatchBitmapKey) {
                ((CacheManager.AutoMatchBitmapKey)mPendingKey).setMatchWidth(w);
                ((CacheManager.AutoMatchBitmapKey)mPendingKey).setMatchHeight(h);
            }
            mSizeMatched = true;
            if (mAttached) {
                // The pending key may be null after setEmpty(); startJobSafe() then starts a job
                // with a null key.
                startJobSafe(mPendingKey);
                mPendingKey = null;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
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
            mPendingKey = mCurrentKey != null ? mCurrentKey : mFinishedKey;
        }
        cancelCurrentJob();
        updateCachedImage(null, null);
    }

    private void startJob(CacheManager.BitmapKey key) {
        if (mCurrentKey != null) {
            // Callers must call cancelCurrentJob() first, which clears mCurrentKey.
            throw new IllegalStateException("Previous job is still running, cancel it first");
        }
        mCurrentKey = key;
        mObserver = new TaskObserverImpl(key);
        // a result delivered during get() comes from the memory cache
        mCacheSignal = true;
        CacheManager.getInstance().get(key, mObserver, false, true);
        mCacheSignal = false;
    }

    private void startJobSafe(CacheManager.BitmapKey key) {
        // The same key as the running or shown one is ignored, avoiding a reload and a flash on
        // repeated calls.
        if (!isCurrentJob(key)) {
            cancelCurrentJob();
            updateCachedImage(null, null);
            startJob(key);
        }
    }

    private boolean isCurrentJob(CacheManager.BitmapKey key) {
        return (mCurrentKey != null && mCurrentKey.equals(key)) || (mFinishedKey != null && mFinishedKey.equals(key));
    }

    private void cancelCurrentJob() {
        if (mTask != null) {
            // Cancellation may report back via onTaskCanceled(); mCurrentKey is cleared below, so
            // that report fails the identity check in reportJobEnd().
            mTask.cancel();
        }
        mCurrentKey = null;
    }

    private void reportJobEnd(CacheManager.BitmapKey key, Bitmap result, boolean canceled, boolean error) {
        // Reference comparison: results of a cancelled or replaced job carry an older key object
        // and are dropped.
        if (mCurrentKey == key) {
            if (!canceled && !error) {
                updateCachedImage(key, result);
            }
            mCurrentKey = null;
            mObserver = null;
        }
    }

    private void updateCachedImage(CacheManager.BitmapKey key, Bitmap bitmap) {
        mFinishedKey = key;
        mCachedBitmap = bitmap;
        setBitmap(mCachedBitmap);
    }

    @Override
    protected void onBitmapChanged(Bitmap bitmap) {
        if (bitmap != null) {
            if (mVisibleAnimationStyle == VISIBLE_ANIMATION_STYLE_ON
                || mVisibleAnimationStyle == VISIBLE_ANIMATION_STYLE_ON_IF_UNCACHED && !mCacheSignal) {
                AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(200);
                startAnimation(animation);
            }
        }
    }

    private class TaskObserverImpl implements TaskObserver {
        private CacheManager.BitmapKey mKey;

        public TaskObserverImpl(CacheManager.BitmapKey key) {
            mKey = key;
        }

        @Override
        public void onTaskScheduled(Cancelable task) {
            // Only the latest scheduled task is kept; cancelCurrentJob() cancels just that one.
            mTask = task;
        }

        @Override
        public void onTaskProgress(int progress) {
            // ignored
        }

        @Override
        public void onTaskComplete(Object result) {
            // A null result still completes the job and shows an empty view.
            reportJobEnd(mKey, (Bitmap) result, false, false);
            mTask = null;
        }

        @Override
        public void onTaskCanceled() {
            reportJobEnd(mKey, null, true, false);
            mTask = null;
        }

        @Override
        public void onTaskError(String error, Throwable e) {
            reportJobEnd(mKey, null, false, true);
            mTask = null;
        }
    }
}
