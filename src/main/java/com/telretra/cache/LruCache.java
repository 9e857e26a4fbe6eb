package com.telretra.cache;

import com.telretra.log.Logger;
import com.telretra.log.LoggerManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Least recently used cache based on LinkedHashMap.
 * 
 * <p>
 * this cache support subclass re-weight the cachecityed object size via overriding the sizeOf method. The sizeOf
 * method is invoked when calculating the total size of cache for comparing to the max size limited.
 * </p>
 * <p>
 * cache supports put the same key when to updates the value of given key, notices that the <code>equals()</code>
 * method of object of data type, such as class used for key must be implemented to compare the inner data
 * rather than object.
 * </p>
 */
public class LruCache<K, V> implements Cache<K, V> {
    private final Logger mLogger = LoggerManager.getLogger(getClass());

    // a limited, ordered map to take value
    private final LinkedHashMap<K, V> mMap;

    /** Size of this cache in units. Not necessarily the number of elements. */
    private long mSize;

    private long mMaxSize;

    private int mPutCount;

    private int mEvictionCount;

    private int mHitCount;

    private int mMissCount;

    /**
     * @param maxSize
     *            for caches that do not override {@link #sizeOf}, this is the maximum number of entries in the
     *            cache. For all other caches, this is the maximum sum of the sizes of the entries in this cache.
     */
    public LruCache(long maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.mMaxSize = maxSize;
        // Access order makes the iteration start at the least recently used entry, which
        // trimToSize evicts first.
        this.mMap = new LinkedHashMap<K, V>(0, 0.75f, true);
    }

    @Override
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
        // Trimmed outside the lock, so a concurrent put can briefly exceed the new limit.
        trimToSize(maxSize);
    }

    @Override
    synchronized public long getMaxSize() {
        return mMaxSize;
    }

    @Override
    synchronized public long getSize() {
        return mSize;
    }

    @Override
    public V get(K key) {
        if (key == null) {
            return null;
        }
        V mapValue;
        synchronized (this) {
            mapValue = mMap.get(key);
            if (mapValue != null) {
                mHitCount++;
            } else {
                mMissCount++;
                return null;
            }
        }
        return mapValue;
    }

    @Override
    public boolean put(K key, V value, boolean overwrite) {
        if (key == null || value == null) {
            return false;
        }

        V previous;
        synchronized (this) {
            // the key is already mapped, return
            if (mMap.containsKey(key) && !overwrite) {
                return false;
            }
            mPutCount++;

            long s = safeSizeOf(key, value);
            if (mLogger.isTraceEnabled()) {
                mLogger.trace("cache size changed(put): " + mSize + "+" + s + "=" + (mSize + s) + ", max="
                        + mMaxSize);
            }
            // The new size is added before the old one is subtracted, so a replacement nets out to
            // the size difference.
            mSize += s;
            previous = mMap.put(key, value);
            if (previous != null) {
                s = safeSizeOf(key, previous);
                if (mLogger.isTraceEnabled()) {
                    mLogger.trace("cache size changed(replace): " + mSize + "-" + s + "=" + (mSize - s)
                            + ", max=" + mMaxSize);
                }
                mSize -= s;
            }
        }

        if (previous != null) {
            // Called outside the lock so callbacks may block or touch the cache without deadlock.
            entryRemoved(true, key, previous, value);
        }

        // Can evict the value just put if it alone exceeds the max size.
        trimToSize(mMaxSize);
        return true;
    }

    @Override
    public void remove(K key) {
        if (key == null) {
            return;
        }

        V previous;
        synchronized (this) {
            previous = mMap.remove(key);
            if (previous != null) {
                long s = safeSizeOf(key, previous);
                if (mLogger.isTraceEnabled()) {
                    mLogger.trace("cache size changed(remove): " + mSize + "-" + s + "=" + (mSize - s)
                            + ", max=" + mMaxSize);
                }
                mSize -= s;
            }
        }

        if (previous != null) {
            // Reported with evicted false, unlike replacements and trims.
            entryRemoved(false, key, previous, null);
        }
    }

    /**
     * Called for entries that have been evicted or removed. This method is invoked when a value is evicted to
     * make space, removed by a call to {@link #remove}, or replaced by a call to {@link #put}. The default
     * implementation does nothing.
     * 
     * <p>
     * The method is called without synchronization: other threads may access the cache while this method is
     * executing.
     * 
     * @param evicted
     *            true when the entry has been evicted or replaced (put with the same key); false when it
     *            has been removed manually.
     * @param key
     * @param oldValue
     * @param newValue
     */
    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
    }

    /**
     * Returns {@link #sizeOf} for the entry, failing if it reports a negative size.
     */
    private long safeSizeOf(K key, V value) {
        long result = sizeOf(key, value);
        if (result < 0) {
            // A negative size would break the running total and the trim loop.
            throw new IllegalStateException("Negative size: " + key + "=" + value);
        }
        return result;
    }

    /**
     * Returns the size of the entry for {@code key} and {@code value} in user-defined units. The default
     * implementation returns {@code 1} so that size is the number of entries and max size is the maximum
     * number of entries. <p/>
     * <p>
     * An entry's size must not change while it is in the cache.
     */
    protected long sizeOf(K key, V value) {
        // Overrides must return the same value for an entry throughout its stay, or mSize drifts
        // from the real total.
        return 1;
    }

    /**
     * Clear the cache, calling {@link #entryRemoved} on each removed entry.
     */
    @Override
    public void destroy() {
        // Zero-sized entries would satisfy any bound of 0, so -1 forces every entry out.
        trimToSize(-1); // -1 will evict 0-sized elements
    }

    /**
     * Removes the eldest entries until the total of remaining entries is at or below the requested size.
     * 
     * @param maxSize
     *            the maximum size of the cache before returning. May be -1 to evict even 0-sized elements.
     */
    @Override
    public void trimToSize(long maxSize) {
        while (true) {
            K key;
            V value;
            synchronized (this) {
                // A negative total, or a non-zero total with no entries, means sizeOf changed for
                // an entry while it was cached.
                if (mSize < 0 || (mMap.isEmpty() && mSize != 0)) {
                    throw new IllegalStateException(getClass().getName()
                            + ".sizeOf() is reporting inconsistent results!");
                }

                // The empty check stops the loop when a 0 or -1 bound can no longer be reached.
                if (mSize <= maxSize || mMap.isEmpty()) {
                    break;
                }

                Map.Entry<K, V> toEvict = mMap.entrySet().iterator().next();
                key = toEvict.getKey();
                value = toEvict.getValue();
                mMap.remove(key);

                long s = safeSizeOf(key, value);
                if (mLogger.isTraceEnabled()) {
                    mLogger.trace("cache size changed(trim): " + mSize + "-" + s + "=" + (mSize - s)
                            + ", max=" + mMaxSize);
                }
                mSize -= s;
                mEvictionCount++;
            }

            // One entry is evicted per lock cycle, and its callback runs unlocked before the next.
            entryRemoved(true, key, value, null);
        }
    }

}
