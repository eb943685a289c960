/*
 * Single-method callback that receives the View that was clicked.
 */
package com.qualerix.glass.ui.dialog;

import android.view.View;

public interface GlassDialogListener {
    void onClick(View view);
}
