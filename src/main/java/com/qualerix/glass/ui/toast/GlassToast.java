/*
 * Toast operations: a message shown with a type-chosen icon or an explicit icon resource id, plus
 * a separate instruction toast, each with an optional duration.
 */
package com.qualerix.glass.ui.toast;

import android.content.Context;

interface GlassToast {

    void showToast(Context context, String message);

    void showToast(Context context, String message, GlassToastType type);

    void showToast(Context context, String message, GlassToastType type, int duration);

    void showToast(Context context, String message, int iconId, int duration);

    void showToast(Context context, String message, int iconId);

    void showInstructToast(Context context, String message, int duration);
}
