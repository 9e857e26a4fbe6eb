package com.telretra.cache.repository;

import com.telretra.cache.CacheManager;
import com.telretra.task.TaskObserver;

/**
 * 库，一类资源的缓存
 * @see Cache
 *
 */
public interface CacheRepository {
	/**
	 * Must be called before onRegistered, since repositories read the context from the manager
	 * there.
	 */
	void setCacheManager(CacheManager manager);
	
	CacheManager getCacheManager();
	
	/**
	 * 收到注册
	 */
	void onRegistered();
	
	/**
	 * 判断是否是此库可缓存的键
	 */
	boolean isValidKey(CacheManager.CacheKey key);
	
	/**
	 * 判断是否是此可缓存的对象
	 */
	boolean isValid(Object object);
	
	/**
	 * 缓存一份对象到本地
	 */
	boolean cache(CacheManager.CacheKey key, Object target, CacheManager.CacheOptions options);
	
	/**
	 * 加载缓存
	 * @param onlyLocal 仅读取本地
	 * @param keepInMemory 需要保持在内存中
	 */
	void load(CacheManager.CacheKey key, TaskObserver observer, boolean onlyLocal, boolean keepInMemory);
	
	/**
	 * 设置本地的内存最大占用值
	 */
	void setMaxMemSize(long sizeInBytes);
	
	/**
	 * 取本地的内存最大占用值
	 */
	long getMaxMemSize();
	
	/**
	 * 取本地的当前内存占用
	 */
	long reportMemSize();
	
	/**
	 * 释放某个缓存
	 */
	void release(CacheManager.CacheKey key);
	
	/**
	 * 缩减内存占用到一个较小的值，尽量将所有可释放内存的缓存进行释放
	 * @see #setMaxMemSize(long)
	 */
	void clean(CacheManager.CacheKey key);
	
	/**
	 * 释放该仓库占用的所有资源<p>
	 * 注意：
	 * 此操作不会通知外部删掉每一个使用的对象，即，无论是否有外部引用，都强制关闭此仓库
	 */
	void destroy();

}
