/*
 * Provides the on-screen virtual gamepad base for a Unity player, merging touch presses on its
 * face-button views and input from a real gamepad into shared static state that is pushed to Unity
 * through CallbackBean objects. Touches on A, B, X and Y views, and gamepad key events forwarded
 * to onKeyDown and onKeyUp, add or remove the key's RKKeyEvent value in btnStatus and then report
 * it. Joystick motion is read per batched sample, sent as axis strings and folded into the two
 * rocker statuses. A Timer started in onCreate and cancelled in onDestroy checks every two seconds
 * whether the screen orientation matches getOrientation.
 */
package com.qualerix.uxr.mobile.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Service;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.qualerix.unitycallbridge.Command.CallbackBean;
import com.qualerix.unitycallbridge.UnityCallBridge;
import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.base.input.RKKeyEvent;
import com.qualerix.uxr.mobile.GamePadHockHelper;
import com.qualerix.uxr.mobile.UXRVirtualCtlHelper;
import com.qualerix.uxr.mobile.ui.RockerView;
import com.qualerix.uxrunityplugin.R;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 虚拟手柄基类
 * <p>
 * 每2秒检测一次屏幕方向，如果与需求不符，则通知UXRVirtualCtlHelper设置方向。
 */
public class BaseVirtualCtlFragment extends Fragment {

    public final static String TAG = "BaseVirtualCtlFragment";

    protected Vibrator vb;
    /**
     * Bit mask of held face buttons, where each key contributes its RKKeyEvent integer; static, so
     * every instance and both the touch and gamepad paths share it. If A were 4 and B were 8,
     * holding both gives 12 and releasing A leaves 8.
     */
    public static int btnStatus = 0;

    // 左摇杆的状态
    public static int leftRockerStatus = 0;
    // 右摇杆的状态
    public static int rightRockerStatus = 0;

    /**
     * Fires CheckOrientationTask on its own background thread; once cancelled in onDestroy it
     * cannot be scheduled again, so each fragment instance owns one.
     */
    private final Timer timer = new Timer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vb = (Vibrator) getActivity().getSystemService(Service.VIBRATOR_SERVICE);
        // First check runs at once (delay 0), then every 2000 ms until onDestroy cancels the
        // timer.
        timer.schedule(new CheckOrientationTask(), 0, 2000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        // 重置按键状态
        btnStatus = 0;
        // 重置摇杆状态
        leftRockerStatus = 0;
        // Clears the shared state so a press still held when the fragment pauses is not reported
        // as held after it resumes; Unity is not notified of this reset here.
        rightRockerStatus = 0;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    class CheckOrientationTask extends TimerTask {
        @Override
        public void run() {
            LogX.d(", fragment need orientation = " + getOrientation() + "configuration orientation = "
                    + getResources().getConfiguration().orientation);
            // Compares the orientation this fragment asks for against the one now in effect and
            // asks the helper to switch only when the two differ.
            if (getOrientation() != getResources().getConfiguration().orientation) {
                UXRVirtualCtlHelper.setOrientationType(getOrientation());
            }
        }
    }


    /**
     * Handles touches on the face-button views, whose view ids are the RKKeyEvent key values, so
     * the id serves both as a key identifier and as its bit in btnStatus.
     */
    protected View.OnTouchListener onKeyListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int keyId = view.getId();
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // Swaps to the pressed drawable; a view whose id matches none of the four keys
                // keeps its background but still updates btnStatus.
                if (keyId == idY) {
                    // 改变界面
                    view.setBackgroundResource(R.drawable.btn_y);
                } else if (keyId == idB) {
                    view.setBackgroundResource(R.drawable.btn_b);
                } else if (keyId == idA) {
                    view.setBackgroundResource(R.drawable.btn_a);
                } else if (keyId == idX) {
                    view.setBackgroundResource(R.drawable.btn_x);
                }
                // Added only when the key's bit is clear, as on the gamepad path, so a key held
                // there and touched here is counted once.
                if ((btnStatus & keyId) == 0) {
                    btnStatus += keyId;
                }
                LogX.e("On Key Down:" + keyId);
                if (mOnKeyDownCallback != null) {
                    // Unlike notifyUnityKeyDownEvent, this down callback carries the touched
                    // view's id rather than the whole btnStatus mask.
                    mOnKeyDownCallback.setParam(String.valueOf(view.getId()));
                    UnityCallBridge.notifyUnityCall(mOnKeyDownCallback);
                }
                // Fires on each press, so every touch down gives a short buzz.
                vibrate();
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                    || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled touch releases the key as a lift does.
                if (keyId == idY) {
                    view.setBackgroundResource(R.drawable.btn_y_defalut);
                } else if (keyId == idB) {
                    view.setBackgroundResource(R.drawable.btn_b_defalut);
                } else if (keyId == idA) {
                    view.setBackgroundResource(R.drawable.btn_a_defalut);
                } else if (keyId == idX) {
                    view.setBackgroundResource(R.drawable.btn_x_defalut);
                }
                // Subtracted only when the bit is set, so a second release, or one arriving after
                // onPause already cleared the mask, cannot drive btnStatus below zero.
                if ((btnStatus & keyId) == keyId) {
                    btnStatus -= keyId;
                }
                LogX.e("On Key Up:" + view.getId());
                if (mOnKeyUpCallback != null) {
                    mOnKeyUpCallback.setParam(String.valueOf(view.getId()));
                    UnityCallBridge.notifyUnityCall(mOnKeyUpCallback);
                }
            }
            // Runs for every touch action, including moves, so Unity gets the full mask after each
            // event, not only on press and release.
            notifyUnityKeyEvent();
            // Returning false leaves the touch unconsumed, so the view's own handling still runs.
            return false;
        }

    };

    /**
     * Declared after the listener but only read when a touch arrives, by which point instance
     * initialization has set them.
     */
    protected final int idY = RKKeyEvent.KEY_Y.getInt();
    protected final int idB = RKKeyEvent.KEY_B.getInt();
    protected final int idA = RKKeyEvent.KEY_A.getInt();
    protected final int idX = RKKeyEvent.KEY_X.getInt();

    /**
     * 替换fragment
     *
     * @param activity
     */
    public void registerFragment(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Puts this fragment in place of whatever occupies the activity's root content view;
        // commit schedules the change rather than applying it at once.
        fragmentTransaction.replace(android.R.id.content, this);
        fragmentTransaction.commit();
    }

    /**
     * 震动
     */
    protected void vibrate() {
        // Cancelling first means rapid presses restart a single 5 ms pulse instead of queueing.
        vb.cancel();
        vb.vibrate(5);
    }

    /**
     * 通知Unity按键事件
     */
    public void notifyUnityKeyEvent() {
        if (mOnKeyCallback != null) {
            // Sends the whole mask as a decimal string; with no buttons held the string is "0".
            mOnKeyCallback.setParam(String.valueOf(btnStatus));
            UnityCallBridge.notifyUnityCall(mOnKeyCallback);
        }
    }

    public void notifyUnityKeyDownEvent() {
        if (mOnKeyDownCallback != null) {
            mOnKeyDownCallback.setParam(String.valueOf(btnStatus));
            UnityCallBridge.notifyUnityCall(mOnKeyDownCallback);
        }
    }

    public void notifyUnityKeyUpEvent() {
        if (mOnKeyUpCallback != null) {
            mOnKeyUpCallback.setParam(String.valueOf(btnStatus));
            UnityCallBridge.notifyUnityCall(mOnKeyUpCallback);
        }
    }

    /**
     * 将RK的按键转换为KeyDown可以处理的事件进行处理
     *
     * @param rkEvent
     * @return
     */
    protected int convertRKEvent2KeyEvent(int rkEvent) {
        // Maps the four face buttons and four directions to Android key codes; any other value
        // yields KEYCODE_UNKNOWN.
        if (rkEvent == RKKeyEvent.KEY_A.getInt()) {
            return KeyEvent.KEYCODE_BUTTON_A;
        } else if (rkEvent == RKKeyEvent.KEY_B.getInt()) {
            return KeyEvent.KEYCODE_BUTTON_B;
        } else if (rkEvent == RKKeyEvent.KEY_X.getInt()) {
            return KeyEvent.KEYCODE_BUTTON_X;
        } else if (rkEvent == RKKeyEvent.KEY_Y.getInt()) {
            return KeyEvent.KEYCODE_BUTTON_Y;
        } else if (rkEvent == RKKeyEvent.KEY_LEFT.getInt()) {
            return KeyEvent.KEYCODE_DPAD_LEFT;
        } else if (rkEvent == RKKeyEvent.KEY_RIGHT.getInt()) {
            return KeyEvent.KEYCODE_DPAD_RIGHT;
        } else if (rkEvent == RKKeyEvent.KEY_UP.getInt()) {
            return KeyEvent.KEYCODE_DPAD_UP;
        } else if (rkEvent == RKKeyEvent.KEY_DOWN.getInt()) {
            return KeyEvent.KEYCODE_DPAD_DOWN;
        }
        return KeyEvent.KEYCODE_UNKNOWN;
    }

    /**
     * 发送KeyEvent事件
     *
     * @param keyCode
     * @param action
     */
    public void sendEvent(int keyCode, int action) {
        LogX.e("sendKeyEvent  " + keyCode + ",action:" + action);
        long eventTime = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and the repeat count is 0, so each call
        // makes a fresh, non-repeating event of the given action.
        final KeyEvent event = new KeyEvent(eventTime, eventTime, action, keyCode, 0);
        // Dispatches to whichever activity the Unity player currently tracks, not necessarily the
        // one hosting this fragment.
        UnityPlayer.currentActivity.dispatchKeyEvent(event);
    }

    // 横竖屏
    public int getOrientation() {
        // Returns the configuration's orientation constant, as found in Configuration.orientation.
        return getResources().getConfiguration().orientation;
    }

    // 设置各种回调

    /**
     * 回调给Unity的callback
     */
    protected static CallbackBean mOnKeyCallback;
    /**
     * These callbacks are static, so setting one applies to every instance of this fragment and
     * its subclasses.
     */
    protected static CallbackBean mOnKeyDownCallback;
    protected static CallbackBean mOnKeyUpCallback;
    protected static CallbackBean mOnHoverCallback;
    protected static CallbackBean mOnTouchCallback;
    protected static CallbackBean mOnAxisCallback;

    /**
     * 所有按下事件都会返回当前按键的状态，如果未按键按下，返回值为0
     *
     * @param callback
     */
    public static void setOnKeyCallback(CallbackBean callback) {
        // Passing null turns off the mask notifications, since each notify method skips a null
        // callback.
        mOnKeyCallback = callback;
    }

    /**
     * 按下时，会返回当前按下的按键状态值
     *
     * @param callback
     */
    public static void setOnKeyDownCallback(CallbackBean callback) {
        mOnKeyDownCallback = callback;
    }

    /**
     * 松开时，会返回当前按下的按键状态值
     *
     * @param callback
     */
    public static void setOnKeyUpCallback(CallbackBean callback) {
        mOnKeyUpCallback = callback;
    }

    public static void setOnAxisCallback(CallbackBean callback) {
        mOnAxisCallback = callback;
    }

    public static void setOnHoverCallback(CallbackBean hoverCallback) {
        mOnHoverCallback = hoverCallback;
    }

    public static void setOnTouchCallback(CallbackBean touchCallback) {
        mOnTouchCallback = touchCallback;
    }

    public void notifyUnityAxisEvent(String name, String value1, String value2) {
        StringBuffer paramBuffer = new StringBuffer();
        // Builds "name|value1|value2", for example "LR|0.500|-0.250" for the left stick.
        paramBuffer.append(name).append("|").append(value1).append("|").append(value2);
        if (mOnAxisCallback != null) {
            mOnAxisCallback.setParam(paramBuffer.toString());
            UnityCallBridge.notifyUnityCall(mOnAxisCallback);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only logs the new orientation; the periodic timer task is what requests orientation
        // changes.
        LogX.i("onConfigurationChanged rotation = " + newConfig.orientation + ", obj = " + newConfig.toString());
    }

    public CallbackBean getKeyCallback() {
        return mOnKeyCallback;
    }

    public CallbackBean getKeyDownCallback() {
        return mOnKeyDownCallback;
    }

    public CallbackBean getKeyUpCallback() {
        return mOnKeyUpCallback;
    }

    public CallbackBean getHoverCallback() {
        return mOnHoverCallback;
    }

    public CallbackBean getTouchCallback() {
        return mOnTouchCallback;
    }


    /**
     * 是否拦截游戏手柄的输入
     */
    protected boolean getHookGamePad() {
        // When the helper reports false, both gamepad key handlers and the joystick handler return
        // false and leave btnStatus untouched.
        return UXRVirtualCtlHelper.getHookGamePad();
    }

    /**
     * step1. Game PAD KeyEvent
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Has to be called by the host activity; a Fragment gets no key events of its own.
        return customGamePadOnKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return customGamePadOnKeyUp(keyCode, event);
    }


    private boolean customGamePadOnKeyDown(int keyCode, KeyEvent event) {
        // Events from sources without the gamepad bit pass through untouched.
        if (getHookGamePad()) {
            // Check that input comes from a gamepad.
            if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
                // Auto-repeat events from a held button skip the mask update and key-down
                // notification, so each physical press counts once.
                if (event.getRepeatCount() == 0) {// 防止重复按键
                    LogX.i("onKeyDown = " + keyCode+ "btn status = " + btnStatus);
                    // Handle key down events
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BUTTON_A:
                            // Added only when A's bit is clear, so a key already held by touch is
                            // not counted twice.
                            if ((btnStatus & RKKeyEvent.KEY_A.getInt()) == 0) {
                                btnStatus += RKKeyEvent.KEY_A.getInt();
                            }
                            break;
                        case KeyEvent.KEYCODE_BUTTON_B:
                            if ((btnStatus & RKKeyEvent.KEY_B.getInt()) == 0) {
                                btnStatus += RKKeyEvent.KEY_B.getInt();
                            }
                            break;
                        case KeyEvent.KEYCODE_BUTTON_X:
                            if ((btnStatus & RKKeyEvent.KEY_X.getInt()) == 0) {
                                btnStatus += RKKeyEvent.KEY_X.getInt();
                            }
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Y:
                            if ((btnStatus & RKKeyEvent.KEY_Y.getInt()) == 0) {
                                btnStatus += RKKeyEvent.KEY_Y.getInt();
                            }
                            break;
                    }
                    // Sends the whole mask to the key-down callback even when the key code is not
                    // a face button.
                    notifyUnityKeyDownEvent();
                }
                // Sent through the helper's controller fragment and also on auto-repeats, so Unity
                // keeps getting the mask while a button is held.
                UXRVirtualCtlHelper.getControllerFragment().notifyUnityKeyEvent();
            }
        }
        // Always false, so the key down continues to the activity's normal handling.
        return false;
    }


    private boolean customGamePadOnKeyUp(int keyCode, KeyEvent event) {
        if (getHookGamePad()) {
            // Check that input comes from a gamepad.
            if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
                if (event.getRepeatCount() == 0) { // 防止重复按键
                    LogX.i("onKeyDown = " + keyCode + "btn status = " + btnStatus);
                    // Handle key up events
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BUTTON_A:
                            // Removes A's bit only if it is set, guarding against a release with
                            // no matching press.
                            if ((btnStatus & RKKeyEvent.KEY_A.getInt()) == RKKeyEvent.KEY_A.getInt()) {
                                btnStatus -= RKKeyEvent.KEY_A.getInt();
                            }
                            break;
                        case KeyEvent.KEYCODE_BUTTON_B:
                            if ((btnStatus & RKKeyEvent.KEY_B.getInt()) == RKKeyEvent.KEY_B.getInt()) {
                                btnStatus -= RKKeyEvent.KEY_B.getInt();
                            }
                            break;
                        case KeyEvent.KEYCODE_BUTTON_X:
                            if ((btnStatus & RKKeyEvent.KEY_X.getInt()) == RKKeyEvent.KEY_X.getInt()) {
                                btnStatus -= RKKeyEvent.KEY_X.getInt();
                            }
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Y:
                            if ((btnStatus & RKKeyEvent.KEY_Y.getInt()) == RKKeyEvent.KEY_Y.getInt()) {
                                btnStatus -= RKKeyEvent.KEY_Y.getInt();
                            }
                            break;
                    }
                    // Sends the mask left after the release, so releasing the last held button
                    // reports 0.
                    notifyUnityKeyUpEvent();
                }
                UXRVirtualCtlHelper.getControllerFragment().notifyUnityKeyEvent();
                if (keyCode == KeyEvent.KEYCODE_BUTTON_A ||
                        keyCode == KeyEvent.KEYCODE_BUTTON_B ||
                        keyCode == KeyEvent.KEYCODE_BUTTON_X ||
                        keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
                    // Face-button releases are consumed, while other keys from the gamepad
                    // continue to normal handling.
                    return true;
                }
                return false;
            }
        }
        return false;
    }


    /**
     * step2. Game PAD Joystick
     */
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Needs forwarding from the host activity, as with the key handlers.
        return customGamePadJoyStick(event);
    }

    /**
     * Handles only joystick-source move events while hooking is on; Android batches several
     * samples into one move event, so each stored sample is handled from oldest to newest before
     * the current one.
     */
    private boolean customGamePadJoyStick(MotionEvent event) {
        // Check that the event came from a game controller
        if (getHookGamePad() &&
                (event.getSource() & InputDevice.SOURCE_JOYSTICK) ==
                        InputDevice.SOURCE_JOYSTICK &&
                event.getAction() == MotionEvent.ACTION_MOVE) {

            // Process all historical movement samples in the batch
            final int historySize = event.getHistorySize();

            // Process the movements starting from the
            // earliest historical position in the batch
            for (int i = 0; i < historySize; i++) {
                // Process the event at historical position i
                processJoystickInput(event, i);
            }

            // Process the current movement sample in the batch (position -1)
            processJoystickInput(event, -1);
            // True marks the move as consumed; all other motion events return false.
            return true;
        }
        return false;
    }


    /**
     * historyPos selects a stored sample by index, or the current sample when it is -1.
     */
    private void processJoystickInput(MotionEvent event,
                                      int historyPos) {

        InputDevice mInputDevice = event.getDevice();

        // Horizontal position of the left control stick
        float x = getCenteredAxis(event, mInputDevice,
                MotionEvent.AXIS_X, historyPos);
        // Vertical position of the left control stick
        float y = -getCenteredAxis(event, mInputDevice,
                MotionEvent.AXIS_Y, historyPos);
        // Formatted with the device locale, so the decimal separator may be a comma instead of a
        // point.
        notifyUnityAxisEvent("LR", String.format(Locale.getDefault(), "%.3f", x), String.format(Locale.getDefault(), "%.3f", y));
        // Right control stick
        float x2 = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Z, historyPos);
        float y2 = -getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_RZ, historyPos);
        // Sent via the controller fragment; since mOnAxisCallback is static, it reaches the same
        // callback as the left-stick call.
        UXRVirtualCtlHelper.getControllerFragment().notifyUnityAxisEvent("RR", String.format(Locale.getDefault(), "%.3f", x2), String.format(Locale.getDefault(), "%.3f", y2));

        // 获取左摇杆当前的点所在的象限
        RockerView.RockerEvent eventLeft = GamePadHockHelper.getEventByPoint(x, y);
        // Turns the stick point into a RockerEvent and then a status value for each stick, which
        // replace the stored rocker statuses.
        int leftstatus = GamePadHockHelper.getLeftRockerStatus(eventLeft);
        // 获取右摇杆当前的点所在的象限
        RockerView.RockerEvent eventRight = GamePadHockHelper.getEventByPoint(x2, y2);
        int rightstatus = GamePadHockHelper.getRightRockerStatus(eventRight);
        leftRockerStatus = leftstatus;
        rightRockerStatus = rightstatus;
        // 通知摇杆
        notifyUnityKeyEvent();
    }


    /**
     * Returns zero when the device reports no range for the axis or when the value falls inside
     * its flat dead zone around center.
     */
    private static float getCenteredAxis(MotionEvent event,
                                         InputDevice device, int axis, int historyPos) {
        final InputDevice.MotionRange range =
                device.getMotionRange(axis, event.getSource());

        // A joystick at rest does not always report an absolute position of
        // (0,0). Use the getFlat() method to determine the range of values
        // bounding the joystick axis center.
        if (range != null) {
            final float flat = range.getFlat();

            // Ignore axis values that are within the 'flat' region of the
            // joystick axis center.
            float value = 0f;
            if (historyPos < 0) {
                value = event.getAxisValue(axis);
            } else {
                value = event.getHistoricalAxisValue(axis, historyPos);
            }
            // With a flat of 0.05, a reading of 0.03 returns 0 while 0.4 is returned unchanged; a
            // value exactly at the flat limit also counts as centered.
            if (Math.abs(value) > flat) {
                return value;
            }
        }
        return 0;
    }

}
