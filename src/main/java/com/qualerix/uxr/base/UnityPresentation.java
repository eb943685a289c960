/*
 * Presentation that shows one supplied view on a secondary display against a black window
 * background and logs its lifecycle. On cancel it detaches that view from its parent first, so the
 * same view can be attached elsewhere later.
 */
package com.qualerix.uxr.base;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.qualerix.unitycallbridge.log.LogX;

public class UnityPresentation extends Presentation {

    View mUnityView;

    public UnityPresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }

    public UnityPresentation(Context outerContext, Display display, int theme) {
        super(outerContext, display, theme);
    }

    public UnityPresentation(Context outerContext, Display display, View mUnityView) {
        super(outerContext, display);
        this.mUnityView = mUnityView;
    }

    public UnityPresentation(Context outerContext, Display display, int theme, View mUnityView) {
        super(outerContext, display, theme);
        this.mUnityView = mUnityView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        // The view must have no parent here, because adding a view that already has one throws
        // IllegalStateException; the phone fragment meets this by replacing its content first.
        setContentView(mUnityView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogX.i("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogX.i("onStop");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogX.i("onAttachedToWindow");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogX.i("onDetachedFromWindow");
    }

    @Override
    public void cancel() {
        LogX.i("cancel");
        // removeAllViews empties the whole parent, including any siblings, and is done before
        // super.cancel so the view is free to be reused after the presentation closes.
        if (mUnityView.getParent() != null) {
            ((ViewGroup)mUnityView.getParent()).removeAllViews();
        }
        super.cancel();
    }
}
