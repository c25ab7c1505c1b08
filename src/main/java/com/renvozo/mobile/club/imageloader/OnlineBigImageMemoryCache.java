/*
 * Process-wide map from image URL to Drawable, shared through getInstance. Entries stay until
 * remove or clear, since nothing evicts them.
 */
package com.renvozo.mobile.club.imageloader;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class OnlineBigImageMemoryCache {

	public static OnlineBigImageMemoryCache mInstance;
	private HashMap<String, Drawable> cache = new HashMap<String, Drawable>();

	public static OnlineBigImageMemoryCache getInstance() {
		if (null == mInstance) {
			mInstance = new OnlineBigImageMemoryCache();
		}

		return mInstance;
	}

	public Drawable get(String pKey) {
		// Returns null both for unknown keys and for keys stored with a null Drawable, which
		// initCacheData can store.
		if (!cache.containsKey(pKey))
			return null;
		return cache.get(pKey);
	}
	public void put(String pId, Drawable pBmp) {
		cache.put(pId, pBmp);
	}
	public void remove(String pKey) {
		if (cache != null) {
			cache.remove(pKey);
		}
	}

	public void clear() {
		if (cache != null) {
			cache.clear();
		}
	}

}
