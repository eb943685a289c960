/*
 * Moves Unity's rendering view onto a secondary display while the phone shows its own layout. The
 * view is captured in onCreate, and DSDCHandler callbacks then show or remove a UnityPresentation
 * carrying it.
 */
package com.qualerix.uxr.base;

import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.qualerix.dsdc.DSDCHandler;
import com.qualerix.uxrunityplugin.R;
import com.unity3d.player.UnityPlayer;

public class UXRPhoneFragment extends UXRBaseFragment {
    protected View mUnityView;
    public DSDCHandler dsdcHandler;
    private UnityPresentation uxrPresentation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup rootView = (ViewGroup) UnityPlayer.currentActivity.findViewById(android.R.id.content);
        // Must be taken before setContentView: that call removes Unity's view from the content
        // root, which leaves it without a parent so the presentation can host it.
        mUnityView = rootView.getChildAt(0);
        UnityPlayer.currentActivity.setContentView(R.layout.layout_phone_screen);

        // Driven from the lifecycle: onResume forwards onResume and onDestroy forwards onPause.
        dsdcHandler = new DSDCHandler(getActivity(), dsdcListener);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        dsdcHandler.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dsdcHandler.onPause();
    }

    DSDCHandler.Listener dsdcListener = new DSDCHandler.Listener() {
        @Override
        public void showPresentation(Display display) {
            uxrPresentation = new UnityPresentation(UnityPlayer.currentActivity, display, mUnityView);
            uxrPresentation.show();
        }

        @Override
        public void clearPresentation(boolean requestFromCloud) {
            // The null check makes repeated clear calls harmless; the field is reset so the next
            // show starts fresh.
            if (uxrPresentation != null) {
                uxrPresentation.cancel();
                uxrPresentation = null;
            }
        }
    };
}
