/*
 * Shows a landscape virtual gamepad with two rockers, face buttons and system buttons, and reports
 * its state to Unity. Rocker direction events set leftRockerStatus or rightRockerStatus. Touches
 * on the root view are matched to the Y, B, A and X regions by position and add or remove a region
 * id in btnStatus. notifyUnityKeyEvent sends the sum of those three fields as one number. The
 * other buttons share onKeyListener, except Home, which has its own click handlers. genMotionEvent
 * builds a synthetic joystick move event for the first game controller found at the last onResume.
 */
package com.qualerix.uxr.mobile.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.qualerix.unitycallbridge.UnityCallBridge;
import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.base.input.RKKeyEvent;
import com.qualerix.uxr.mobile.ui.RockerView;
import com.qualerix.uxrunityplugin.R;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Locale;

public class GamePadFragment extends BaseVirtualCtlFragment {
    private Button btnBack;
    private Button btnHome;
    private Button btnOk;
    private Button btnSelect;
    private Button btnStart;
    private Button btnX;
    private Button btnY;
    private Button btnB;
    private Button btnA;

    private RockerView rockerView;
    private RockerView rightRockerView;

    private View rootView;
    /**
     * Ids of attached input devices that report gamepad or joystick sources; it is refilled on
     * each onResume, and genMotionEvent uses only its first entry.
     */
    private ArrayList mGameControllerDeviceIds = new ArrayList();
    /**
     * The region the root view's current touch went down on, or -1; its lift releases this one.
     */
    private int mPressedId = -1;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.fragment_gamepad, viewGroup, false);
        // initView must run after inflation because every view it looks up is read from rootView.
        initView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        rockerView.setVisibility(View.VISIBLE);
        rightRockerView.setVisibility(View.VISIBLE);
        // Rescanning on each resume picks up controllers that were attached or removed while the
        // fragment was paused.
        mGameControllerDeviceIds = getGameControllerIds();
    }

    @Override
    public void onPause() {
        super.onPause();
        rockerView.setVisibility(View.INVISIBLE);
        rightRockerView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        rockerView.stop();
        rightRockerView.stop();
        super.onDestroy();
        LogX.i("onDestroy");
    }

    @Override
    public int getOrientation() {
        // Fixes this pad to landscape; if the device is still in portrait, onConfigurationChanged
        // hides the root view.
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    private void initView() {
        rockerView = rootView.findViewById(R.id.rocker_left);
        rockerView.setActionEventListener(rockerActionListener);
        rockerView.setKeyEventListener(new RockerView.RockerOnKeyListener() {


            @Override
            public void onEvent(RockerView.RockerEvent event) {
                // Each direction replaces leftRockerStatus rather than adding to it, and a
                // diagonal is the sum of two keys, e.g. LEFT_UP gives KEY_LEFT + KEY_UP. NONE
                // clears the field to 0, while an unlisted event keeps the previous value.
                switch (event) {
                    case LEFT:
                        leftRockerStatus = RKKeyEvent.KEY_LEFT.getInt();
                        break;
                    case RIGHT:
                        leftRockerStatus = RKKeyEvent.KEY_RIGHT.getInt();
                        break;
                    case UP:
                        leftRockerStatus = RKKeyEvent.KEY_UP.getInt();
                        break;
                    case DOWN:
                        leftRockerStatus = RKKeyEvent.KEY_DOWN.getInt();
                        break;
                    case LEFT_UP:
                        leftRockerStatus = RKKeyEvent.KEY_LEFT.getInt() + RKKeyEvent.KEY_UP.getInt();
                        break;
                    case LEFT_DOWN:
                        leftRockerStatus = RKKeyEvent.KEY_LEFT.getInt() + RKKeyEvent.KEY_DOWN.getInt();
                        break;
                    case RIGHT_UP:
                        leftRockerStatus = RKKeyEvent.KEY_RIGHT.getInt() + RKKeyEvent.KEY_UP.getInt();
                        break;
                    case RIGHT_DOWN:
                        leftRockerStatus = RKKeyEvent.KEY_RIGHT.getInt() + RKKeyEvent.KEY_DOWN.getInt();
                        break;
                    case NONE:
                        leftRockerStatus = 0;
                        break;
                    default:
                        break;
                }

                // This runs after every rocker event, even when the status did not change, so
                // Unity gets the combined state of the buttons and both rockers each time.
                notifyUnityKeyEvent();
            }

            @Override
            public void onAxisEvent(double x, double y) {
                // Each axis is sent as text with three decimals and tagged LR. Because the format
                // uses Locale.getDefault(), the decimal separator follows the device locale, e.g.
                // 0.5 becomes "0,500" under a comma locale.
                notifyUnityAxisEvent("LR", String.format(Locale.getDefault(), "%.3f", x), String.format(Locale.getDefault(), "%.3f", y));
            }
        });

        rightRockerView = rootView.findViewById(R.id.rocker_right);
        rightRockerView.setActionEventListener(rockerActionListener);
        rightRockerView.setKeyEventListener(new RockerView.RockerOnKeyListener() {


            @Override
            public void onEvent(RockerView.RockerEvent event) {
                // The right rocker works like the left one but uses the KEY_RR_* codes, so its
                // value can be added to the left rocker status and btnStatus in one sum.
                switch (event) {
                    case LEFT:
                        rightRockerStatus = RKKeyEvent.KEY_RR_LEFT.getInt();
                        break;
                    case RIGHT:
                        rightRockerStatus = RKKeyEvent.KEY_RR_RIGHT.getInt();
                        break;
                    case UP:
                        rightRockerStatus = RKKeyEvent.KEY_RR_UP.getInt();
                        break;
                    case DOWN:
                        rightRockerStatus = RKKeyEvent.KEY_RR_DOWN.getInt();
                        break;
                    case LEFT_UP:
                        rightRockerStatus = RKKeyEvent.KEY_RR_LEFT.getInt() + RKKeyEvent.KEY_RR_UP.getInt();
                        break;
                    case LEFT_DOWN:
                        rightRockerStatus = RKKeyEvent.KEY_RR_LEFT.getInt() + RKKeyEvent.KEY_RR_DOWN.getInt();
                        break;
                    case RIGHT_UP:
                        rightRockerStatus = RKKeyEvent.KEY_RR_RIGHT.getInt() + RKKeyEvent.KEY_RR_UP.getInt();
                        break;
                    case RIGHT_DOWN:
                        rightRockerStatus = RKKeyEvent.KEY_RR_RIGHT.getInt() + RKKeyEvent.KEY_RR_DOWN.getInt();
                        break;
                    case NONE:
                        rightRockerStatus = 0;
                        break;
                    default:
                        break;
                }

                notifyUnityKeyEvent();
            }

            @Override
            public void onAxisEvent(double x, double y) {
                // Same format as the left rocker, with the tag RR.
                notifyUnityAxisEvent("RR", String.format(Locale.getDefault(), "%.3f", x), String.format(Locale.getDefault(), "%.3f", y));

            }
        });

        btnBack = rootView.findViewById(R.id.btn_back);
        // The view id is replaced by the key value, so the id the shared onKeyListener receives
        // with the view is the RKKeyEvent code.
        btnBack.setId(RKKeyEvent.KEY_BACK.getInt());
        btnBack.setOnTouchListener(onKeyListener);

        btnHome = rootView.findViewById(R.id.btn_home);
        // Home gets no touch listener; it acts only through the long-click and click handlers
        // below.
        btnHome.setId(RKKeyEvent.KEY_HOME.getInt());

        // A long press sends a KEY_RESET_HEAD down and up back to back, and no key state is kept.
        // Returning true consumes the press, so the click handler below does not also fire and
        // close the activity.
        btnHome.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                LogX.i("Home btn onLongClick.");
                if (mOnKeyDownCallback != null) {
                    mOnKeyDownCallback.setParam(String.valueOf(RKKeyEvent.KEY_RESET_HEAD.getInt()));
                    UnityCallBridge.notifyUnityCall(mOnKeyDownCallback);
                }

                if (mOnKeyUpCallback != null) {
                    mOnKeyUpCallback.setParam(String.valueOf(RKKeyEvent.KEY_RESET_HEAD.getInt()));
                    UnityCallBridge.notifyUnityCall(mOnKeyUpCallback);
                }
                return true;
            }
        });

        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogX.i("Home btn onClick.");
                // A short tap closes the Unity activity instead of sending a key.
                UnityPlayer.currentActivity.finish();
            }
        });

        btnOk = rootView.findViewById(R.id.btn_ok);
        btnOk.setId(RKKeyEvent.KEY_OK.getInt());
        btnOk.setOnTouchListener(onKeyListener);

        btnX = rootView.findViewById(R.id.btn_x);
        btnX.setId(RKKeyEvent.KEY_X.getInt());
        btnX.setOnTouchListener(onKeyListener);

        btnY = rootView.findViewById(R.id.btn_y);
        btnY.setId(RKKeyEvent.KEY_Y.getInt());
        btnY.setOnTouchListener(onKeyListener);

        btnB = rootView.findViewById(R.id.btn_b);
        btnB.setId(RKKeyEvent.KEY_B.getInt());
        btnB.setOnTouchListener(onKeyListener);

        btnA = rootView.findViewById(R.id.btn_a);
        btnA.setId(RKKeyEvent.KEY_A.getInt());
        btnA.setOnTouchListener(onKeyListener);

        btnSelect = rootView.findViewById(R.id.btn_select);
        btnSelect.setId(RKKeyEvent.KEY_SELECT.getInt());
        btnSelect.setOnTouchListener(onKeyListener);

        btnStart = rootView.findViewById(R.id.btn_start);
        btnStart.setId(RKKeyEvent.KEY_START.getInt());
        btnStart.setOnTouchListener(onKeyListener);

        // Touches that reach the root view itself are matched to the face-button regions by
        // onKeyListenerRoot.
        rootView.setOnTouchListener(onKeyListenerRoot);
    }

    /**
     * Maps a root-view touch to one of Y, B, A or X by region. Only DOWN and UP (or CANCEL) change
     * btnStatus. Any other action inside a region just resends the current state.
     */
    protected View.OnTouchListener onKeyListenerRoot = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int id = -1;
            float touchX = event.getX();
            float touchY = event.getY();
            float viewWidth = v.getRight() - v.getLeft();
            float viewHeight = v.getBottom() - v.getTop();
            // The width and height come from the view's current bounds, so the mapping keeps
            // working when the view is resized.
            int mLayoutWidth = 720;
            int mLayoutHeight = 360;

            // Map the touch point onto the 720x360 layout the hit regions were designed for
            float realX = touchX / viewWidth * mLayoutWidth;
            float realY = touchY / viewHeight * mLayoutHeight;

            // Regions are tested in the order Y, B, A, X, and the first match wins. Each region is
            // a box cut by a slope test of the form offset ratio > a/b. For example, a 1440x720
            // view touched at (1200, 100) maps to (600, 50). That fails the first test but passes
            // the second, since (720-600)/(50-30) = 6 > 295/289, so the result is Y. A zero
            // denominator gives float infinity, not an exception.
            if (realX > 402 && realX < 579.5 && realY < 174.5 && ((realX - 402) / realY) > (355.0 / 349.0)) {
                //Y
                id = idY;
            } else if (realX > 579.5 && (
                    realY < 30 || (realY < 174.5 && ((mLayoutWidth - realX) / (realY - 30)) > (295.0 / 289.0)))) {
                //Y
                id = idY;
            } else if (
                    (realX > 589 && realY > 50 && realY < 185 && (realY - 50) / (mLayoutWidth - realX) > (135.0 / 131.0)) ||
                            (realX > 589 && realY > 185 && realY < 320 && (mLayoutHeight - realY) / (mLayoutWidth - realX) > (135.0 / 131.0))
            ) {
                //B
                id = idB;
            } else if (
                    (realX > 414 && realX < 576 && realY > 198.5 && (realX - 414) / (mLayoutHeight - realY) > (324.0 / 323.0)) ||
                            (realX > 576 && (realY > 340 ||
                                    realY > 198.5 && (mLayoutWidth - realX) / (340 - realY) > (288.0 / 283.0)))) {
                //A
                id = idA;
            } else if (
                    (realX > 393.5 && realX < 565.5 && realY > 16.5 && realY < 185.5 && (realY - 16.5) / (realX - 393.5) > (338.0 / 344.0)) ||
                            (realX > 393.5 && realX < 565.5 && realY > 185.5 && (mLayoutHeight - realY) / (realX - 393.5) > (349.0 / 344.0))
            ) {
                //X
                id = idX;
            }
            Log.i("BaseVirtualCtlFragment", "id: " + id);
            // A lift or a cancel releases the region pressed at ACTION_DOWN, wherever the finger
            // is now.
            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    && mPressedId != -1) {
                id = mPressedId;
            }
            // A move that leaves every region while a key is held also ends here. The highlights
            // are cleared, but mPressedId and btnStatus stay until the lift. Returning false means
            // this event is not consumed.
            if (id == -1) {
                resetBtnBack();
                return false;
            }
            int keyCode = convertRKEvent2KeyEvent(id);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Only DOWN highlights a button. Moves keep whatever highlight is shown.
                if (id == idY) {
                    btnY.setBackgroundResource(R.drawable.btn_y);
                } else if (id == idB) {
                    btnB.setBackgroundResource(R.drawable.btn_b);
                } else if (id == idA) {
                    btnA.setBackgroundResource(R.drawable.btn_a);
                } else if (id == idX) {
                    btnX.setBackgroundResource(R.drawable.btn_x);
                }
                // btnStatus adds the id on DOWN, once, and the lift subtracts the same id.
                if ((btnStatus & id) == 0) {
                    btnStatus += id;
                }
                mPressedId = id;
                Log.d("BaseVirtualCtlFragment", "onTouch sendKeyEvent down:" + keyCode);
                sendEvent(keyCode, KeyEvent.ACTION_DOWN);
                if (mOnKeyDownCallback != null) {
                    mOnKeyDownCallback.setParam(String.valueOf(id));
                    UnityCallBridge.notifyUnityCall(mOnKeyDownCallback);
                }

                // The vibration fires only on DOWN, not on the lift.
                vibrate();
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // On a lift, all four highlights are cleared. The id, which is mPressedId when one
                // was set, is removed only if all of its bits are still in btnStatus, so a second
                // lift cannot subtract it twice.
                resetBtnBack();
                if ((btnStatus & id) == id) {
                    btnStatus -= id;
                }
                mPressedId = -1;
                Log.d("BaseVirtualCtlFragment", "onTouch sendKeyEvent up:" + keyCode);
                sendEvent(keyCode, KeyEvent.ACTION_UP);

                if (mOnKeyUpCallback != null) {
                    mOnKeyUpCallback.setParam(String.valueOf(id));
                    UnityCallBridge.notifyUnityCall(mOnKeyUpCallback);
                }
            }
            notifyUnityKeyEvent();
            return true;
        }
    };

    /**
     * Restores the default drawables on all four face buttons, whichever of them is pressed.
     */
    private void resetBtnBack() {
        btnY.setBackgroundResource(R.drawable.btn_y_defalut);
        btnB.setBackgroundResource(R.drawable.btn_b_defalut);
        btnA.setBackgroundResource(R.drawable.btn_a_defalut);
        btnX.setBackgroundResource(R.drawable.btn_x_defalut);
    }

    @Override
    public void notifyUnityKeyEvent() {
        if (mOnKeyCallback != null) {
            LogX.d("notifyUnityKeyEvent = " + (btnStatus + leftRockerStatus + rightRockerStatus));
            mOnKeyCallback.setParam(String.valueOf(btnStatus + leftRockerStatus + rightRockerStatus));
            UnityCallBridge.notifyUnityCall(mOnKeyCallback);
        }
    }

    /**
     * Both rockers share this listener, and it only vibrates on ACTION_DOWN.
     */
    private RockerView.RockerActionListener rockerActionListener = new RockerView.RockerActionListener() {
        @Override
        public void onAction(RockerView.RockerAction action) {
            if (action == RockerView.RockerAction.ACTION_DOWN) {
                vibrate();
            }
        }
    };

    public void dispatchGamePadMotionEvent() {
    }

    /**
     * Builds a one-pointer ACTION_MOVE event carrying two axis values from the joystick source,
     * and passes it to the Unity activity's generic-motion dispatch. It returns true whatever the
     * dispatch does.
     */
    public boolean genMotionEvent(int axis1, int axis2, float value1, float value2) {
        MotionEvent motionEvent = null;

        final MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[1];
        pointerCoords[0] = new MotionEvent.PointerCoords();
        // clear() sets every axis to zero, so only axis1 and axis2 carry values. If both name the
        // same axis, value2 replaces value1.
        pointerCoords[0].clear();
        pointerCoords[0].setAxisValue(axis1, value1);
        pointerCoords[0].setAxisValue(axis2, value2);

        final MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[1];
        pointerProperties[0] = new MotionEvent.PointerProperties();
        pointerProperties[0].id = 0;
        pointerProperties[0].toolType = MotionEvent.TOOL_TYPE_UNKNOWN;

        int deviceId = -1;
        // With no controller found at the last resume, the event is sent with device id -1.
        if (mGameControllerDeviceIds.size() > 0) {
            deviceId = (int) mGameControllerDeviceIds.get(0);
        }

        LogX.i("deviceId = " + deviceId);

        // The arguments are downTime 0, eventTime now, one pointer, meta and button state 0, x and
        // y precision 1, the chosen device id, edge flags 0, the joystick source and flags 0.
        motionEvent = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 1, pointerProperties, pointerCoords,
                0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);

        // Logs AXIS_X, which reads 0 unless axis1 or axis2 is AXIS_X.
        LogX.i("mo = " + motionEvent.getAxisValue(MotionEvent.AXIS_X));
        UnityPlayer.currentActivity.dispatchGenericMotionEvent(motionEvent);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait hides the pad; landscape and any other orientation show it.
        if (newConfig.orientation== Configuration.ORIENTATION_PORTRAIT){
            rootView.setVisibility(View.INVISIBLE);
        }else{
            rootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks every input device id and returns those whose sources contain all the bits of
     * SOURCE_GAMEPAD or of SOURCE_JOYSTICK. The contains check drops duplicates, and the list is
     * empty when no such device exists.
     */
    public ArrayList getGameControllerIds() {
        ArrayList gameControllerDeviceIds = new ArrayList();
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int deviceId : deviceIds) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            // Each source constant combines a class bit with a device bit, so the tests below
            // compare the masked value with the whole constant instead of testing for a nonzero
            // result.
            int sources = dev.getSources();

            // Verify that the device has gamepad buttons, control sticks, or both.
            if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
                    || ((sources & InputDevice.SOURCE_JOYSTICK)
                    == InputDevice.SOURCE_JOYSTICK)) {
                // This device is a game controller. Store its device ID.
                if (!gameControllerDeviceIds.contains(deviceId)) {
                    gameControllerDeviceIds.add(deviceId);
                }
            }
        }
        LogX.i("gameControllerDeviceIds = " + gameControllerDeviceIds.toString());
        return gameControllerDeviceIds;
    }
}
