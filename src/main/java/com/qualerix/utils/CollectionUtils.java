/*
 * Null-or-empty tests for collections, and conversion of a collection into a typed array.
 */
package com.qualerix.utils;

import java.lang.reflect.Array;
import java.util.Collection;

public class CollectionUtils {

    /**
     * 判断集合是否为空
     */
    public static boolean isNullOrEmpty(Collection c) {
        return null == c || c.size() < 1;
    }

    public static boolean isNotNullAndNotEmpty(Collection c) {
        return !isNullOrEmpty(c);
    }

    /**
     * 转成数组，集合为空时返回null
     */
    public static <T> T[] toArray(Collection c, Class<T> type) {
        T[] temp = null;
        if (isNullOrEmpty(c)) {
            return null;
        }

        // The array is sized exactly to the collection, so toArray fills it and returns it. An
        // element that is not an instance of type throws ArrayStoreException.
        temp = (T[]) Array.newInstance(type, c.size());
        return (T[]) c.toArray(temp);
    }

    /**
     * 转成数组，集合为空时返回传入的数组
     */
    public static <T> T[] toArray(Collection c, T[] array, Class<T> type) {
        T[] temp = array;
        if (isNullOrEmpty(c)) {
            // A null or empty collection returns the passed array unchanged, and that array may be
            // null.
            return temp;
        }

        temp = (T[]) Array.newInstance(type, c.size());
        return (T[]) c.toArray(temp);
    }


    public static boolean isEmpty(Collection collection) {
        return null == collection || collection.isEmpty();
    }
}
