package com.rentevio.capture;

import java.util.ArrayDeque;

/**
 * Keeps released objects for reuse; obtain hands out a kept one, or a new one from create.
 */
public abstract class ObjectPool<T> {
    private final ArrayDeque<T> pool = new ArrayDeque<>();

    public abstract T create();

    public synchronized T obtain() {
        T object = pool.poll();
        return object != null ? object : create();
    }

    public synchronized void recycle(T object) {
        if (object != null) {
            pool.push(object);
        }
    }

    public synchronized void clear() {
        pool.clear();
    }
}
