package com.manager.smart.thumbnail;

import android.graphics.Bitmap;

import java.util.Collection;

public class MemoryImageCache implements com.e.a.a.b.a_2 {

    com.e.a.a.b.a_2 delegate;
    
    public MemoryImageCache(int cache_size) {
        delegate = new com.e.a.a.b.a.a_2(
                new com.e.a.a.b.a.b_2(cache_size), com.e.a.c.e_2.a());
    }

    @Override
    public Bitmap a(String key) {
        return delegate.a(key);
    }

    @Override
    public Collection<String> a() {
        return delegate.a();
    }

    @Override
    public boolean a(String key, Bitmap value) {
        return delegate.a(key,value);
    }

    @Override
    public Bitmap b(String key) {
        return delegate.b(key);
    }

    /**
     * Removes every memory entry whose key starts with the prefix, across all sizes.
     */
    public void removeByPrefix(final String uriPrefix) {
        for (String key : a()) {
            if (key.startsWith(uriPrefix)) {
                b(key);
            }
        }
    }
    
    public Bitmap getByKey(String key) {
        if (key == null) {
            return null;
        }
        
        for (String entry_key : a()) {
            if (entry_key.startsWith(key)) {
                // Keys are the URI plus "_" and a suffix; the part before the last "_" must equal
                // the URI exactly, so a longer URI with the same start does not match.
                if (key.equals(entry_key.substring(0,entry_key.lastIndexOf("_")))) {
                    return a(entry_key);
                }
            }
        }
        return null;
    }

};
