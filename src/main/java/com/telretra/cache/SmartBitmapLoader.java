/*
 * Loads video, image and album thumbnails and local image files (whole or a region) on background
 * threads and delivers each result on the main thread. Each public load call wraps its request in
 * a cancelable task, tells the observer it is scheduled, and posts it to whichever of the two
 * worker handlers has the fewest pending messages. The worker checks an in-memory bitmap cache
 * keyed by source path, sample size and region, then falls back to MediaStore queries, a disk
 * cache of sampled files, or direct decoding. It then hands the task to a main-looper handler that
 * calls the observer's complete, error or cancel callback. The loader is a process-wide singleton
 * built from the application context.
 */
package com.telretra.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.telretra.Cancelable;
import com.telretra.log.Logger;
import com.telretra.log.LoggerManager;
import com.telretra.store.StorageManager;
import com.telretra.task.TaskObserver;
import com.telretra.util.BitsPacker;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class SmartBitmapLoader {

	private final Logger logger = LoggerManager.getLogger(SmartBitmapLoader.class);

	/**
	 * Directory name passed to StorageManager for the scaled-image disk cache, under external or
	 * internal cache storage as chosen by updateCacheSetting.
	 */
	private static final String CACHE_DIR_NAME = "scaled_image";
	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes, the disk cache budget used when external storage is
	 * writable; the internal budget below is 30 MiB.
	 */
	private static final long DEFAULT_SCALED_IMAGE_CACHE_SIZE_EXTERNAL = 50 * 1024 * 1024;
	private static final long DEFAULT_SCALED_IMAGE_CACHE_SIZE_INTERNAL = 30 * 1024 * 1024;

	/**
	 * Remembers the pixel size of each local file decoded with a hint, so loadLocalBitmap can
	 * compute a sample size and probe the memory cache without reading the file again.
	 */
	private class ImageSizeHolder extends LruCache<String, Long> {
		public ImageSizeHolder(long maxSize) {
			super(maxSize);
		}

		public void putImageSize(String imageFile, int width, int height) {
			// Width and height are packed together into one long value per path.
			this.put(imageFile, BitsPacker.pack(width, height), true);
		}

		/**
		 * Returns null when the path has no entry, otherwise a two-element array of width then
		 * height, as unpacked from the stored long.
		 */
		public int[] getImageSize(String imageFile) {
			Long size = this.get(imageFile);
			if (size == null) {
				return null;
			}
			long value = size;
			return new int[]{BitsPacker.unpackX(value), BitsPacker.unpackY(value)};
		}
	}

	/**
	 * Runs on the main looper, so every observer callback for a finished task is made on the main
	 * thread.
	 */
	private static class PublishHandler extends Handler {

		public static final int MESSAGE_FINISH = 1;

		public PublishHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_FINISH:
				LoadBitmapTask task = (LoadBitmapTask) msg.obj;
				// Marked finished before the callbacks, so any later cancel() returns early
				// without flagging the task or touching decode options.
				task.mFinished = true;
				if (task.mObserver != null) {
					// Cancellation takes precedence over error, and error over completion: a task
					// canceled after its bitmap was produced still reports onTaskCanceled.
					if (task.isCancelled()) {
						task.mObserver.onTaskCanceled();
					} else if (task.isError()) {
						task.mObserver.onTaskError(null, null);
					} else {
						task.mObserver.onTaskComplete(task.mResult);
					}
				}
				break;

			}
		}

	}

	/**
	 * One handler per worker thread; the message's what picks the loader, and mWaitCount tracks
	 * queued but unfinished messages for load balancing in chooseHandler.
	 */
	private class LoadBitmapHandler extends Handler {

		public static final int MESSAGE_LOAD_VIDEO_THUMB = 1;
		public static final int MESSAGE_LOAD_IMAGE_THUMB = 2;
		public static final int MESSAGE_LOAD_ALBUM_THUMB = 3;
		public static final int MESSAGE_LOAD_LOCAL_BITMAP = 4;

		public final int id;

		/**
		 * Incremented by sendMessage after posting and decremented at the end of handleMessage, so
		 * a handler still counts as busy while it decodes.
		 */
		private AtomicInteger mWaitCount = new AtomicInteger(0);

		public LoadBitmapHandler(Looper looper, int id) {
			super(looper);
			this.id = id;
		}

		public int getWaitCount() {
			return mWaitCount.get();
		}

		public void increaseWaitCount() {
			mWaitCount.incrementAndGet();
		}

		@Override
		public void handleMessage(Message msg) {
			LoadBitmapTask task = (LoadBitmapTask) msg.obj;
			if (task == null) {
				return;
			}
			Bitmap bitmap = null;
			long start = 0;
			// Each of the four cases times the load only when trace logging is on, and hands its
			// result to publishFinish even when it is null, so the observer hears back.
			switch (msg.what) {
			case MESSAGE_LOAD_VIDEO_THUMB:
				if (logger.isTraceEnabled()) {
					start = SystemClock.uptimeMillis();
					logger.trace(">>> start loading video thumbnail <id:"
							+ ((LoadThumbnailTask) task).getTargetId() + ">");
				}
				bitmap = loadVideoThumbnailInternal((LoadThumbnailTask) task);
				if (logger.isTraceEnabled()) {
					logger.trace("<<< finish loading video thumbnail <id:"
							+ ((LoadThumbnailTask) task).getTargetId() + ">, use time "
							+ (SystemClock.uptimeMillis() - start) + "ms");
				}
				publishFinish(task, bitmap);
				break;

			case MESSAGE_LOAD_IMAGE_THUMB:
				if (logger.isTraceEnabled()) {
					start = SystemClock.uptimeMillis();
				}
				bitmap = loadImageThumbnailInternal((LoadThumbnailTask) task);
				if (logger.isTraceEnabled()) {
					logger.trace("finish loading image thumbnail <id:"
							+ ((LoadThumbnailTask) task).getTargetId() + ">, use time "
							+ (SystemClock.uptimeMillis() - start) + "ms");
				}
				publishFinish(task, bitmap);
				break;

			case MESSAGE_LOAD_ALBUM_THUMB:
				if (logger.isTraceEnabled()) {
					start = SystemClock.uptimeMillis();
				}
				bitmap = loadAlbumThumbnailInternal((LoadThumbnailTask) task);
				if (logger.isTraceEnabled()) {
					logger.trace("finish loading album thumbnail <id:"
							+ ((LoadThumbnailTask) task).getTargetId() + ">, use time "
							+ (SystemClock.uptimeMillis() - start) + "ms");
				}
				publishFinish(task, bitmap);
				break;

			case MESSAGE_LOAD_LOCAL_BITMAP:
				if (logger.isTraceEnabled()) {
					start = SystemClock.uptimeMillis();
				}
				bitmap = loadLocalBitmapInternal((LoadLocalBitmapTask) task);
				if (logger.isTraceEnabled()) {
					logger.trace("finish loading local bitmap <location:"
							+ ((LoadLocalBitmapTask) task).getTargetLocation() + ">, use time "
							+ (SystemClock.uptimeMillis() - start) + "ms");
				}
				publishFinish(task, bitmap);
				break;
			}

			// Decremented only after publishFinish, once the task's work on this thread is done.
			mWaitCount.decrementAndGet();
		}

	}

	/**
	 * Shared across three threads: the caller may cancel, the worker decodes and the main thread
	 * publishes, which is why the state fields are volatile.
	 */
	private class LoadBitmapTask implements Cancelable {

		private TaskObserver mObserver;
		private volatile boolean mFinished;
		private volatile boolean mCanceled;
		private volatile boolean mError;
		private volatile Object mResult;
		/**
		 * Options of the decode currently running, so cancel() on another thread can call
		 * requestCancelDecode; null between decodes.
		 */
		private volatile BitmapFactory.Options mOptions;

		public LoadBitmapTask(TaskObserver observer) {
			mObserver = observer;
		}

		/**
		 * Must be called just before each decode and decodeFinished just after, so cancel only
		 * reaches a decode that is actually in progress.
		 */
		public void decodePrepared(BitmapFactory.Options options) {
			mOptions = options;
		}

		public void decodeFinished() {
			mOptions = null;
		}

		public void setResult(Object bitmap) {
			this.mResult = bitmap;
		}

		@Override
		public void cancel() {
			// Once the result has been published, cancel is a no-op.
			if (mFinished) return;
			mCanceled = true;
			// Read into a local once so a concurrent decodeFinished setting the field to null
			// cannot slip in between the null check and the call.
			BitmapFactory.Options options = mOptions;
			if (options != null) {
				options.requestCancelDecode();
			}
		}

		@Override
		public boolean isCancelled() {
			return mCanceled;
		}

		public void setError() {
			mError = true;
		}

		public boolean isError() {
			return mError;
		}

	}

	private class LoadThumbnailTask extends LoadBitmapTask {

		/**
		 * Long.MIN_VALUE is treated by every thumbnail loader as no target, making it return null
		 * at once.
		 */
		private long mTargetId = Long.MIN_VALUE;
		/**
		 * A MediaStore thumbnail kind; album requests pass 0, which the album loader never reads.
		 */
		private int mKind;

		public LoadThumbnailTask(long targetId, int kind, TaskObserver observer) {
			super(observer);
			this.mTargetId = targetId;
			this.mKind = kind;
		}

		public long getTargetId() {
			return mTargetId;
		}

		public int getKind() {
			return mKind;
		}

	}

	/**
	 * A null region means the whole image; a null hint means decoding at full resolution with no
	 * sample size.
	 */
	private class LoadLocalBitmapTask extends LoadBitmapTask {

		private String mTargetLocation;
		private Rect mRegion;
		private DisplayHint mHint;

		public LoadLocalBitmapTask(String file, Rect region, DisplayHint hint, TaskObserver observer) {
			super(observer);
			this.mTargetLocation = file;
			this.mRegion = region;
			this.mHint = hint;
		}

		public String getTargetLocation() {
			return mTargetLocation;
		}

		public Rect getRegion() {
			return mRegion;
		}
		public DisplayHint getDisplayHint() {
			return mHint;
		}

	}

	/**
	 * Memory cache key; region fields stay 0 unless setRegion is called. Its fields are public and
	 * feed hashCode, so a key must not be changed after it is used in the cache.
	 */
	private class RegionBitmapKey {
		public String source;
		public int sampleSize;
		public int regionLeft;
		public int regionTop;
		public int regionRight;
		public int regionBottom;

		public RegionBitmapKey(String s, int sample) {
			this.source = s;
			this.sampleSize = sample;
		}

		public void setRegion(int left, int top, int right, int bottom) {
			regionLeft = left;
			regionTop = top;
			regionRight = right;
			regionBottom = bottom;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof RegionBitmapKey) {
				RegionBitmapKey key = (RegionBitmapKey) o;
				// Source paths match by reference or by equals, so two null sources are equal too.
				return (source == key.source || (source != null && source.equals(key.source)))
						&& sampleSize == key.sampleSize && regionLeft == key.regionLeft
						&& regionTop == key.regionTop && regionRight == key.regionRight
						&& regionBottom == key.regionBottom;
			}
			return false;
		}

		@Override
		public int hashCode() {
			int hc = source == null ? 0 : source.hashCode();
			// Weighted sum of the fields; for example a null source, sample 2 and region (0, 0,
			// 100, 50) gives 2 + 0 + 0 + 1700 + 950 = 2652.
			hc += sampleSize + regionLeft * 7 + regionTop * 13 + regionRight * 17 + regionBottom * 19;
			return hc;
		}

	}

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile SmartBitmapLoader sInstance;

	private Context mContext;
	private BitmapCache<RegionBitmapKey> mBitmapCache;
	private HandlerThread[] mHandlerThreads;
	private LoadBitmapHandler[] mLoadBitmapHandlers;
	private Handler mPublishHandler;
	/**
	 * Fixed at two; sizes both the thread and handler arrays and bounds every loop over them.
	 */
	private int mThreadCount = 2;
	private File mCacheDir;
	/**
	 * Built with a limit of 200 and filled only by loadLocalBitmapInternal when a hint is given.
	 */
	private ImageSizeHolder mImageSizeHolder = new ImageSizeHolder(200);

	private TempImageFileCache mTempImageFileCache;

	/**
	 * The context is only used on the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	public final static SmartBitmapLoader getInstance(Context context) {
		if (sInstance == null) {
			synchronized (SmartBitmapLoader.class) {
				if (sInstance == null) {
					sInstance = new SmartBitmapLoader(context.getApplicationContext());
				}
			}
		}
		return sInstance;
	}

	private SmartBitmapLoader(Context context) {
		mContext = context;
		// Posting to the main looper is what moves results off the worker threads.
		mPublishHandler = new PublishHandler(Looper.getMainLooper());
		mHandlerThreads = new HandlerThread[mThreadCount];
		mLoadBitmapHandlers = new LoadBitmapHandler[mThreadCount];
		for (int i = 0; i < mThreadCount; i++) {
			mHandlerThreads[i] = new HandlerThread("SmartBitmapLoader-" + i);
			// The thread must be started before getLooper, which waits until the thread's looper
			// is ready.
			mHandlerThreads[i].start();
			mLoadBitmapHandlers[i] = new LoadBitmapHandler(mHandlerThreads[i].getLooper(), i);
		}
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = am.getMemoryClass();
		// A quarter of the app's memory class in bytes; for example memoryClass 64 gives 1024 *
		// 1024 * 64 / 4 = 16,777,216 bytes.
		mBitmapCache = new BitmapCache<RegionBitmapKey>(1024 * 1024 * memoryClass / 4);

		// updateCacheSetting must run first because it sets mCacheDir, which purgeFileCache reads;
		// the disk cache is emptied every time the loader is built.
		updateCacheSetting();
		purgeFileCache();
	}

	/**
	 * Linear scan with a strict less-than, so ties go to the lowest index: wait counts [3, 1] pick
	 * handler 1, counts [2, 2] pick handler 0.
	 */
	private LoadBitmapHandler chooseHandler() {
		int which = 0;
		int curWaitCount = Integer.MAX_VALUE;
		for (int i = 0; i < mThreadCount; i++) {
			int newCount = mLoadBitmapHandlers[i].getWaitCount();
			if (newCount < curWaitCount) {
				curWaitCount = newCount;
				which = i;
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("choose LoadBitmapHandler - " + which + ", current waiting message: "
					+ curWaitCount);
		}
		return mLoadBitmapHandlers[which];
	}

	private void sendMessage(int what, LoadBitmapTask task) {
		LoadBitmapHandler handler = chooseHandler();
		Message msg = handler.obtainMessage(what);
		msg.obj = task;
		msg.sendToTarget();
		// The count is raised after the message is posted, and chooseHandler reads it on the next
		// request to balance load.
		handler.increaseWaitCount();
	}

	/**
	 * Picks external cache storage with the 50 MiB budget when it is writable, otherwise internal
	 * storage with 30 MiB, and replaces the temp file cache accordingly.
	 */
	private void updateCacheSetting() {
		StorageManager storageManager = StorageManager.getInstance();
		if (storageManager.isExternalStorageWriteable()) {
			mCacheDir = storageManager.getExternalCacheDir(CACHE_DIR_NAME, true);
			mTempImageFileCache = new TempImageFileCache(mCacheDir, DEFAULT_SCALED_IMAGE_CACHE_SIZE_EXTERNAL);
		} else {
			mCacheDir = storageManager.getInternalCacheDir(CACHE_DIR_NAME, true);
			mTempImageFileCache = new TempImageFileCache(mCacheDir, DEFAULT_SCALED_IMAGE_CACHE_SIZE_INTERNAL);
		}
		
	}

	private void purgeFileCache() {
		if (mCacheDir != null) {
			StorageManager.purgeDir(mCacheDir, false);
		}
	}

	/**
	 * Empties the disk cache directory and then trims the in-memory bitmap cache.
	 */
	public void clean() {
		purgeFileCache();
		mBitmapCache.trimToSize(-1);
	}

	/**
	 * onTaskScheduled runs on the caller's thread before the message is posted, so the observer
	 * always sees the task before any result callback.
	 */
	public Cancelable loadVideoThumbnail(long id, int kind, TaskObserver observer) {
		LoadBitmapTask task = new LoadThumbnailTask(id, kind, observer);
		observer.onTaskScheduled(task);
		sendMessage(LoadBitmapHandler.MESSAGE_LOAD_VIDEO_THUMB, task);
		return task;
	}

	public Cancelable loadImageThumbnail(long id, int kind, TaskObserver observer) {
		LoadBitmapTask task = new LoadThumbnailTask(id, kind, observer);
		observer.onTaskScheduled(task);
		sendMessage(LoadBitmapHandler.MESSAGE_LOAD_IMAGE_THUMB, task);
		return task;
	}

	/**
	 * Albums have no thumbnail kind, so 0 is passed and ignored.
	 */
	public Cancelable loadAlbumThumbnail(long id, TaskObserver observer) {
		LoadBitmapTask task = new LoadThumbnailTask(id, 0, observer);
		observer.onTaskScheduled(task);
		sendMessage(LoadBitmapHandler.MESSAGE_LOAD_ALBUM_THUMB, task);
		return task;
	}

	/**
	 * The fast path applies only when the file's size is already known, no region is asked for and
	 * a hint is given. It computes the same sample size and region-less key the worker would
	 * store, e.g. a known 4000x3000 file whose hint yields 4 is looked up as (path, 4).
	 */
	public Cancelable loadLocalBitmap(String location, Rect region, DisplayHint hint, TaskObserver observer) {
		LoadLocalBitmapTask task = new LoadLocalBitmapTask(location, region, hint, observer);
		int[] size = mImageSizeHolder.getImageSize(location);
		if (size != null && region == null && hint != null) {
			int sampleSize = hint.computeSampleSize(size[0], size[1]);
			RegionBitmapKey key = new RegionBitmapKey(location, sampleSize);
			Bitmap bitmap = mBitmapCache.get(key);
			if (bitmap != null && !bitmap.isRecycled()) {
				// On a hit the observer completes synchronously on the caller's thread,
				// onTaskScheduled is never called, and the returned task is never marked finished.
				observer.onTaskComplete(bitmap);
				return task;
			}
		}
		observer.onTaskScheduled(task);
		sendMessage(LoadBitmapHandler.MESSAGE_LOAD_LOCAL_BITMAP, task);
		return task;
	}

	private void publishFinish(LoadBitmapTask task, Object result) {
		// The result is stored in the volatile field before posting, so the main thread reads it
		// when handling the message.
		task.setResult(result);
		Message msg = mPublishHandler.obtainMessage(PublishHandler.MESSAGE_FINISH);
		msg.obj = task;
		msg.sendToTarget();
	}

	// -- SmartBitmapLoader's internal methods
	private Bitmap loadVideoThumbnailInternal(LoadThumbnailTask task) {
		// Returns null early when the task is canceled, the id is Long.MIN_VALUE, or the kind is
		// not one of the three MediaStore video thumbnail kinds.
		Bitmap bitmap = null;
		if (task.isCancelled()) {
			return bitmap;
		}
		long videoId = task.getTargetId();
		if (videoId == Long.MIN_VALUE) {
			return bitmap;
		}
		int kind = task.getKind();
		if (kind != MediaStore.Video.Thumbnails.FULL_SCREEN_KIND
				&& kind != MediaStore.Video.Thumbnails.MICRO_KIND && kind != MediaStore.Video.Thumbnails.MINI_KIND) {
			return bitmap;
		}
		// -- 1. query from database
		String[] projection = { MediaStore.Video.Thumbnails.DATA };
		// Placeholders keep the id and kind as bound arguments, matched to the two selectionArgs
		// in order.
		String selection = MediaStore.Video.Thumbnails.VIDEO_ID + " = ?" + " AND "
				+ MediaStore.Video.Thumbnails.KIND + " = ?";
		String[] selectionArgs = { Long.toString(videoId), Integer.toString(kind) };
		Cursor c = mContext.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection,
				selection, selectionArgs, null);

		// Checked again after the query, which may be slow, so a canceled task stops before any
		// decoding; the cursor is closed on this path too.
		if (task.isCancelled()) {
			if (c != null)
				c.close();
			return null;
		}

		String data = null;
		// Only the first matching row's DATA path is used.
		if (c != null && c.getCount() > 0) {
			int idx = c.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
			if (idx != -1) {
				c.moveToNext();
				data = c.getString(idx);
			}
		}
		if (c != null)
			c.close();

		File thumbFile = null;
		if (data != null) {
			// -- 2.1 found in database
			thumbFile = new File(data);
		} else {
			// -- 2.2 not found in database
			thumbFile = mTempImageFileCache.getSampledThumbnail(videoId, TempImageFileCache.THUMB_TYPE_VIDEO, 1);
		}

		// A database path to a deleted file fails this check and falls through to having
		// MediaStore produce the thumbnail.
		if (thumbFile != null && thumbFile.exists()) {
			// -- 1. try get image from cache
			bitmap = mBitmapCache.get(new RegionBitmapKey(thumbFile.getAbsolutePath(), 1));
			if (bitmap == null || bitmap.isRecycled()) {
				if (logger.isDebugEnabled()) {
					logger.debug("[MISS] video(" + videoId + ") thumb: "
							+ thumbFile.getAbsolutePath());
				}

				// -- 2. decode local bitmap
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					task.decodePrepared(options);
					bitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), options);
					task.decodeFinished();
					mBitmapCache.put(new RegionBitmapKey(thumbFile.getAbsolutePath(), 1), bitmap, true);
				} catch (Throwable t) {
					logger.error("decode thumbnail failed", t);
					task.setError();
					bitmap = null;
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("[HIT] video(" + videoId + ") thumb: "
							+ thumbFile.getAbsolutePath());
				}
			}
		} else {
			// -- 3.2 no thumbnail file, task will get through MediaStore.getThumbnail
			if (logger.isDebugEnabled()) {
				logger.debug("[MISS] video(" + videoId + ") thumb");
			}
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				task.decodePrepared(options);
				bitmap = MediaStore.Video.Thumbnails
						.getThumbnail(mContext.getContentResolver(), videoId, kind, options);
				task.decodeFinished();
				// The generated thumbnail is written to the temp file cache, and the memory entry
				// is keyed by that file's path so the next request finds the file in step 2.2 and
				// the same key.
				thumbFile = mTempImageFileCache.putSampledThumbnail(videoId, TempImageFileCache.THUMB_TYPE_VIDEO, 1, bitmap);
				if (thumbFile != null && thumbFile.exists()) {
					mBitmapCache.put(new RegionBitmapKey(thumbFile.getAbsolutePath(), 1), bitmap, true);
				}
			} catch (Throwable t) {
				task.setError();
				bitmap = null;
			}
		}
		return bitmap;
	}

	/**
	 * Same flow as the video loader, using the MediaStore image thumbnail table and the image
	 * thumbnail type in the temp file cache.
	 */
	private Bitmap loadImageThumbnailInternal(LoadThumbnailTask task) {
		Bitmap bitmap = null;
		if (task.isCancelled()) {
			return bitmap;
		}
		long targetId = task.getTargetId();
		if (targetId == Long.MIN_VALUE) {
			return bitmap;
		}
		int kind = task.getKind();
		if (kind != MediaStore.Images.Thumbnails.FULL_SCREEN_KIND
				&& kind != MediaStore.Images.Thumbnails.MICRO_KIND
				&& kind != MediaStore.Images.Thumbnails.MINI_KIND) {
			return bitmap;
		}
		// -- 1. query from database
		String[] projection = { MediaStore.Images.Thumbnails.DATA };
		String selection = MediaStore.Images.Thumbnails.IMAGE_ID + " = ?" + " AND "
				+ MediaStore.Images.Thumbnails.KIND + " = ?";
		String[] selectionArgs = { Long.toString(targetId), Integer.toString(kind) };
		Cursor c = mContext.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection,
				selection, selectionArgs, null);

		if (task.isCancelled()) {
			if (c != null)
				c.close();
			return null;
		}

		String data = null;
		if (c != null && c.getCount() > 0) {
			int idx = c.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
			if (idx != -1) {
				c.moveToNext();
				data = c.getString(idx);
			}
		}
		if (c != null)
			c.close();

		File thumbFile = null;
		if (data != null) {
			// -- 2.1 found in database
			thumbFile = new File(data);
		} else {
			// -- 2.2 not found in database
			thumbFile = mTempImageFileCache.getSampledThumbnail(targetId, TempImageFileCache.THUMB_TYPE_IMAGE, 1);
		}

		if (thumbFile != null && thumbFile.exists()) {
			bitmap = mBitmapCache.get(new RegionBitmapKey(thumbFile.getAbsolutePath(), 1));
			if (bitmap == null || bitmap.isRecycled()) {
				if (logger.isDebugEnabled()) {
					logger.debug("[MISS] image(" + targetId + ") thumb: "
							+ thumbFile.getAbsolutePath());
				}
				
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					task.decodePrepared(options);
					bitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), options);
					task.decodeFinished();
					mBitmapCache.put(new RegionBitmapKey(thumbFile.getAbsolutePath(), 1), bitmap, true);
				} catch (Throwable t) {
					logger.error("decode thumbnail failed", t);
					task.setError();
					bitmap = null;
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("[HIT] image(" + targetId + ") thumb: "
							+ thumbFile.getAbsolutePath());
				}
			}
		} else {
			// -- 3.2 no thumbnail file, task will get through MediaStore.getThumbnail
			if (logger.isDebugEnabled()) {
				logger.debug("[MISS] image(" + targetId + ") thumb");
			}
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				task.decodePrepared(options);
				bitmap = MediaStore.Images.Thumbnails
						.getThumbnail(mContext.getContentResolver(), targetId, kind, options);
				task.decodeFinished();
				thumbFile = mTempImageFileCache.putSampledThumbnail(targetId, TempImageFileCache.THUMB_TYPE_IMAGE, 1, bitmap);
				if (thumbFile != null && thumbFile.exists()) {
					mBitmapCache.put(new RegionBitmapKey(thumbFile.getAbsolutePath(), 1), bitmap, true);
				}
			} catch (Throwable t) {
				task.setError();
				bitmap = null;
			}
		}
		return bitmap;
	}

	/**
	 * Looks up the album art path by album id; unlike the other thumbnail loaders there is no kind
	 * check and no fallback that generates a thumbnail.
	 */
	private Bitmap loadAlbumThumbnailInternal(LoadThumbnailTask task) {
		Bitmap bitmap = null;
		if (task.isCancelled()) {
			return bitmap;
		}
		long targetId = task.getTargetId();
		if (targetId == Long.MIN_VALUE) {
			return bitmap;
		}
		// -- 1. query from database
		String[] projection = { MediaStore.Audio.Albums.ALBUM_ART };
		String selection = MediaStore.Audio.Albums._ID + " = ?";
		String[] selectionArgs = { targetId + "" };
		Cursor c = mContext.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection,
				selection, selectionArgs, null);
		if (task.isCancelled()) {
			if (c != null)
				c.close();
			return null;
		}
		String data = null;
		if (c != null && c.getCount() > 0) {
			int idx = c.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
			if (idx != -1) {
				c.moveToNext();
				data = c.getString(idx);
			}
		}
		if (c != null)
			c.close();

		if (data != null) {
			File file = new File(data);
			bitmap = mBitmapCache.get(new RegionBitmapKey(file.getAbsolutePath(), 1));
			if (bitmap == null || bitmap.isRecycled()) {
				if (logger.isDebugEnabled()) {
					logger.debug("[MISS] album(" + targetId + ") thumb: " + file.getAbsolutePath());
				}
				// A missing or empty art file yields null without the error flag, so the observer
				// receives onTaskComplete with null.
				if (!file.exists() || file.length() <= 0) {
					logger.debug("file not found");
					bitmap = null;
				} else {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						task.decodePrepared(options);
						bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						task.decodeFinished();
						mBitmapCache.put(new RegionBitmapKey(file.getAbsolutePath(), 1), bitmap, true);
					} catch (Throwable t) {
						logger.error("decode thumbnail failed", t);
						task.setError();
						bitmap = null;
					}
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("[HIT] album(" + targetId + ") thumb: " + file.getAbsolutePath());
				}
			}
		} else {
			logger.debug("file not found");
		}
		return bitmap;
	}

	/**
	 * With a hint the image is downsampled, using a sampled copy from the disk cache when there is
	 * one; without a hint it is decoded at full size, whole or by region.
	 */
	private Bitmap loadLocalBitmapInternal(LoadLocalBitmapTask task) {
		Bitmap bitmap = null;
		if (task.isCancelled()) {
			return bitmap;
		}
		String location = task.getTargetLocation();
		Rect region = task.getRegion();
		DisplayHint hint = task.getDisplayHint();
		File file = new File(location);
		// A missing or empty file returns null without the error flag, so the observer completes
		// with null.
		if (!file.exists() || file.length() <= 0) {
			return bitmap;
		}
		
		try {
			BitmapRegionDecoder bitmapRegionDecoder = null;
			if (hint != null) {
				BitmapFactory.Options option = new BitmapFactory.Options();
				// Bounds-only decoding reads the header to get width and height without allocating
				// pixels.
				option.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(location, option);
				int bitmapWidth = option.outWidth;
				int bitmapHeight = option.outHeight;
				
				// Stored so a later whole-image request can be served from memory by
				// loadLocalBitmap without queuing.
				mImageSizeHolder.putImageSize(location, bitmapWidth, bitmapHeight);
				
				// The sample size is computed from the region's dimensions when one is given,
				// otherwise from the full image.
				int sampleSize = hint.computeSampleSize(region == null ? bitmapWidth
						: region.width(), region == null ? bitmapHeight : region.height());
				
				if (logger.isDebugEnabled()) {
					logger.debug("source image size: [w=" + bitmapWidth + ", h=" + bitmapHeight + "]"
							+ ", resolved sample size: " + sampleSize + ", " + hint);
				}
				
				RegionBitmapKey key = new RegionBitmapKey(file.getAbsolutePath(), sampleSize);
				if (region != null) {
					key.setRegion(region.left, region.top, region.right, region.bottom);
				}
				
				bitmap = mBitmapCache.get(key);
				if (bitmap == null || bitmap.isRecycled()) {
					logger.debug("[MISS] loadLocalBitmapInternal");
					
					Rect regionTemp;
					if (region == null) {
						// With no region the whole image is decoded as one full-size rectangle.
						regionTemp = new Rect(0, 0, bitmapWidth, bitmapHeight);
					} else {
						// A copy, since it may be divided below and the caller's rect is kept.
						regionTemp = new Rect(region);
					}
					
					// A sampled file is the original already reduced by sampleSize, so the region
					// is scaled into its coordinates: sampleSize 4 turns (100, 200, 900, 1000)
					// into (25, 50, 225, 250), with float division then truncation.
					File sampledFile = mTempImageFileCache.getSampledImageFile(file, sampleSize);
					BitmapFactory.Options finalOption = new BitmapFactory.Options();
					if (sampledFile != null) {
						bitmapRegionDecoder = BitmapRegionDecoder.newInstance(
								sampledFile.getAbsolutePath(), false);
						if (sampleSize > 0) {
							regionTemp.left = (int)((float)regionTemp.left / sampleSize);
							regionTemp.right = (int)((float)regionTemp.right / sampleSize);
							regionTemp.top = (int)((float)regionTemp.top / sampleSize);
							regionTemp.bottom = (int)((float)regionTemp.bottom / sampleSize);
						}
					} else {
						// Without a sampled copy the original is decoded and the decoder itself
						// subsamples through inSampleSize.
						bitmapRegionDecoder = BitmapRegionDecoder.newInstance(location, false);
						if (sampleSize > 0) {
							finalOption.inSampleSize = sampleSize;
						}
					}
					
					// Registered so cancel() can interrupt the region decode below.
					task.decodePrepared(finalOption);
					bitmap = bitmapRegionDecoder.decodeRegion(regionTemp, finalOption);
					task.decodeFinished();
					
					bitmapRegionDecoder.recycle();
					bitmapRegionDecoder = null;
					
					// A canceled decode is neither written to disk nor cached in memory.
					if (task.isCancelled()) {
						return null;
					}
					
					// Only whole-image results decoded from the original with real downsampling
					// are saved as sampled files, which later runs find through
					// getSampledImageFile.
					if (sampledFile == null && sampleSize > 1 && region == null) {
						// cache scaled image
						mTempImageFileCache.putSampledImageFile(file, sampleSize, bitmap);
					}
					
					if (bitmap != null) {
						mBitmapCache.put(key, bitmap, true);
					}
					
				} else {
					logger.debug("[HIT] loadLocalBitmapInternal");
				}
			} else {
				// Without a hint the key uses sample size 1, so it matches thumbnail loaders that
				// cache the same path.
				RegionBitmapKey key = new RegionBitmapKey(file.getAbsolutePath(), 1);
				if (region != null) {
					key.setRegion(region.left, region.top, region.right, region.bottom);
				}

				bitmap = mBitmapCache.get(key);
				if (bitmap == null || bitmap.isRecycled()) {
					if (logger.isDebugEnabled()) {
						logger.debug("[MISS] loadLocalBitmapInternal");
					}

					BitmapFactory.Options options = new BitmapFactory.Options();
					// The whole image goes through BitmapFactory; a region needs a
					// BitmapRegionDecoder on the original file.
					if (region == null) {
						task.decodePrepared(options);
						bitmap = BitmapFactory.decodeFile(location, options);
						task.decodeFinished();
					} else {
						bitmapRegionDecoder = BitmapRegionDecoder.newInstance(location, false);
						task.decodePrepared(options);
						bitmap = bitmapRegionDecoder.decodeRegion(region, options);
						task.decodeFinished();
					}
					if (bitmapRegionDecoder != null)
						bitmapRegionDecoder.recycle();

					if (task.isCancelled()) {
						return null;
					}

					if (bitmap != null) {
						mBitmapCache.put(key, bitmap, true);
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("[HIT] loadLocalBitmapInternal");
					}
				}
			}
		} catch (Throwable t) {
			logger.error("decode local bitmap failed", t);
			task.setError();
			return null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("final bitmap size: w=" + (bitmap == null ? 0 : bitmap.getWidth()) + ", h="
					+ (bitmap == null ? 0 : bitmap.getHeight()));
		}
		return bitmap;
	}

}
