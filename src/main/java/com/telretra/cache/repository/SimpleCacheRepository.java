/*
 * Backs a repository with a Cache supplied at construction, sending size limits, size reports and
 * destroy straight to it. Subclasses still implement the remaining contract methods, from
 * registration to load and release, and reach the cache through the protected get, put, remove and
 * clear helpers.
 */
package com.telretra.cache.repository;

import com.telretra.cache.Cache;
import com.telretra.cache.CacheManager;

public abstract class SimpleCacheRepository<K extends CacheManager.CacheKey,V> extends AbstractCacheRepository {
	protected Cache<K,V> mCache;
	
	public SimpleCacheRepository(Cache<K,V> cache){
		this.mCache = cache;
	}

	@Override
	public void setMaxMemSize(long sizeInBytes) {
		mCache.setMaxSize(sizeInBytes);
	}
	
	@Override
	public long getMaxMemSize() {
		return mCache.getMaxSize();
	}

	@Override
	public long reportMemSize() {
		return mCache.getSize();
	}
	
	@Override
	public void destroy() {
		mCache.destroy();
	}
	
	protected V getFromLruCache(K key) {
		return mCache.get(key);
	}
	
	protected boolean putIntoLruCache(K key, V target, boolean overwrite) {
		return mCache.put(key,target,overwrite);
	}
	
	protected void removeInLruCache(K key) {
		mCache.remove(key);
	}
	
	protected void clearLruCache(){
		mCache.trimToSize(-1L);
	}

}
