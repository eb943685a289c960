/*
 * Dialog fragment whose dialog is a UXRPresentation on a chosen display, or the default dialog
 * when no display is set. setDisplay must be called before the dialog is created. A cancel or
 * display change in the presentation reaches onDsdcCancel, which subclasses override.
 */
package com.qualerix.dsdc;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

public class DSDCFragment extends DialogFragment {

    private UXRPresentation presentation;
    public UXRPresentation.PresentationDisplayListener displayListener = new UXRPresentation.PresentationDisplayListener() {
        @Override
        public void onCancel() {
            onDsdcCancel();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // With no display set, the ordinary dialog from DialogFragment is returned.
        if (presentation == null) {
            return super.onCreateDialog(bundle);
        }
        return presentation;
    }

    private Display display;
    public void setDisplay(Context context, Display display) {
        if (display == null) {
            this.presentation = null;
        } else {
            // getTheme is read at this moment, so a style set after setDisplay does not reach this
            // presentation.
            this.presentation = new UXRPresentation(context, display, getTheme(), displayListener);
        }
        this.display = display;
        if (display != null) {
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            Log.i("wwdxf","dm = "+dm.toString());
            display.getRealMetrics(dm);
            Log.i("wwdxf","dm getRealMetrics = "+dm.toString());
        }
    }

    public Display getDisplay() {
        return this.display;
    }

    @Override
    public Context getContext() {
        // Returns the presentation's context when one exists, so inflation uses the external
        // display's resources and metrics.
        return presentation != null ? this.presentation.getContext() : getActivity();
    }

    public void onDsdcCancel() {}
}
