/*
 * Shows a control panel with Home and Reset entries and a touch area, and forwards their input to
 * Unity. Home and Reset each send a down callback and then an up callback back to back, so Unity
 * sees an instant press with no held state. A long press on Home sends KEY_TOOLS instead of
 * KEY_HOME. The touch area passes its motion events to the Unity activity after reducing the
 * vertical coordinate to one third.
 */
package com.qualerix.uxr.mobile.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.qualerix.unitycallbridge.UnityCallBridge;
import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.base.input.RKKeyEvent;
import com.qualerix.uxrunityplugin.R;
import com.unity3d.player.UnityPlayer;

public class ImuCtlFragment extends BaseVirtualCtlFragment {
    private LinearLayout llHome;
    private LinearLayout llReset;

    private View touchArea;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.fragment_imuctl, viewGroup, false);
        initView();
        return rootView;
    }

    private void initView() {
        llHome = rootView.findViewById(R.id.ll_home);
        // The view id is replaced by the KEY_HOME value.
        llHome.setId(RKKeyEvent.KEY_HOME.getInt());

        // Returning true consumes the long press, so the click handler below does not also send
        // KEY_HOME.
        llHome.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                LogX.i("Home btn onLongClick.");
                if (mOnKeyDownCallback != null) {
                    mOnKeyDownCallback.setParam(String.valueOf(RKKeyEvent.KEY_TOOLS.getInt()));
                    UnityCallBridge.notifyUnityCall(mOnKeyDownCallback);
                }

                if (mOnKeyUpCallback != null) {
                    mOnKeyUpCallback.setParam(String.valueOf(RKKeyEvent.KEY_TOOLS.getInt()));
                    UnityCallBridge.notifyUnityCall(mOnKeyUpCallback);
                }
                return true;
            }
        });

        llHome.setOnClickListener(view -> {
            LogX.i("Home btn onClick.");

            if (mOnKeyDownCallback != null) {
                mOnKeyDownCallback.setParam(String.valueOf(RKKeyEvent.KEY_HOME.getInt()));
                UnityCallBridge.notifyUnityCall(mOnKeyDownCallback);
            }

            if (mOnKeyUpCallback != null) {
                mOnKeyUpCallback.setParam(String.valueOf(RKKeyEvent.KEY_HOME.getInt()));
                UnityCallBridge.notifyUnityCall(mOnKeyUpCallback);
            }
        });

        llReset = rootView.findViewById(R.id.ll_reset);
        // Reset sends a KEY_RESET_RAY down and up pair and then vibrates; it is the only control
        // here that vibrates.
        llReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("BaseVirtualCtlFragment", "mReset onclick");
                if (mOnKeyDownCallback != null) {
                    mOnKeyDownCallback.setParam(String.valueOf(RKKeyEvent.KEY_RESET_RAY.getInt()));
                    UnityCallBridge.notifyUnityCall(mOnKeyDownCallback);
                }

                if (mOnKeyUpCallback != null) {
                    mOnKeyUpCallback.setParam(String.valueOf(RKKeyEvent.KEY_RESET_RAY.getInt()));
                    UnityCallBridge.notifyUnityCall(mOnKeyUpCallback);
                }
                vibrate();

            }
        });

        touchArea = rootView.findViewById(R.id.touch_area);

        touchArea.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // setLocation changes the event before it is passed on, e.g. a touch at (200, 600)
                // reaches Unity as (200, 200). The listener returns true for every action, so the
                // touch area keeps the whole gesture.
                event.setLocation(event.getX(),event.getY()/3);
                UnityPlayer.currentActivity.onTouchEvent(event);
                return true;
            }
        });
    }
}
