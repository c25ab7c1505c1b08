/*
 * Holds bitmaps by key in a synchronized map of soft references, so the garbage collector may
 * reclaim them under memory pressure.
 */
package com.renvozo.mobile.club.imageloader;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Image Cache.
 */

public class OnlineImageMemoryCache {
    private Map<String, SoftReference<Bitmap>> cache;

    public OnlineImageMemoryCache() {
        cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    }

    public Bitmap get(String pKey) {
        if (!cache.containsKey(pKey)) {
            return null;
        }
        SoftReference<Bitmap> ref = cache.get(pKey);
        // null is returned both for an absent key and for a reference the collector has cleared,
        // so callers treat both as a miss.
        return ref == null ? null : ref.get();
    }

    public void put(String pId, Bitmap pBmp) {
        cache.put(pId, new SoftReference<Bitmap>(pBmp));
    }

    public void remove(String pKey) {
        cache.remove(pKey);
    }

    public void clear() {
        cache.clear();
    }
}
