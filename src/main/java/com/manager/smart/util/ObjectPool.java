/*
 * Reuses objects through a concurrent queue: acquire takes an idle object or builds one via
 * create, release puts it back, and destroyAll tears down whatever is idle. Subclasses supply
 * create and destroy.
 */
package com.manager.smart.util;

import com.manager.smart.error.StorageException;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 객체 풀
 *
 * @param <T>
 *            객체 타입
 */
public abstract class ObjectPool<T> {

    private ConcurrentLinkedQueue<T> pool;

    public ObjectPool() {
        this.pool = new ConcurrentLinkedQueue<>();
    }

    public T acquire() throws StorageException {
        T t = pool.poll();
        if (t == null) {
            t = create();
        }
        return t;
    }

    public void release(T t) {
        // ConcurrentLinkedQueue rejects null, so the check avoids a NullPointerException.
        if (t != null) {
            pool.offer(t);
        }
    }

    public void destroyAll() {
        // Only idle objects in the queue are destroyed; ones still checked out are untouched.
        for (T t : pool) {
            destroy(t);
        }
        pool.clear();
    }

    protected abstract T create() throws StorageException;

    protected abstract void destroy(T t);
}
