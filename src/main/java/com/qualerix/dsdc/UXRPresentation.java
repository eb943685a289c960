/*
 * Presentation that reports both a cancel and a change of its display through one optional
 * callback, onCancel. Only the four-argument constructor sets that listener and adjusts density.
 * With the other constructors, both reports are skipped.
 */
package com.qualerix.dsdc;

import android.app.Presentation;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

public class UXRPresentation extends Presentation {

    PresentationDisplayListener listener;

    public interface PresentationDisplayListener {
        void onCancel();
    }

    public UXRPresentation(Context outerContext, Display display) {
        super(outerContext,display);
    }

    public UXRPresentation(Context outerContext, Display display, int theme) {
        super(outerContext,display,theme);
    }

    public UXRPresentation(Context outerContext, Display display, int theme, PresentationDisplayListener listener) {
        super(outerContext,display,theme);
        Log.i("wwdxf","getResources().getDisplayMetrics() = "+getResources().getDisplayMetrics());
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Snaps a density between 0.66 and 0.67 to exactly two thirds; for example, 0.666 becomes
        // 0.6666667, and scaledDensity is set to the same value.
        if(dm.density <=0.67 && dm.density >=0.66) {
            dm.density = 0.6666667f;
            dm.scaledDensity = 0.6666667f;
        }
        Log.i("wwdxf","updated getResources().getDisplayMetrics() = "+getResources().getDisplayMetrics());
        this.listener = listener;
    }

    @Override
    protected void onStart(){
        Log.i("wwdxf","onStart");
        super.onStart();
    }

    @Override
    public void cancel(){
        // The dialog is cancelled first, and the listener is told afterwards.
        super.cancel();
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public void onDisplayChanged() {
        Log.i("wwdxf","onDisplayChanged");
        if (listener != null) {
            listener.onCancel();
        }
    }
}
