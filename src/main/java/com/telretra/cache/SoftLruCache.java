package com.telretra.cache;

import com.telretra.Disposable;
import com.telretra.log.Logger;
import com.telretra.log.LoggerManager;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * An LRU cache whose values are held through soft references, so the collector may reclaim them; a
 * shared observer thread then removes the emptied entries and subtracts their sizes.
 */
public class SoftLruCache<K, V> implements Cache<K, V> {
	private Logger logger = LoggerManager.getLogger(this.getClass());

	private long mSize, mMaxSize;
	private int mPutCount;
	private int mEvictionCount;
	private int mHitCount;
	private int mMissCount;

	// Constructs a new cache with the given maximum size.
	public SoftLruCache(long maxSize) {
		if (maxSize <= 0) {
			throw new IllegalArgumentException("maxSize <= 0");
		}
		this.mMaxSize = maxSize;
		// Access order (third argument true) keeps the least recently used entry first in
		// iteration, which trimToSize relies on when it evicts from the head.
		this.mMap = new LinkedHashMap<K, DisposableSoftReference<K, V>>(0, 0.75f, true);
		// Registering before any put matters, because each DisposableSoftReference constructor
		// asks the observer for its queue, and the queue exists only while an observer is running.
		CacheObserver.register(this);
	}

	public void setMaxSize(long maxSize) {
		if (mMaxSize == maxSize) {
			return;
		}
		if (maxSize <= 0) {
			throw new IllegalArgumentException("maxSize <= 0");
		}
		synchronized (this) {
			this.mMaxSize = maxSize;
		}
		// if the cache is so big, it will drop somethings
		trimToSize(maxSize);
	}

	// Returns the maximum size of this cache.
	public synchronized long getMaxSize() {
		return mMaxSize;
	}

	// Returns the current size of this cache.
	public synchronized long getSize() {
		return mSize;
	}

	public V get(K key) {
		if (key == null) {
			return null;
		}
		V result = null;
		synchronized (this) {
			DisposableSoftReference<K, V> ref = mMap.get(key);
			if (ref != null) {
				result = ref.get();
				if (result != null) {
					mHitCount++;
					return result;
				} else {
					// The value was collected but its entry is still mapped, so it is disposed
					// here and counted as a miss instead of waiting for the observer thread.
					ref.dispose();
				}
			}
			mMissCount++;
		}
		return result;
	}

	/**
	 * Caches {@code value} for {@code key}. The value is moved to the head of
	 * the queue if there is value associated with {@code key}.
	 * 
	 * @param overwrite whether overwrite the value when the key already exists in cache
	 */
	public boolean put(K key, V value, boolean overwrite) {
		if (key == null || value == null) {
			return false;
		}
		synchronized (this) {
			V oldValue = null;
			DisposableSoftReference<K, V> ref = mMap.get(key);
			if (ref != null) {
				oldValue = ref.get();
			}
			// A mapped reference whose value was collected counts as absent, so it is replaced
			// even when overwrite is false.
			if (oldValue != null && !overwrite) {
				return false;
			}
			if (ref != null) {
				// The old reference has to be disposed first so that its size leaves mSize before
				// the new size is added, or the total would count this key twice.
				ref.dispose();
			}
			ref = new DisposableSoftReference<K, V>(value, key, safeSizeOf(value));
			mMap.put(key, ref);
			mSize += ref.size;
			if (logger.isTraceEnabled()) {
				logger.trace("cache created(" + mSize + "/" + mMaxSize + "): " + key);
			}
			mPutCount++;
		}
		// Trimming runs outside the lock, which is safe because trimToSize takes the lock on every
		// pass through its loop.
		trimToSize(mMaxSize);
		return true;
	}

	public void remove(K key) {
		if (key == null) {
			return;
		}
		synchronized (this) {
			DisposableSoftReference<K, V> ref = mMap.get(key);
			if (ref != null) {
				ref.dispose();
			}
		}
	}

	/**
	 * Drops the cache's values from the LRU end until the size of this
	 * {@code SoftLruCache} is not over {@code maxSize}.
	 */
	public void trimToSize(long maxSize) {
		while (true) {
			DisposableSoftReference<K, V> toEvict = null;
			synchronized (this) {
				// Both conditions mean sizeOf gave a different value for an entry than when it was
				// added, since dispose subtracts the size that was stored at put time.
				if (mSize < 0 || (mMap.isEmpty() && mSize != 0)) {
					throw new IllegalStateException(getClass().getName()
							+ ".sizeOf() is reporting inconsistent results!");
				}

				if (mSize <= maxSize || mMap.isEmpty()) {
					break;
				}

				// With access order the first value is the least recently used entry; dispose
				// removes it from the map, so each pass evicts a different entry.
				toEvict = mMap.values().iterator().next();
				toEvict.dispose();
				mEvictionCount++;
			}
		}
	}

	private long safeSizeOf(V value) {
		long result = sizeOf(value);
		if (result < 0L) {
			throw new IllegalStateException("Negative size: " + result);
		}
		return result;
	}

	/**
	 * Returns the size of the entry for {@code value} in user-defined unit. The default
	 * implementation returns 1 so that size is the number of entries and max
	 * size is the maximum number of entries.
	 * 
	 * <p>
	 * An entry's size must not change while it is in the cache.
	 */
	protected long sizeOf(V value) {
		return 1;
	}

	@Override
	public void destroy() {
		// Sizes are never negative, so a limit of -1 can be met only by an empty map, and every
		// entry is disposed.
		this.trimToSize(-1);// make all the elements are removed from the cache
		CacheObserver.unregister(this);
	}

	/**
	 * A watchdog that DisposableSoftReference cache observer, if there are any
	 * softrefs were garbage collected, it will clears the corresponding cache.
	 * 
	 */
	private static class CacheObserver extends Thread {
		private static Set<SoftLruCache<?, ?>> sCaches = new HashSet<SoftLruCache<?, ?>>();
		private static CacheObserver sInstance;
		private ReferenceQueue<Object> mQueue = new ReferenceQueue<Object>();
		private Logger logger = LoggerManager.getLogger(this.getClass());

		public static ReferenceQueue<Object> getQueue() {
			return sInstance.mQueue;
		}

		public static synchronized void register(SoftLruCache<?, ?> cache) {
			// The observer thread starts only with the first registered cache and is interrupted
			// when the last one unregisters.
			if (sCaches.add(cache) && sCaches.size() == 1 && sInstance == null) {
				sInstance = new CacheObserver();
				sInstance.start();
			}
		}

		public static synchronized void unregister(SoftLruCache<?, ?> cache) {
			if (sCaches.remove(cache) && sCaches.size() == 0 && sInstance != null) {
				sInstance.shutdown();
				sInstance = null;
			}
		}

		public CacheObserver() {
			this.setPriority(Thread.MAX_PRIORITY);
			this.setDaemon(true);
		}

		@Override
		public void run() {
			logger.trace("CacheObserver: started");
			try {
				while (true) {
					Reference<?> ref = mQueue.remove();
					// Only a Disposable is disposed; dispose ignores a reference that is no longer
					// the current mapping for its key.
					if (ref instanceof Disposable) {
						logger.trace("CacheObserver: dispose");
						((Disposable) ref).dispose();
					}
				}
			} catch (InterruptedException e) {
			}
			logger.trace("CacheObserver: stopped");
		}

		public void shutdown() {
			this.interrupt();
		}

	}

	private final LinkedHashMap<K, DisposableSoftReference<K, V>> mMap;

	class DisposableSoftReference<Key, T> extends SoftReference<T> implements Disposable {
		private Key key;
		private long size;

		public DisposableSoftReference(T r, Key key, long size) {
			super(r, CacheObserver.getQueue());
			this.key = key;
			this.size = size;
		}

		@Override
		public void dispose() {
			synchronized (SoftLruCache.this) {
				// The identity check makes a second dispose call, or a call on a reference that
				// has since been replaced for the same key, do nothing.
				if (this == mMap.get(key)) {
					mMap.remove(key);
					mSize -= size;
					clear();// make the softref points to null immediately
					if (logger.isTraceEnabled()) {
						logger.trace("cache disposed(" + mSize + "/" + mMaxSize + "): " + key);
					}
					// Clearing the key makes any later dispose call miss the identity check.
					key = null;
				}
			}
		}
	}
}
