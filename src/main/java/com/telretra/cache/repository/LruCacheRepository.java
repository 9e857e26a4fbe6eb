/*
 * Declares an empty abstract type parameterised by a cache key type and a value type.
 */
package com.telretra.cache.repository;

import com.telretra.cache.CacheManager;

public abstract class LruCacheRepository<Key extends CacheManager.CacheKey, Type> {
}
