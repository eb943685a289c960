/*
 * Writes Android log lines under one shared, settable tag, and drops any message below a shared
 * static threshold level. Each public method checks the threshold first. It then builds the text
 * through getLogMsgWithInfo, which puts the calling class's simple name, method, line number and
 * thread id in front of the message.
 */
package com.qualerix.unitycallbridge.log;

import android.util.Log;

/**
 * 封装关于日志相关的操作。
 */
public class LogX {

    /**
     * Starts at ERROR, so only e() calls produce output until setLevel lowers it.
     */
    private static Level level = Level.ERROR;

    /**
     * 所有的log使用这里返回的TAG
     *
     * @return TAG
     */
    private static String getTag() {
        return TAG;
    }

    public static Level getLevel() {
        return level;
    }

    public static void setLevel(Level level) {
        LogX.level = level;
    }

    public static void setTag(String TAG) {
        LogX.TAG = TAG;
    }

    static private String TAG = "LogX";

    public LogX() {
    }

    public static void d(String log) {
        // A message prints when the threshold's number is at or below its own. After
        // setLevel(WARNING), which is 2, w (2) and e (3) print while d (0) and i (1) are dropped.
        if (getLevel().getLevelInt() <= Level.DEBUG.getLevelInt()) {
            Log.d(getTag(), getLogMsgWithInfo(log));
        }
    }

    /**
     * This overload is an instance method, so it is called on a LogX object rather than on the
     * class.
     */
    public final void d(String log, Throwable e) {
        if (getLevel().getLevelInt() <= Level.DEBUG.getLevelInt()) {
            Log.d(getTag(), getLogMsgWithInfo(log), e);
        }
    }

    public static void i(String log) {
        if (getLevel().getLevelInt() <= Level.INFO.getLevelInt()) {
            Log.i(getTag(), getLogMsgWithInfo(log));
        }
    }

    public static void i(String log, Throwable e) {
        if (getLevel().getLevelInt() <= Level.INFO.getLevelInt()) {
            Log.i(getTag(), getLogMsgWithInfo(log), e);
        }
    }

    public static void w(String log) {
        if (getLevel().getLevelInt() <= Level.WARNING.getLevelInt()) {
            Log.w(getTag(), getLogMsgWithInfo(log));
        }
    }

    public static void w(String log, Throwable e) {
        if (getLevel().getLevelInt() <= Level.WARNING.getLevelInt()) {
            Log.w(getTag(), getLogMsgWithInfo(log), e);
        }
    }

    public static void e(String log) {
        if (getLevel().getLevelInt() <= Level.ERROR.getLevelInt()) {
            Log.e(getTag(), getLogMsgWithInfo(log));
        }
    }

    public static void e(String log, Throwable e) {
        if (getLevel().getLevelInt() <= Level.ERROR.getLevelInt()) {
            Log.e(getTag(), getLogMsgWithInfo(log), e);
        }
    }

    private static String getLogMsgWithInfo(String log) {
        String msg = "";
        // Index 4 depends on a fixed call depth: getLogMsgWithInfo must be called directly from a
        // public logging method, and that method directly from the code being logged. Adding or
        // removing a wrapper layer shifts which caller is reported.
        StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
        msg = getSimpleClassName(ste.getClassName()) + "." + ste.getMethodName() + ":" // 代码位置
                + ste.getLineNumber() // 行号
                + " (tid:" + android.os.Process.myTid() + ") -> " // tid
                + log;
        return msg;
    }

    private static String getSimpleClassName(String name) {
        // Keeps the text after the last dot, so a nested class keeps its $ suffix. With no dot,
        // lastIndexOf gives -1 and the whole name is returned.
        return name.substring(name.lastIndexOf('.') + 1, name.length());
    }

    public enum Level {
        DEBUG {
            @Override
            public int getLevelInt() {
                return 0;
            }
        },
        INFO {
            @Override
            public int getLevelInt() {
                return 1;
            }
        },
        WARNING {
            @Override
            public int getLevelInt() {
                return 2;
            }
        },
        ERROR {
            @Override
            public int getLevelInt() {
                return 3;
            }
        };

        public abstract int getLevelInt();
    }
}
