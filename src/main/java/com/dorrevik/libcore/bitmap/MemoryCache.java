/*
 * URL-keyed bitmap cache for Volley's ImageLoader. Sizes are counted in bytes, so maxBytes caps
 * total pixel memory and the least recently used entries are evicted first.
 */
package com.dorrevik.libcore.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * 图片内存缓存，按字节计算大小的LRU缓存
 */
public class MemoryCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	/**
	 * @param maxBytes
	 *            缓存可占用的最大字节数
	 */
	public MemoryCache(int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		return value.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		// LruCache.put rejects null values, so a null bitmap is skipped.
		if (bitmap != null) {
			put(url, bitmap);
		}
	}

	@Override
	public void removeBitmap(String url) {
		remove(url);
	}
}
