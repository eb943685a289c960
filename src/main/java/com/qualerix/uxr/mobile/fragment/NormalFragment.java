/*
 * Portrait on-screen controller panel that turns button presses and touches into key events for a
 * Unity player. Each menu, home-long-press and unlock action sends one key code first through the
 * inherited key-down callback and then through the key-up callback with
 * UnityCallBridge.notifyUnityCall, skipping whichever callback is null. A touch strip rescales
 * touch events and forwards them straight to the current Unity activity. Menu item one shows a
 * lock overlay whose only way out is a double tap, which hides it again and sends the matching
 * unlock code. Every view is looked up and wired in initView during onCreateView, so showMenuView
 * has no effect before then.
 */
package com.qualerix.uxr.mobile.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qualerix.unitycallbridge.UnityCallBridge;
import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.base.input.RKKeyEvent;
import com.qualerix.uxrunityplugin.R;
import com.unity3d.player.UnityPlayer;

public class NormalFragment extends BaseVirtualCtlFragment {

    private View rootView;
    private FrameLayout backButton;
    private FrameLayout menuButton;
    private ImageButton btn1Button, btn2Button, btn3Button;
    private ImageView menuButtonOpen, menuButtonClose;
    private LinearLayout menuButtonLay;

    private FrameLayout homeButton;
    private FrameLayout touchArea;
    private Configuration configuration;
    private LinearLayout unlockPageLay;
    private GestureDetector gestureDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogX.i("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view to the container itself.
        rootView = inflater.inflate(R.layout.fragment_normal, container, false);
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
        // Replacing the layout id with the back key code means the view handed to onKeyListener
        // carries that code as its id, and later lookups by R.id.btn_back no longer find it.
        backButton.setId(RKKeyEvent.KEY_BACK.getInt());
        backButton.setOnTouchListener(onKeyListener);

        menuButton = rootView.findViewById(R.id.btn_menu);
        menuButtonOpen = rootView.findViewById(R.id.btn_menu_open);
        menuButtonClose = rootView.findViewById(R.id.btn_menu_close);
        menuButtonLay = rootView.findViewById(R.id.btn_menu_lay);
        btn1Button = rootView.findViewById(R.id.menu_btn1);
        btn2Button = rootView.findViewById(R.id.menu_btn2);
        btn3Button = rootView.findViewById(R.id.menu_btn3);

        unlockPageLay = rootView.findViewById(R.id.unlock_page_lay);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two states: collapsed (item row gone, open icon shown) and expanded (row
                // visible, close icon shown); any visibility other than GONE, including INVISIBLE,
                // counts as expanded and collapses on the tap.
                if (menuButtonLay.getVisibility() == View.GONE){
                    menuButtonLay.setVisibility(View.VISIBLE);
                    menuButtonOpen.setVisibility(View.GONE);
                    menuButtonClose.setVisibility(View.VISIBLE);
                }else {
                    menuButtonLay.setVisibility(View.GONE);
                    menuButtonOpen.setVisibility(View.VISIBLE);
                    menuButtonClose.setVisibility(View.GONE);
                }
            }
        });

        btn1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is shown before the lock code is sent as a down then up pair; if
                // unlockPageLay is null no code is sent at all.
                if (unlockPageLay!=null){
                    unlockPageLay.setVisibility(View.VISIBLE);
                    if (mOnKeyDownCallback!=null){
                        // The same callback object serves every key, so its parameter is
                        // overwritten before each notify; the code goes out as its decimal string,
                        // e.g. a code of 5 becomes "5".
                        mOnKeyDownCallback.setParam(RKKeyEvent.KEY_MENU_BTN1_LOCK.getInt() + "");
                        UnityCallBridge.notifyUnityCall(mOnKeyDownCallback);
                    }
                    if (mOnKeyUpCallback!=null){
                        mOnKeyUpCallback.setParam(RKKeyEvent.KEY_MENU_BTN1_LOCK.getInt() + "");
                        UnityCallBridge.notifyUnityCall(mOnKeyUpCallback);
                    }
                }
            }
        });

        btn2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item two is reported as a press with no duration: key-down immediately followed
                // by key-up with the same code.
                if (mOnKeyDownCallback!=null){
                    mOnKeyDownCallback.setParam(RKKeyEvent.KEY_MENU_BTN2.getInt() + "");
                    UnityCallBridge.notifyUnityCall(mOnKeyDownCallback);
                }
                if (mOnKeyUpCallback!=null){
                    mOnKeyUpCallback.setParam(RKKeyEvent.KEY_MENU_BTN2.getInt() + "");
                    UnityCallBridge.notifyUnityCall(mOnKeyUpCallback);
                }
            }
        });

        btn3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnKeyDownCallback!=null){
                    mOnKeyDownCallback.setParam(RKKeyEvent.KEY_MENU_BTN3.getInt() + "");
                    UnityCallBridge.notifyUnityCall(mOnKeyDownCallback);
                }
                if (mOnKeyUpCallback!=null){
                    mOnKeyUpCallback.setParam(RKKeyEvent.KEY_MENU_BTN3.getInt() + "");
                    UnityCallBridge.notifyUnityCall(mOnKeyUpCallback);
                }
            }
        });

        // Must run after unlockPageLay is looked up above, because it installs the gesture
        // handling on that layout.
        initUnlockPageView();

        homeButton = rootView.findViewById(R.id.btn_home);
        homeButton.setId(RKKeyEvent.KEY_HOME.getInt());
        // Returning true consumes the long press, so the click listener below does not also fire
        // and close the activity after a head reset.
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
                // A short tap finishes the whole current Unity activity instead of sending the
                // home key code.
                UnityPlayer.currentActivity.finish();
            }
        });

        touchArea = rootView.findViewById(R.id.touch_area);
        touchArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the y coordinate is scaled, to a third, and the event is changed in place:
                // a touch at (300, 900) in the strip reaches the activity as (300, 300).
                event.setLocation(event.getX(), event.getY() / 3);
                UnityPlayer.currentActivity.onTouchEvent(event);
                // Consuming the down event keeps the following move and up events of the gesture
                // coming to this listener.
                return true;
            }
        });
    }

    /**
     * The menu button follows showMenu; the three item buttons are updated only when showMenu is
     * true, so hiding the menu leaves their last visibility as it was for the next time it is
     * shown. Calls made before the views exist are dropped, not queued.
     */
    public void showMenuView(boolean showMenu,boolean showBtn1, boolean showBtn2,boolean showBtn3){

        LogX.i("showMenuView");
        if (menuButton != null){

            menuButton.setVisibility(showMenu?View.VISIBLE:View.GONE);
            if (showMenu){
                btn1Button.setVisibility(showBtn1?View.VISIBLE:View.GONE);
                btn2Button.setVisibility(showBtn2?View.VISIBLE:View.GONE);
                btn3Button.setVisibility(showBtn3?View.VISIBLE:View.GONE);
            }
        }
    }


    private void initUnlockPageView(){
        // Every callback returns true, so the overlay claims taps, scrolls and flings instead of
        // letting them reach views beneath it; only a double tap has an effect.
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener(){

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {

                // Reverses the item-one lock: the overlay is hidden before the unlock code is sent
                // as a down then up pair.
                unlockPageLay.setVisibility(View.GONE);

                if (mOnKeyDownCallback!=null){
                    mOnKeyDownCallback.setParam(RKKeyEvent.KEY_MENU_BTN1_UNLOCK.getInt() + "");
                    UnityCallBridge.notifyUnityCall(mOnKeyDownCallback);
                }

                if (mOnKeyUpCallback!=null){
                    mOnKeyUpCallback.setParam(RKKeyEvent.KEY_MENU_BTN1_UNLOCK.getInt() + "");
                    UnityCallBridge.notifyUnityCall(mOnKeyUpCallback);
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Reporting the first touch as handled keeps the rest of the gesture, and so the
                // second tap of a double tap, arriving at the detector.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return true;
            }
        });
        // Clickable lets the layout itself consume touches whenever the detector returns false.
        unlockPageLay.setClickable(true);
        unlockPageLay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    @Override
    public int getOrientation() {
        // Always portrait, whatever configuration onConfigurationChanged receives.
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
