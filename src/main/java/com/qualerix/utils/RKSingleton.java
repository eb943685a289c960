/*
 * Builds one value per holder lazily with double-checked locking. The volatile field makes the
 * fully built object visible to other threads.
 */
package com.qualerix.utils;

/**
 * 单例模式
 */
public abstract class RKSingleton<T> {

    /**
     * 缓存类型
     */
    volatile T obj;

    /**
     * 获取对象
     */
    public T get() {
        if (obj == null) {
            synchronized (this) {
                if (obj == null) {
                    // If create returns null, the next get calls it again.
                    obj = create();
                }
            }
        }
        return obj;
    }


    /**
     * 抽象方法，需要获取什么类型的构造方法，自己复写去吧
     */
    public abstract T create();
}
