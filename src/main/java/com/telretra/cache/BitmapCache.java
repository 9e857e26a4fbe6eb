/*
 * An LRU cache of bitmaps whose limit counts bytes rather than entries.
 */
package com.telretra.cache;

import android.graphics.Bitmap;

/**
 * Bitmap cache implemented with LRU algorithm.
 */
public class BitmapCache<K> extends LruCache<K, Bitmap> {
    public BitmapCache(long maxSize) {
        super(maxSize);
    }

    @Override
    protected long sizeOf(K key, Bitmap value) {
        // Bytes per row times height; a null value counts as zero.
        return value == null ? 0 : value.getRowBytes() * value.getHeight();
    }

}
