/*
 * Stores the manager handed to a repository and returns it on request, so subclasses share one
 * holder for it.
 */
package com.telretra.cache.repository;

import com.telretra.cache.CacheManager;

public abstract class AbstractCacheRepository implements CacheRepository {
	private CacheManager mCacheManager;
	
	@Override
	public void setCacheManager(CacheManager manager) {
		this.mCacheManager = manager;
	}
	
	@Override
	public CacheManager getCacheManager() {
		return mCacheManager;
	}
}
