package com.telretra.cache;

import android.app.ActivityManager;
import android.content.Context;

import com.telretra.cache.repository.CacheRepository;
import com.telretra.cache.repository.LocalBitmapRepository;
import com.telretra.cache.repository.ThumbnailRepository;
import com.telretra.log.Logger;
import com.telretra.log.LoggerManager;
import com.telretra.task.TaskObserver;
import com.telretra.util.SizeUnit;
import com.telretra.util.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A CacheManager is an object that can provide in-memory cache functionality to various aspects of the
 * applications.
 * 
 * <p>
 * Each {@link CacheKey} names the {@link CacheRepository} that supports it; loading and caching are
 * delegated to that repository.
 * </p>
 */
public class CacheManager {

    /** a cache options to control the cache behavior */
    public static class CacheOptions {

        // policy to persist manager cache
        private PersistPolicy mPersistPolicy;

        // whether using object cache whiling loading a new one.
        // <code>true</code> to overwrite cached object.
        // <code>false</code> to keep cached object.
        private boolean mOverwrite;

        // pre-defined instances
        // never persist object and overwrite cached objects
        public static final CacheOptions DEFAULT = new CacheOptions(
                PersistPolicy.NEVER, true);

        /**
         * Stored on the options but not read by anything in CacheManager itself.
         */
        public static enum PersistPolicy {

            /**
             * data won't persist.
             */
            NEVER,
            /**
             * persist data during one session
             */
            SESSION,
            /**
             * Undocumented policy; the shown code gives it no behaviour of its own.
             */
            AUTO,
            /**
             * always persist data
             */
            ALWAYS
        }

        /**
         * DEFAULT is a shared mutable instance, so its setters change behaviour for every caller
         * that uses it.
         */
        public CacheOptions(PersistPolicy policy, boolean overwrite) {
            mPersistPolicy = policy;
            mOverwrite = overwrite;
        }

        public void setOverwrite(boolean overwrite) {
            this.mOverwrite = overwrite;
        }

        public boolean isOverwrite() {
            return mOverwrite;
        }

        public PersistPolicy getPersistPolicy() {
            return mPersistPolicy;
        }

        public void setPersistPolicy(PersistPolicy policy) {
            this.mPersistPolicy = policy;
        }
    }

    /**
     * Key of cached item, in the form that used for loading/caching/persisting,etc.
     */
    public interface CacheKey extends Serializable {
        /**
         * Repositories are looked up by exact class, so a subclass of the registered repository
         * will not match.
         */
        Class<? extends CacheRepository> getSupportedRepository();
    }

    /**
     * CacheKey of Bitmap.
     */
    public interface BitmapKey extends CacheKey {

    }

    private final Logger logger = LoggerManager.getLogger(CacheManager.class);

    /**
     * Volatile so that the double-checked locking in initiate publishes a fully built instance.
     */
    private static volatile CacheManager sInstance;

    private Context mContext;

    // repositories of cached objects
    private Map<Class<? extends CacheRepository>, CacheRepository> mRepositories;

    // global max size of cache, corresponding to app's memory class
    private long mMaxSize;

    /**
     * Initiate singleton manager instance.
     * 
     * @param ctx
     */
    public static CacheManager initiate(Context ctx) {
        // Only the first Context passed is kept; later calls return the existing instance and
        // ignore their argument.
        if (sInstance == null) {
            synchronized (CacheManager.class) {
                if (sInstance == null) {
                    sInstance = new CacheManager(ctx);
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns null until initiate has been called.
     */
    public static CacheManager getInstance() {
        return sInstance;
    }

    private CacheManager(Context ctx) {
        logger.info("creating CacheManager ...");
        this.mContext = ctx;
        this.mRepositories = new HashMap<Class<? extends CacheRepository>, CacheRepository>(10);

        // detects available memory
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Per-app heap limit in megabytes reported by the system.
        int memoryMB = am.getMemoryClass();
        // the default max memory of cache is the memory class divided by 2
        mMaxSize = (long) (memoryMB * 1024 * 1024 / 2);

        logger.info("register repos ...");

        // Initiate default repositories with hard encoding:)
        registerRepository(new ThumbnailRepository());
        // Registering replaces any earlier repository of the same class.
        registerRepository(new LocalBitmapRepository());
    }

    /**
     * Change max cache size. The max size shall always less than the max amount of system memory of current
     * app.
     * 
     * @param max
     */
    public void setMaxSize(long max) {
        // The bound is the runtime's max heap rather than the memory class used in the
        // constructor.
        long maxMemory = Runtime.getRuntime().maxMemory();
        if (max >= maxMemory) {
            logger.warn("try to set cache manager max size " + max + " failed, "
                    + "current max system memory is " + maxMemory);
        } else {
            this.mMaxSize = max;
            // Currently a no-op, so existing repositories keep their own sizes.
            onMaxSizeChanged(max);
        }
    }

    private void onMaxSizeChanged(long max) {
    }

    /**
     * Set memory size of given repository.
     * 
     * @param repoClass
     * @param sizeInBytes
     */
    public void setRepositoryCacheSize(Class<?> repoClass, long sizeInBytes) {
        // Read without the lock that guards registerRepository.
        CacheRepository repo = mRepositories.get(repoClass);
        // Requests larger than the global max are silently ignored.
        if (repo != null && sizeInBytes <= mMaxSize) {
            repo.setMaxMemSize(sizeInBytes);
        }
    }

    /**
     * Register a new cache repository, if there has been a repository with the same type, new one would
     * replace the existed.
     * 
     * @param repo
     */
    public void registerRepository(CacheRepository repo) {
        if (repo != null) {
            synchronized (this) {
                logger.debug("register repo: " + repo.getClass().getSimpleName());
                // Set back reference
                repo.setCacheManager(this);
                // Register repository in the map
                mRepositories.put(repo.getClass(), repo);
                repo.onRegistered();
            }
        }
    }

    public void unregisterRepository(Class<? extends CacheRepository> type) {
        CacheRepository repo = null;
        synchronized (this) {
            if (type != null && mRepositories.containsKey(type)) {
                // Removed under the lock, but destroyed outside it so repository cleanup does not
                // block other registrations.
                repo = mRepositories.remove(type);
            }
        }
        if (repo != null) {
            repo.destroy();
            // Cleared after destroy so the repository can still reach the manager while releasing
            // entries.
            repo.setCacheManager(null);
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Dump the detail information of CacheManager.
     * @return a text listing the registered repositories and their sizes
     */
    public synchronized String dump() {
        // Synchronized like registration and removal, so the map does not change while iterated.
        StringBuffer sb = new StringBuffer();
        sb.append("CacheManager Informations:\n\n");
        sb.append("repositories:\n");
        for (CacheRepository repo : mRepositories.values()) {
            sb.append("\t" + repo.getClass().getSimpleName() + " (size="
                    + StringUtil.getSize(repo.reportMemSize(), SizeUnit.MEGABYTE, 2) + "M" + ", maxSize="
                    + StringUtil.getSize(repo.getMaxMemSize(), SizeUnit.MEGABYTE, 2) + "M)");
        }
        return sb.toString();
    }

    /**
     * Load given resource either from cache or from origin. This method return quickly after found the right
     * repository that supports the given resource.
     * 
     * @param key
     * @param observer
     * @param onlyMemory
     * @param keepInMem
     */
    public void get(CacheKey key, TaskObserver observer,
            boolean onlyMemory, boolean keepInMem) {
        if (key == null) {
            // A null observer causes a NullPointerException on any error path.
            observer.onTaskError("key is null", null);
        } else {
            // find suitable repository
            CacheRepository repo = mRepositories.get(key.getSupportedRepository());
            if (repo == null) {
                observer.onTaskError("no repository supports key " + key.getClass(), null);
            } else if (!repo.isValidKey(key)) {
                observer.onTaskError("repository " + repo.getClass() + " report invalid key: " + key.getClass(), null);
            } else {
                // Result and errors are delivered only through the observer; this call may return
                // before loading finishes.
                repo.load(key, observer, onlyMemory, keepInMem);
            }
        }
    }

    /**
     * Find an appropriate cache repository to cache the object.
     * 
     * @param key
     *            key used for later loading
     * @param target
     * @param options
     *            options to control cache behaviour
     * @return <code>true</code> if the object has been put into cache.
     */
    public boolean put(CacheKey key, Object target, CacheOptions options) {
        boolean cached = false;
        // Null key or target returns false without touching any repository.
        if (key != null && target != null) {
            CacheRepository repo = mRepositories.get(key.getSupportedRepository());
            if (repo != null) {
                // Both the object and the key must be accepted by the repository before anything
                // is cached.
                if (repo.isValid(target) && repo.isValidKey(key)) {
                    // OK to cache with valid key and target
                    cached = repo.cache(key, target, options);
                }
            }
        }
        return cached;
    }

    /** 
     * A Bitmap CacheKey that carries the width and height to match, and whether to
     * crop the center when matching.
     */
    public static abstract class AutoMatchBitmapKey implements BitmapKey {

        protected int matchWidth;
        protected int matchHeight;
        protected boolean cropCenter;

        /**
         * True unless the four-argument constructor sets it otherwise.
         */
        protected boolean optimize = true;

        public AutoMatchBitmapKey() {

        }

        /**
         * Match size and crop setting go with the key, so equal images at different sizes need
         * distinct keys.
         */
        public AutoMatchBitmapKey(int targetWidth, int targetHeight, boolean cropDisplay) {
            this.matchWidth = targetWidth;
            this.matchHeight = targetHeight;
            this.cropCenter = cropDisplay;
        }

        public AutoMatchBitmapKey(int targetWidth, int targetHeight, boolean crop, boolean optimize) {
            this(targetWidth, targetHeight, crop);
            this.optimize = optimize;
        }

        public int getMatchWidth() {
            return matchWidth;
        }

        public void setMatchWidth(int matchWidth) {
            this.matchWidth = matchWidth;
        }

        public int getMatchHeight() {
            return matchHeight;
        }

        public void setMatchHeight(int matchHeight) {
            this.matchHeight = matchHeight;
        }

        public boolean isCropCenter() {
            return cropCenter;
        }

        public void setCropCenter(boolean cropCenter) {
            this.cropCenter = cropCenter;
        }

        public boolean isOptimize() {
            return optimize;
        }

        public void setOptimize(boolean optimize) {
            this.optimize = optimize;
        }

    }
}
