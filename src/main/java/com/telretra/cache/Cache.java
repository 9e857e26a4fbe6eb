package com.telretra.cache;

/**
 * Generic cache abstraction shared by the cache repositories.
 *
 * @param <K>
 *            The type of key elements in the cache. Must not be null.
 * @param <V>
 *            The type of value elements in the cache. Must not be null.
 */
public interface Cache<K, V> {

    /**
     * 
     * @return maximum size of this cache.
     */
    long getMaxSize();

    /**
     * Set max size of this cache.
     * 
     * @param maxSize
     */
    void setMaxSize(long maxSize);

    /**
     * extract object with given key in cache.
     * 
     * @param key
     * @return the cached value, or null if absent
     */
    V get(K key);

    /**
     * put given value object in cache with given key.
     * 
     * @param key
     * @param value
     * @param overwrite
     *            overwrite the value if key exists, <code>true</code> to do
     *            overwrite when key exists; <code>false</code> to return false
     *            when key exists.
     * @return <code>true</code> if the value has been put into cache
     */
    boolean put(K key, V value, boolean overwrite);

    /**
     * remove cached object with given key, this method may not remove the
     * related object physically.
     * 
     * @param key
     */
    void remove(K key);

    /**
     * Return current size of cache.
     * 
     * @return current size
     */
    long getSize();

    /**
     * Clear cache and reset used objects. for LruCache, it calls
     * entryRemoved for each removed entry.
     */
    void destroy();

    /**
     * remove objects from cache util the cache size is less than {@code maxSize}.
     * @param maxSize
     */
    void trimToSize(long maxSize);
}
