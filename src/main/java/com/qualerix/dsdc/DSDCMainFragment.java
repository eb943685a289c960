/*
 * Fragment that inflates a given layout and hands its view to a listener. dsdcReady is called
 * after resume and dsdcEnd before pause. newInstance creates the fragment and binds its display in
 * one step.
 */
package com.qualerix.dsdc;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DSDCMainFragment extends DSDCFragment {

    public interface Listener {
        void onPresentationCancel();
        void dsdcEnd(View view);
        void dsdcReady(View view);
    }

    protected Listener listener;
    protected int rootLayout;
    private View view;
    public DSDCMainFragment(Listener listener,int rootLayout){
        new UXRPresentation.PresentationDisplayListener() {
            @Override
            public void onCancel() {
                onDsdcCancel();
            }
        };
        this.rootLayout = rootLayout;
        this.listener = listener;
    }

    public static DSDCMainFragment newInstance(Context context, Display display, Listener listener,int rootLayout){
        DSDCMainFragment instance = new DSDCMainFragment(listener,rootLayout);
        instance.setDisplay(context,display);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the framework attaches the returned view itself.
        view = layoutInflater.inflate(rootLayout, viewGroup, false);
        return view;
    }

    @Override
    public void onPause() {
        // dsdcEnd runs before super.onPause and dsdcReady after super.onResume, so the listener is
        // given the view on both sides of the fragment's active period.
        listener.dsdcEnd(view);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.dsdcReady(view);
    }

    @Override
    public void onDsdcCancel() {}

}
