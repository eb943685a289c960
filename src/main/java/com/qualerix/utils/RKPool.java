/*
 * Reuses instances of one class through a pool of 40 slots. When the pool is empty, it builds new
 * ones with the no-arg constructor.
 */
package com.qualerix.utils;

import android.util.Pools;

public class RKPool<T> {

    private Class<T> clazz;

    public RKPool(Class<T> clazz) {
        this.clazz = clazz;
    }

    private Pools.SimplePool<T> mPools = new Pools.SimplePool<T>(40);

    /**
     * 从池中获取对象
     *
     * @return T对象
     */
    public T obtain() {
        T t = mPools.acquire();
        if (t == null) {
            try {
                // If construction fails, obtain returns null.
                t = clazz.newInstance();
            } catch (IllegalAccessException | InstantiationException e) {
                e.printStackTrace();
                t = null;
            }
        }
        return t;
    }

    /**
     * 回收对象
     *
     * @param object
     */
    public void recycle(T object) {
        if (null == object) {
            return;
        }
        // Objects go back unchanged, not reset. When the pool is full the object is dropped, and
        // releasing one that is already pooled throws IllegalStateException.
        mPools.release(object);
    }
}
