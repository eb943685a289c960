package com.qualerix.uxr.mobile.utils;

import android.graphics.Point;

public class MathUtils {

    public static int getDistance(float x1, float y1, float x2, float y2) {
        double dis = Math.sqrt(Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2));
        // The distance is truncated, so (0,0) to (1,1) gives 1.414, returned as 1.
        return (int) dis;
    }

    /**
     * 获取指定point到一个cutPoint点在一条直线上，并且给定长度的另外一个点
     *
     * @param point       起点
     * @param cutPoint    参照点
     * @param length 线段长度，单位像素
     * @return 目标点
     */
    public static Point getPointByCutLength(Point point, Point cutPoint, int length) {
        // 求出此线段与X轴的夹角
        float radian = getRadian(point, cutPoint);
        // Each offset is truncated toward zero; e.g. length 10 at radian 0.5 gives an x offset of
        // (int) 8.78 = 8.
        return new Point(point.x + (int) (length * Math.cos(radian)), point.y + (int) (length * Math.sin(radian)));
    }

    /**
     * 获取两点之间的弧度
     *
     * @param p1 起点
     * @param p2 终点
     * @return 弧度
     */
    public static float getRadian(Point p1, Point p2) {
        float dx = p2.x - p1.x;
        float dy = p2.y - p1.y;
        float lg = (float) (Math.sqrt(dx * dx + dy * dy));
        // acos gives 0 to π; the sign is flipped when p2 lies above p1, so the result spans -π to
        // π. If both points coincide, lg is 0 and the result is NaN.
        float radian = (float) Math.acos(dx / lg) * ((p2.y < p1.y) ? -1 : 1);

        return radian;
    }
}
