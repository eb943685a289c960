/*
 * Shows a custom toast built from layout_voice_toast, full screen width and one fifth of the
 * screen height above the bottom. A Timer cancels it after the given duration. The two shorter
 * overloads fill in the default 1500 ms or resolve a string resource, then call the main method.
 */
package com.qualerix.glass.instruct.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualerix.glass.instruc.R;

import java.util.Timer;
import java.util.TimerTask;

public class ToastUtil {

    public static int DURATION_DEFAULT = 1500;
    /**
     * These static fields are replaced on every call, so they refer only to the most recent
     * toast's views.
     */
    private static TextView mTextView;
    private static LinearLayout ll_root;

    public static void showToast(final Context context, String message, int duration) {
        //最大3500，Toast 消失时间不能大于3.5s
        duration = duration >= 3500 ? 3500 : duration;

        // Inflated with a null parent, so the root LinearLayout's size is set explicitly below
        // from the display width.
        View layout = LayoutInflater.from(context).inflate(R.layout.layout_voice_toast, null);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll_root = layout.findViewById(R.id.ll_root);
        ll_root.setLayoutParams(params);
        mTextView = layout.findViewById(R.id.tv_message);
        mTextView.setText(message);

        // LENGTH_LONG keeps the toast up long enough for the timer to end it; the empty text is
        // replaced by the custom view.
        final Toast toastStart = Toast.makeText(context, "", Toast.LENGTH_LONG);
        toastStart.setView(layout);
        // The y offset is one fifth of the display height; for example, a 640-pixel-high display
        // lifts the toast 128 pixels from the bottom.
        toastStart.setGravity(Gravity.BOTTOM, 0, (wm.getDefaultDisplay().getHeight()/5));
        toastStart.show();
        // Each call starts a new Timer; cancel runs on that timer's thread, which then ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toastStart.cancel();
                timer.cancel();
            }
        }, duration);
    }

    public static void showToast(Context context, String message) {
        showToast(context, message, DURATION_DEFAULT);
    }

    public static void showToast(Context context, int messageId) {
        showToast(context, context.getResources().getString(messageId));
    }

}
