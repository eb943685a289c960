/*
 * Static helpers for Java arrays: null-or-empty tests, thin System.arraycopy wrappers, a
 * duplicate-skipping append for string arrays and a reflective join of two arrays.
 */
package com.qualerix.utils;

import java.lang.reflect.Array;
import java.util.Objects;

public class ArrayUtils {

    public static boolean isNullOrEmpty(Object[] objs) {
        return null == objs || objs.length < 1;
    }

    public static boolean isNotNullAndNotEmpty(Object[] objs) {
        return !isNullOrEmpty(objs);
    }

    public static void copy(Object src, int srcPos, Object dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }


    public static void copy(String[] src, int srcPos, String[] dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    public static String[] append(String[] all, String newOne) {

        // Items are compared with Objects.equals, so null matches null. When the item is already
        // present, the same array instance is returned.
        if (contains(all, newOne)) {
            return all;
        }

        // A null array counts as length 0, so append(null, "a") gives {"a"}, and {"a","b"} plus
        // "c" gives {"a","b","c"}.
        int size = (null != all ? all.length : 0) + 1;
        String[] allNew = new String[size];

        if (null != all) {
            System.arraycopy(all, 0, allNew, 0, all.length);
        }

        allNew[size - 1] = newOne;

        return allNew;
    }

    private static boolean contains(String[] all, String s) {

        if (null == all) {
            return false;
        }

        for (String item : all) {
            if (Objects.equals(item, s)) {
                return true;
            }
        }

        return false;
    }

    public static Object combineArray(Object obj1, Object obj2) {
        int length1 = 0;
        int length2 = 0;

        // The result takes obj1's component type, so int[] plus int[] gives int[]. If obj2's
        // elements don't fit that type, arraycopy throws, and Array.getLength throws for an
        // argument that is not an array.
        Class clazz = obj1.getClass().getComponentType();

        length1 = Array.getLength(obj1);
        length2 = Array.getLength(obj2);

        Object result = Array.newInstance(clazz, length1 + length2);

        System.arraycopy(obj1, 0, result, 0, length1);
        System.arraycopy(obj2, 0, result, length1, length2);

        return result;
    }

}
