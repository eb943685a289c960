/*
 * Shows short-duration toasts from either text or a string resource id, built and shown in one
 * call.
 */
package com.qualerix.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * utils for toast util
 */
public class ToastUtils {

    public static void makeText(Context context, CharSequence hint) {
        Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();
    }

    public static void makeText(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
