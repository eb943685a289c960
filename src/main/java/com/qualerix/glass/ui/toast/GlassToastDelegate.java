/*
 * Shows custom-layout toasts through two independent channels: an icon-and-message toast near the
 * top of the screen and an instruction toast near the bottom. Each channel inflates its layout
 * once on first use, stretches the root to the display width, keeps the view and its children in
 * fields and reuses them on every later call. Before each show the channel cancels its previous
 * Toast and builds a new one around the cached view, so a newer message replaces an older one
 * instead of waiting behind it. Type-based overloads map the type to an icon and pass it to the
 * icon-id overload, and the shorter overloads supply Toast.LENGTH_LONG.
 */
package com.qualerix.glass.ui.toast;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualerix.glass.ui.R;

class GlassToastDelegate implements GlassToast {
    /**
     * Views of the top channel, all set together on the first call and reused afterwards.
     */
    private View rootView;
    private TextView tvMessage;
    private ImageView ivMessage;

    private View llRoot;
    /**
     * Shared by both channels; each assigns it during its own first inflation, before reading the
     * display size.
     */
    private WindowManager windowManager;
    /**
     * Last top toast, kept so the next call can cancel it.
     */
    private Toast toast;

    /**
     * Instruction-channel counterparts of the fields above, inflated from a separate layout.
     */
    private View instructRootView;
    private TextView tvInstructMessage;
    private View llInstructRoot;
    private Toast toastInstruct;

    @Override
    public void showToast(Context context, String message, GlassToastType type) {
        showToast(context, message, type, Toast.LENGTH_LONG);
    }

    @Override
    public void showToast(Context context, String message) {
        showToast(context, message, GlassToastType.NORMAL, Toast.LENGTH_LONG);
    }

    @Override
    public void showToast(Context context, String message, GlassToastType type, int duration) {
        // A type with no case below keeps iconId at 0.
        int iconId = 0;
        switch (type) {
            case ERROR:
                iconId = R.mipmap.ic_toast_error;
                break;
            case NORMAL:
                iconId = R.mipmap.ic_toast_normal;
                break;
            case WARNING:
                iconId = R.mipmap.ic_toast_warning;
                break;
            case BATTERY_LOW_20:
                iconId = R.mipmap.ic_toast_battery_low_20;
                break;
            case BATTERY_LOW_10:
                iconId = R.mipmap.ic_toast_battery_low_10;
                break;
            default:
                break;
        }

        showToast(context, message, iconId, duration);
    }

    @Override
    public void showToast(Context context, final String message, int iconId, int duration) {
        if (rootView == null) {
            // Runs only once per instance, so views inflated from the first call's context are
            // reused by all later calls.
            rootView = LayoutInflater.from(context).inflate(R.layout.layout_toast, null);
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            int width = windowManager.getDefaultDisplay().getWidth();
            // The root row takes the full display width, and its height wraps the content.
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            llRoot = rootView.findViewById(R.id.ll_root);
            llRoot.setLayoutParams(llParams);

            tvMessage = rootView.findViewById(R.id.tv_message);
            ivMessage = rootView.findViewById(R.id.iv_message);
        }

        if (toast != null) {
            toast.cancel();
        }
        tvMessage.setText(message);
        ivMessage.setImageResource(iconId);

        if (toast != null) {
            toast.cancel();
        }
        // The empty text is never shown because setView replaces the default view, and the
        // LENGTH_LONG passed here is overridden by setDuration below.
        toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
        toast.setView(rootView);

        int height = windowManager.getDefaultDisplay().getHeight();
        // The top offset is about a seventh of the display height: for 640 px, 640 / 7.3 ≈ 87.67,
        // which rounds to 88.
        int marginTop = Math.round(height / 7.3f);
        toast.setGravity(Gravity.TOP, 0, marginTop);
        toast.setDuration(duration);
        toast.show();
    }

    @Override
    public void showToast(Context context, String message, int iconId) {
        showToast(context, message, iconId, Toast.LENGTH_LONG);
    }

    @Override
    public void showInstructToast(Context context, String message, int duration) {
        // Same one-time setup as the top channel, but using the instruction layout, which has only
        // a message view and no image.
        if (instructRootView == null) {
            instructRootView = LayoutInflater.from(context).inflate(R.layout.layout_toast_instruct, null);
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            int width = windowManager.getDefaultDisplay().getWidth();
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            llInstructRoot = instructRootView.findViewById(R.id.ll_root);
            llInstructRoot.setLayoutParams(llParams);

            tvInstructMessage = instructRootView.findViewById(R.id.tv_message);
        }

        if (toastInstruct != null) {
            toastInstruct.cancel();
        }
        tvInstructMessage.setText(message);


        if (toastInstruct != null) {
            toastInstruct.cancel();
        }
        toastInstruct = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        toastInstruct.setView(instructRootView);

        int height = windowManager.getDefaultDisplay().getHeight();
        // The bottom offset is an eighth of the display height: for 640 px, 640 / 8 = 80.
        int marginBottom = Math.round(height / 8f);
        toastInstruct.setGravity(Gravity.BOTTOM, 0, marginBottom);
        toastInstruct.setDuration(duration);
        toastInstruct.show();
    }
}
