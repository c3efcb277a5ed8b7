package com.torrofen.printhand.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps rendered page bitmaps by key, dropping the least recently used ones once an eighth of the
 * app's memory class is taken.
 */
public class BitmapCache {

	private final LruCache<String, Bitmap> cache;

	public BitmapCache(Context context) {
		int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		int maxBytes = memoryClass * 1024 * 1024 / 8;
		cache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public void put(String key, Bitmap bitmap) {
		if (bitmap != null) {
			cache.put(key, bitmap);
		}
	}

	public Bitmap get(String key) {
		return cache.get(key);
	}

	public void clear() {
		cache.evictAll();
	}

}
