/*
 * Shows a short or long text toast on the second display and hides it on request. The toast
 * appears only when that display is at least three times as wide as it is tall. Showing and hiding
 * are both posted through ThreadPoolHelper.runOnUiThread. The toast created last is kept in one
 * static field that hideToast reads and clears.
 */
package com.qualerix.axr.phone.glassdevice.toast;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualerix.axr.phone.glassdevice.R;
import com.qualerix.logger.RKLogger;
import com.qualerix.utils.ThreadPoolHelper;

/**
 * Toast external screen.
 */
public class ExternalToast {
    /**
     * Holds the toast from the latest show call; each new show replaces it without cancelling the
     * previous one.
     */
    public static Toast externalToast;

    public static void show(final Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    public static void showLong(final Context context, String message) {
        show(context, message, Toast.LENGTH_LONG);
    }

    private static void show(final Context context, String message, int duration) {
        ThreadPoolHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                // Index 1 is treated as the external screen; with fewer than two displays the call
                // returns before anything is logged or inflated.
                Display[] displays = displayManager.getDisplays();
                if (displays.length < 2) {
                    return;
                }

                DisplayMetrics metrics = new DisplayMetrics();
                displays[1].getRealMetrics(metrics);
                RKLogger.d("metrics.widthPixels = " + metrics.widthPixels + "  metrics.heightPixels = " + metrics.heightPixels);
                // Example: 3840x1080 passes because 3840 is at least 3240, while 1920x1080 returns
                // silently because 1920 is less than 3240.
                if (metrics.widthPixels < 3 * metrics.heightPixels) {
                    return;
                }
                // Inflating with this context makes the layout's resources and metrics follow the
                // second display rather than the caller's display.
                Context displayContext = context.createDisplayContext(displays[1]);
                View toastView = LayoutInflater.from(displayContext).inflate(R.layout.layout_permissiontoast, null);
                TextView toastTextLeft = toastView.findViewById(R.id.tv_toast_left);
                TextView toastTextRight = toastView.findViewById(R.id.tv_toast_right);
                toastTextLeft.setText(message);
                toastTextRight.setText(message);
                LinearLayout parentLayout = toastView.findViewById(R.id.ll_parent);
                // The cast requires ll_parent to sit inside a FrameLayout in this layout; the row
                // is then stretched to the full pixel width of the display, so both text views
                // span it.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parentLayout.getLayoutParams();
                params.width = metrics.widthPixels;
                parentLayout.setLayoutParams(params);

                externalToast = new Toast(displayContext);
                // Centred horizontally and raised 300 pixels above the bottom edge.
                externalToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 300);
                externalToast.setDuration(duration);
                externalToast.setView(toastView);
                externalToast.show();
            }
        });
    }

    public static void hideToast() {
        // This check on the calling thread only skips posting when no toast is shown; the real
        // check and clear happen on the UI thread.
        if (externalToast == null) {
            return;
        }
        ThreadPoolHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An earlier hide posted before this one may already have cancelled and cleared it.
                if (externalToast != null) {
                    externalToast.cancel();
                    externalToast = null;
                }
            }
        });
    }
}
