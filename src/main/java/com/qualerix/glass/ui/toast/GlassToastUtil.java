/*
 * Public static entry point for glass toasts, forwarding every call to one shared
 * GlassToastDelegate. Overloads that take a string resource id resolve it through the context's
 * Resources before forwarding, so an unknown id fails at that point. Because the delegate is
 * shared, each caller's toast cancels and replaces the one shown before it on the same channel.
 */
package com.qualerix.glass.ui.toast;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class GlassToastUtil {

    /**
     * A private constructor keeps the class static-only.
     */
    private GlassToastUtil() {

    }

    /**
     * A single instance for all callers, holding the cached views and the last toasts of both
     * channels.
     */
    private static GlassToast glassToastDelegate = new GlassToastDelegate();

    public static void showToast(Context context, String message) {
        glassToastDelegate.showToast(context, message);
    }

    public static void showToast(Context context, int strId) {
        Resources res = context.getResources();
        String message = res.getString(strId);
        showToast(context, message);
    }

    public static void showToast(Context context, String message, GlassToastType type) {
        glassToastDelegate.showToast(context, message, type);
    }

    public static void showToast(Context context, int strId, GlassToastType type) {
        Resources res = context.getResources();
        String message = res.getString(strId);
        showToast(context, message, type);
    }

    public static void showToast(Context context, String message, int iconId) {
        // Passes LENGTH_LONG explicitly, the same value the delegate's three-argument icon
        // overload would use.
        glassToastDelegate.showToast(context, message, iconId, Toast.LENGTH_LONG);
    }

    public static void showToast(Context context, int strId, int iconId) {
        Resources res = context.getResources();
        String message = res.getString(strId);
        showToast(context, message, iconId);
    }

    public static void showToast(Context context, int strId, GlassToastType type, int duration) {
        Resources res = context.getResources();
        String message = res.getString(strId);
        glassToastDelegate.showToast(context, message, type, duration);
    }

    public static void showToast(Context context, int strId, int iconId, int duration) {
        Resources res = context.getResources();
        String message = res.getString(strId);
        glassToastDelegate.showToast(context, message, iconId, duration);
    }

    public static void showInstructToast(Context context, String message) {
        // Instruction toasts default to LENGTH_SHORT, unlike the LENGTH_LONG default of the
        // message overloads.
        glassToastDelegate.showInstructToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showInstructToast(Context context, int strId) {
        Resources res = context.getResources();
        String message = res.getString(strId);
        showInstructToast(context, message);
    }

    /**
     * Resolves the id first and then passes the caller's duration straight to the delegate.
     */
    public static void showInstructToast(Context context, int strId, int duration) {
        Resources res = context.getResources();
        String message = res.getString(strId);
        glassToastDelegate.showInstructToast(context, message, duration);
    }
}
