/*
 * Null-tolerant emptiness checks for maps, where a null map counts as empty.
 */
package com.qualerix.utils;

import java.util.Map;

public class MapUtils {


    public static boolean isNullOrEmpty(Map map){
        return !(map!=null&& map.size()>=1);
    }

    public static boolean isNotNullAndNotEmpty(Map map){
        return !isNullOrEmpty(map);
    }
}
