package com.qualerix.utils;

/**
 * 对齐类型
 *
 */

public class Alignment {
    /**
     * 对齐到 720p
     */
    public static final int align720p = 0;

    /**
     * 对齐到 HD
     */
    public static final int alignHD = 1;

    /**
     * 对齐到2K
     */
    public static final int align2K = 2;
}
