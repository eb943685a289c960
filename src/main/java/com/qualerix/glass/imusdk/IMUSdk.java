package com.qualerix.glass.imusdk;

import android.app.Application;

import com.qualerix.utils.ContextUtil;

/**
 * Entry of the IMU library; gives its views the running Application.
 */
public class IMUSdk {
    private static final IMUSdk INSTANCE = new IMUSdk();

    private IMUSdk() {
    }

    public static IMUSdk getInstance() {
        return INSTANCE;
    }

    public Application getAppContext() {
        return (Application) ContextUtil.getApplicationContext();
    }
}
