package com.quavolia.liveclub.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley image cache held in memory, sized by bytes: an eighth of the VM's maximum heap.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache() {
        // The limit is in bytes because sizeOf counts bytes. For example, a 256 MB heap gives a 32
        // MB cache.
        super((int) (Runtime.getRuntime().maxMemory() / 8));
    }

    @Override
    protected int sizeOf(String p_key, Bitmap p_value) {
        // Must use the same unit as the limit given to the constructor, so entries are evicted by
        // total pixel memory rather than by count.
        return p_value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String p_url) {
        return get(p_url);
    }

    @Override
    public void putBitmap(String p_url, Bitmap p_bitmap) {
        put(p_url, p_bitmap);
    }
}
