package com.qualerix.glass.ui.toast;

/**
 * In the delegate's icon switch, STANDARD has no case and maps to 0.
 */
public enum GlassToastType {

    //标准通用型
    STANDARD,

    //电量不足型（10%）
    BATTERY_LOW_10,

    //电量不足型（20%）
    BATTERY_LOW_20,

    //失败提示型
    ERROR,

    //一般提示型
    NORMAL,

    //警告提示型
    WARNING
}
