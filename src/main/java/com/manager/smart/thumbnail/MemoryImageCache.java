/*
 * In-memory bitmap cache that forwards the MemoryCache calls to an LRU cache wrapped in the
 * library's fuzzy-key cache. It adds two lookups that ignore the size suffix of the library's
 * keys.
 */
package com.manager.smart.thumbnail;

import android.graphics.Bitmap;

import java.util.Collection;

public class MemoryImageCache implements com.nostra13.universalimageloader.cache.memory.MemoryCache {

    com.nostra13.universalimageloader.cache.memory.MemoryCache delegate;
    
    public MemoryImageCache(int cache_size) {
        // The fuzzy comparator treats keys for the same URI with different sizes as equal, so a
        // put replaces a bitmap cached under another size; cache_size is the LRU limit.
        delegate = new com.nostra13.universalimageloader.cache.memory.impl.FuzzyKeyMemoryCache(
                new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(cache_size), com.nostra13.universalimageloader.utils.MemoryCacheUtils.createFuzzyKeyComparator());
    }

    @Override
    public Bitmap get(String key) {
        return delegate.get(key);
    }

    @Override
    public Collection<String> keys() {
        return delegate.keys();
    }

    @Override
    public boolean put(String key, Bitmap value) {
        return delegate.put(key,value);
    }

    @Override
    public Bitmap remove(String key) {
        return delegate.remove(key);
    }

    // MemoryCache.clear() of the real library (the shrunk copy had dropped it).
    @Override
    public void clear() {
        delegate.clear();
    }

    public void removeByPrefix(final String uriPrefix) {
        // Removes every key that starts with the prefix, whatever URI and size follow it.
        for (String key : keys()) {
            if (key.startsWith(uriPrefix)) {
                remove(key);
            }
        }
    }
    
    public Bitmap getByKey(String key) {
        if (key == null) {
            return null;
        }
        
        for (String entry_key : keys()) {
            if (entry_key.startsWith(key)) {
                if (key.equals(entry_key.substring(0,entry_key.lastIndexOf("_")))) {
                    return get(entry_key);
                }
            }
        }
        return null;
    }

};
