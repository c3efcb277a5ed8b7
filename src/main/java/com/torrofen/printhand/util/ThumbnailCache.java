package com.torrofen.printhand.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps gallery thumbnails by image id, dropping the least recently used ones once an eighth of
 * the memory the process may use is taken.
 */
public class ThumbnailCache {

	private final LruCache<Long, Bitmap> cache;

	public ThumbnailCache() {
		int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		cache = new LruCache<Long, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(Long key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public void put(long id, Bitmap bitmap) {
		if (bitmap != null) {
			cache.put(id, bitmap);
		}
	}

	public Bitmap get(long id) {
		return cache.get(id);
	}

	public void remove(long id) {
		cache.remove(id);
	}

}
