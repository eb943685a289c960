/*
 * A reflection helper that prints stack traces instead of throwing. After a failure, chained calls
 * still return the same object and getters return null. A class name that cannot be loaded yields
 * null instead of a reflector. A reflector whose type is null skips field selection and reads.
 */
package com.qualerix.utils;

import com.qualerix.utils.exception.ReflectorException;

/**
 * 出错时只打印异常、不抛出的Reflector
 */
public class QuietReflector extends Reflector {

    private QuietReflector() {
    }

    public static QuietReflector on(String name) {
        return on(name, Reflector.class.getClassLoader());
    }

    public static QuietReflector on(String name, ClassLoader loader) {
        QuietReflector result = null;
        try {
            // Loading with initialize set to true runs the class's static initializers.
            result = on(Class.forName(name, true, loader));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static QuietReflector on(Class<?> clazz) {
        // A null clazz leaves mType null, and the mType guards in field and get then do nothing.
        QuietReflector result = new QuietReflector();
        result.mType = clazz;
        return result;
    }

    public static QuietReflector with(Object caller) {
        return on(caller.getClass()).bind(caller);
    }

    /**
     * 以上为Reflector生产函数
     */

    @Override
    public QuietReflector bind(Object caller) {
        try {
            // A type mismatch is only printed, and mCaller keeps its old value because the
            // superclass assigns it only after the check passes.
            super.bind(caller);
        } catch (ReflectorException e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public QuietReflector field(String name) {
        if (this.mType == null) {
            return this;
        }
        try {
            // If the lookup fails, mField keeps the field selected earlier, so a later get or set
            // acts on that older field.
            super.field(name);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public <T> T get() {
        if (this.mType == null) {
            return null;
        }
        T ret = null;
        try {
            ret = super.get();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public <T> T get(Object obj) {
        if (this.mType == null) {
            return null;
        }
        T ret = null;
        try {
            ret = super.get(obj);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }

    //Field Setter Functions
    @Override
    public QuietReflector set(Object value) {
        return set(mCaller, value);
    }

    @Override
    public QuietReflector set(Object obj, Object value) {
        try {
            // mField不存在值将会抛出异常:
            super.check(obj, this.mField);
            this.mField.set(obj, value);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return this;
    }
}
