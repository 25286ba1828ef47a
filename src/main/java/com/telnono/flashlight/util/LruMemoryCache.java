package com.telnono.flashlight.util;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmap cache limited to maxSize bytes. Every get or put makes its entry the most recently used;
 * when the total size passes maxSize, the least recently used entries are dropped first.
 */
public class LruMemoryCache implements MemoryCache {

	private final LinkedHashMap<String, Bitmap> map;

	private final int maxSize;
	/** Size of this cache in bytes */
	private int size;

	public LruMemoryCache(int maxSize) {
		if (maxSize <= 0) {
			throw new IllegalArgumentException("maxSize <= 0");
		}
		this.maxSize = maxSize;
		this.map = new LinkedHashMap<String, Bitmap>(0, 0.75f, true);
	}

	@Override
	public final Bitmap get(String key) {
		if (key == null) {
			throw new NullPointerException("key == null");
		}
		synchronized (this) {
			return map.get(key);
		}
	}

	@Override
	public final boolean put(String key, Bitmap value) {
		if (key == null || value == null) {
			throw new NullPointerException("key == null || value == null");
		}
		synchronized (this) {
			size += sizeOf(key, value);
			Bitmap previous = map.put(key, value);
			if (previous != null) {
				size -= sizeOf(key, previous);
			}
		}
		trimToSize(maxSize);
		return true;
	}

	/** Drops least recently used entries until the total size is at most maxSize. */
	private void trimToSize(int maxSize) {
		synchronized (this) {
			Iterator<Map.Entry<String, Bitmap>> it = map.entrySet().iterator();
			while (size > maxSize && it.hasNext()) {
				Map.Entry<String, Bitmap> toEvict = it.next();
				size -= sizeOf(toEvict.getKey(), toEvict.getValue());
				it.remove();
			}
		}
	}

	@Override
	public final Bitmap remove(String key) {
		if (key == null) {
			throw new NullPointerException("key == null");
		}
		synchronized (this) {
			Bitmap previous = map.remove(key);
			if (previous != null) {
				size -= sizeOf(key, previous);
			}
			return previous;
		}
	}

	@Override
	public Collection<String> keys() {
		synchronized (this) {
			return new ArrayList<String>(map.keySet());
		}
	}

	@Override
	public void clear() {
		trimToSize(-1); // -1 will evict 0-sized elements
	}

	/** Returns the size of the bitmap in bytes. */
	public int sizeOf(String key, Bitmap value) {
		return value.getRowBytes() * value.getHeight();
	}
}
