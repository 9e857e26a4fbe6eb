package com.telretra.cache;

import com.telretra.store.StorageManager;

import java.io.File;

public class FileCache<K> extends  LruCache<K,CachedFile> {
    
    public FileCache(long maxSize) {
        super(maxSize);
    }

    @Override
    protected long sizeOf(K key, CachedFile value) {
        // A null value would throw here; LruCache.put rejects nulls before sizing.
        return value.getSize();
    }

    @Override
    protected void entryRemoved(boolean evicted, K key, CachedFile oldValue, CachedFile newValue) {
        // Runs on replace, removal and eviction alike, so replacing an entry deletes the old file,
        // unless the new entry keeps that same file.
        File oldFile = oldValue == null ? null : oldValue.getFile();
        if (newValue != null && oldFile != null && oldFile.equals(newValue.getFile())) {
            return;
        }
        // delete the file behind the removed entry
        if (oldFile != null && oldFile.exists()) {
            if (oldFile.isDirectory()) {// directory, purge it together with its contents
                // Purging runs outside the cache lock, so other threads may access the cache
                // meanwhile.
                StorageManager.purgeDir(oldFile,true);
            } else {// simple file object, delete directly
                oldFile.delete();
            }
        }
    }

}
