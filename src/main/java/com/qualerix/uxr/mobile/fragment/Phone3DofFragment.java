/*
 * Portrait controller panel with back, home, touch and reset controls that report to a Unity
 * player. Back uses the inherited key listener; a home long press and the reset row each send one
 * key code as a down then up notification through UnityCallBridge, while a short home tap finishes
 * the current Unity activity. Touches on the touch area are rescaled and passed to that activity.
 * Reset also calls the inherited vibrate after its notifications.
 */
package com.qualerix.uxr.mobile.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.qualerix.unitycallbridge.UnityCallBridge;
import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.base.input.RKKeyEvent;
import com.qualerix.uxrunityplugin.R;
import com.unity3d.player.UnityPlayer;

public class Phone3DofFragment extends BaseVirtualCtlFragment {

    private View rootView;
    private FrameLayout backButton;
    private FrameLayout homeButton;
    private View touchArea;
    private Configuration configuration;
    private LinearLayout llReset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogX.i("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_phone3dof, container, false);
        initView();
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configuration = newConfig;
    }

    private void initView() {
        backButton = rootView.findViewById(R.id.btn_back);
        // The view passed to onKeyListener carries the back key code as its id, and R.id.btn_back
        // no longer finds it afterwards.
        backButton.setId(RKKeyEvent.KEY_BACK.getInt());
        backButton.setOnTouchListener(onKeyListener);

        homeButton = rootView.findViewById(R.id.btn_home);
        homeButton.setId(RKKeyEvent.KEY_HOME.getInt());
        // A long press sends the head-reset code and returns true, which stops the short-press
        // handler below from also finishing the activity.
        homeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                LogX.i("Home btn onLongClick.");
                if (mOnKeyDownCallback!=null){
                    mOnKeyDownCallback.setParam(RKKeyEvent.KEY_RESET_HEAD.getInt() + "");
                    UnityCallBridge.notifyUnityCall(mOnKeyDownCallback);
                }
                if (mOnKeyUpCallback!=null){
                    mOnKeyUpCallback.setParam(RKKeyEvent.KEY_RESET_HEAD.getInt() + "");
                    UnityCallBridge.notifyUnityCall(mOnKeyUpCallback);
                }
                return true;
            }
        });
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogX.i("Home btn onClick.");
                UnityPlayer.currentActivity.finish();
            }
        });

        touchArea = rootView.findViewById(R.id.touch_area);
        touchArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // y is divided by 3 and x kept, so (200, 600) reaches the activity as (200, 200);
                // returning true keeps later move and up events of the gesture coming here.
                event.setLocation(event.getX(), event.getY() / 3);
                UnityPlayer.currentActivity.onTouchEvent(event);
                return true;
            }
        });

        llReset = rootView.findViewById(R.id.ll_reset);
        llReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogX.i("reset btn onClick");
                // Resets the ray with a down then up pair on the shared callbacks, whose parameter
                // is overwritten with the decimal code string each time; a null callback is
                // skipped.
                if (mOnKeyDownCallback!=null){
                    mOnKeyDownCallback.setParam(RKKeyEvent.KEY_RESET_RAY.getInt() + "");
                    UnityCallBridge.notifyUnityCall(mOnKeyDownCallback);
                }
                if (mOnKeyUpCallback!=null){
                    mOnKeyUpCallback.setParam(RKKeyEvent.KEY_RESET_RAY.getInt() + "");
                    UnityCallBridge.notifyUnityCall(mOnKeyUpCallback);
                }
                // Vibration follows the notifications and happens even when both callbacks are
                // null.
                vibrate();
            }
        });
    }

    @Override
    public int getOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
