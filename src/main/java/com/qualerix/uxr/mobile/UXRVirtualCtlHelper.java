/*
 * Exposes the virtual controller to Unity as the VirtualController service. Unity calls these
 * static methods to choose and attach a controller fragment, register input callbacks, and drive
 * menu or web view content. registerFrag builds the fragment on the activity's UI thread and keeps
 * it in the static fragment field. showMenuView, loadWebViewUrl and getControllerFragment read
 * that field later, and the callback setters pass each CallbackBean to static setters on
 * BaseVirtualCtlFragment.
 */
package com.qualerix.uxr.mobile;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;

import com.qualerix.unitycallbridge.Command.CallbackBean;
import com.qualerix.unitycallbridge.annotation.UnityMethod;
import com.qualerix.unitycallbridge.annotation.UnityParam;
import com.qualerix.unitycallbridge.annotation.UnityService;
import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.base.UXRBaseFragment;
import com.qualerix.uxr.mobile.fragment.BaseVirtualCtlFragment;
import com.qualerix.uxr.mobile.fragment.GamePadFragment;
import com.qualerix.uxr.mobile.fragment.ImuCtlFragment;
import com.qualerix.uxr.mobile.fragment.NormalFragment;
import com.qualerix.uxr.mobile.fragment.Phone3DofFragment;
import com.qualerix.uxr.mobile.fragment.WebViewFragment;
import com.unity3d.player.UnityPlayer;

@SuppressWarnings("WeakerAccess")
@UnityService("VirtualController")
public class UXRVirtualCtlHelper extends UXRBaseFragment {
    /**
     * Read and written through getHookGamePad and setHookGamePad; starts as true.
     */
    private static boolean isHookGamePad = true;
    /**
     * Last fragment built by registerFrag; null until the first call, and replaced on every call.
     */
    public static BaseVirtualCtlFragment fragment;
    /**
     * Holds the orientation most recently passed to setOrientationType; starts as portrait.
     */
    public static int orientationType = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;


    public static boolean isCustomKey(int keyCode) {
        // True for the gamepad A, B, X and Y key codes only.
        return (keyCode == KeyEvent.KEYCODE_BUTTON_A ||
                keyCode == KeyEvent.KEYCODE_BUTTON_B ||
                keyCode == KeyEvent.KEYCODE_BUTTON_X ||
                keyCode == KeyEvent.KEYCODE_BUTTON_Y);
    }

    @UnityMethod
    public static void show(@UnityParam("type") int type) {
        LogX.i("show");
        registerFrag(type);
    }

    @UnityMethod
    public static void setOnKeyListener(CallbackBean bean) {
        BaseVirtualCtlFragment.setOnKeyCallback(bean);
    }

    @UnityMethod
    public static void setOnKeyDownListener(CallbackBean bean) {
        BaseVirtualCtlFragment.setOnKeyDownCallback(bean);
    }


    @UnityMethod
    public static void setOnKeyUpListener(CallbackBean bean) {
        BaseVirtualCtlFragment.setOnKeyUpCallback(bean);
    }


    @UnityMethod
    public static void setOnAxisListener(CallbackBean bean) {
        BaseVirtualCtlFragment.setOnAxisCallback(bean);
    }

    @UnityMethod
    public static void setOnHoverListener(CallbackBean bean) {
        BaseVirtualCtlFragment.setOnHoverCallback(bean);
    }

    @UnityMethod
    public static void setOnTouchListener(CallbackBean bean) {
        BaseVirtualCtlFragment.setOnTouchCallback(bean);
    }

    @UnityMethod
    public static void registerFrag(@UnityParam("type") int type) {
        LogX.i("registerFrag type : " + type);
        // The fragment is created and registered inside a posted Runnable, so this method returns
        // before fragment changes.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Type 1 is GamePad, 2 IMU, 3 Phone3Dof and 4 WebView; any other value, including
                // 0 or a negative number, falls back to NormalFragment.
                switch (type) {
                    case 1:
                        fragment = new GamePadFragment();
                        break;
                    case 2:
                        fragment = new ImuCtlFragment();
                        break;
                    case 3:
                        fragment = new Phone3DofFragment();
                        break;
                    case 4:
                        fragment = new WebViewFragment();
                        break;
                    default:
                        fragment = new NormalFragment();
                        break;
                }
                // The previous fragment reference is overwritten without being touched here.
                fragment.registerFragment(UnityPlayer.currentActivity);
            }
        });

    }

    @UnityMethod
    public static void showMenuView(@UnityParam("menu") final boolean menu, @UnityParam("menuBtn1") final boolean menuBtn1, @UnityParam("menuBtn2") final boolean menuBtn2, @UnityParam("menuBtn3") final boolean menuBtn3) {
        LogX.i("showMenuView");
        // Runs 500 ms later and acts only when the current fragment is a NormalFragment; if the
        // field is null or another type by then, the call does nothing.
        UnityPlayer.currentActivity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fragment instanceof NormalFragment) {
                    ((NormalFragment) fragment).showMenuView(menu, menuBtn1, menuBtn2, menuBtn3);
                }
            }
        }, 500);
    }

    @UnityMethod
    public static void loadWebViewUrl(@UnityParam("url") final String url) {
        LogX.i("loadWebViewUrl");
        // Same 500 ms deferral as showMenuView; the URL goes only to a WebViewFragment, and
        // nothing happens otherwise.
        UnityPlayer.currentActivity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fragment instanceof WebViewFragment) {
                    ((WebViewFragment) fragment).loadWebViewUrl(url);
                }
            }
        }, 500);
    }

    public static void setOrientationType(@UnityParam("type") int orientationType) {
        UXRVirtualCtlHelper.orientationType = orientationType;
        // The value is stored in the field first and then applied to the current Unity activity.
        UnityPlayer.currentActivity.setRequestedOrientation(UXRVirtualCtlHelper.orientationType);
    }

    public static BaseVirtualCtlFragment getControllerFragment() {
        return fragment;
    }

    @UnityMethod
    public static boolean getHookGamePad() {
        return isHookGamePad;
    }

    @UnityMethod
    public static void setHookGamePad(@UnityParam("isHook") boolean isGamePad) {
        isHookGamePad = isGamePad;
    }
}
