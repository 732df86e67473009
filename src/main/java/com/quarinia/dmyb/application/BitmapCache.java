/*
 * Gives Volley's ImageLoader an in-memory LRU cache keyed by URL. Its capacity is one eighth of
 * the heap limit in bytes, and each bitmap is weighed as rowBytes times height.
 */
package com.quarinia.dmyb.application;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley图片内存缓存，按字节计算大小
 */
public class BitmapCache implements ImageLoader.ImageCache {

	private final LruCache<String, Bitmap> cache;

	public BitmapCache() {
		// Capped at Integer.MAX_VALUE because LruCache takes an int size; for example, a 256 MB
		// heap limit gives 32 MB.
		int maxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return cache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}

	public void removeCache() {
		cache.evictAll();
	}

	public long getSize() {
		// Returns bytes, because sizeOf measures each entry in bytes.
		return cache.size();
	}
}
