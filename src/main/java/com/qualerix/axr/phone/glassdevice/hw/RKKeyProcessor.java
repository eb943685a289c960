package com.qualerix.axr.phone.glassdevice.hw;

import android.os.Handler;
import android.os.Looper;

import com.qualerix.axr.phone.glassdevice.hw.listener.KeyEventType;
import com.qualerix.axr.phone.glassdevice.hw.listener.RKKeyListener;
import com.qualerix.logger.RKLogger;
import com.qualerix.utils.RKSingleton;

/**
 * The default key processor: turns the glasses' key bits and touch gestures into single, double
 * and long clicks and slides on the RKKeyListener, timed by the GlassConfig. Events are handled on
 * the main thread, where the listener is called too.
 */
public class RKKeyProcessor implements GlassKeyEvent {
    private static final int SOURCE_POWER = 0;
    private static final int SOURCE_BACK = 1;
    private static final int SOURCE_TOUCH = 2;

    private static final RKSingleton<RKKeyProcessor> singleton = new RKSingleton<RKKeyProcessor>() {
        @Override
        public RKKeyProcessor create() {
            return new RKKeyProcessor();
        }
    };

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Clicker mPowerClicker = new Clicker(SOURCE_POWER);
    private final Clicker mBackClicker = new Clicker(SOURCE_BACK);
    private final Clicker mTouchClicker = new Clicker(SOURCE_TOUCH);
    private volatile GlassConfig mGlassConfig;
    private volatile RKKeyListener mKeyListener;
    // key bits held, on the main thread
    private int mKeyBits = 0;

    private RKKeyProcessor() {
    }

    public static RKKeyProcessor getInstance() {
        return singleton.get();
    }

    @Override
    public void init(GlassConfig glassConfig, RKKeyListener keyListener) {
        mGlassConfig = glassConfig;
        mKeyListener = keyListener;
    }

    @Override
    public void setRKKeyListener(RKKeyListener keyListener) {
        mKeyListener = keyListener;
    }

    @Override
    public void setGlassConfig(GlassConfig glassConfig) {
        mGlassConfig = glassConfig;
    }

    /**
     * keycode holds the key bits that changed, down whether any key is now held: so a changed key
     * is down when it was up before, and every key is up when down is false.
     */
    @Override
    public void onKeyPress(final int keycode, final boolean down) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int held = down ? mKeyBits ^ keycode : 0;
                int power = RKGlassKeycode.GLASS_KEYCODE_POWER_COMMON | RKGlassKeycode.GLASS_KEYCODE_POWER;
                if ((keycode & power) != 0) {
                    mPowerClicker.press((held & power) != 0);
                }
                if ((keycode & RKGlassKeycode.GLASS_KEYCODE_BACK) != 0) {
                    mBackClicker.press((held & RKGlassKeycode.GLASS_KEYCODE_BACK) != 0);
                }
                mKeyBits = held;
            }
        });
    }

    /**
     * gesture is the gesture that ended (RKGlassTouchEvent), distance the slide's length.
     */
    @Override
    public void onTouchEvent(final int gesture, int distance) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                RKKeyListener listener = mKeyListener;
                switch (gesture) {
                    case RKGlassTouchEvent.SHORT_PRESS:
                        mTouchClicker.press(true);
                        mTouchClicker.press(false);
                        break;
                    case RKGlassTouchEvent.LONG_PRESS:
                        emit(SOURCE_TOUCH, KeyEventType.LONG_CLICK);
                        break;
                    case RKGlassTouchEvent.FORWARD_SLIDE:
                        if (listener != null) {
                            listener.onTouchSlideForward();
                        }
                        break;
                    case RKGlassTouchEvent.BACKWARD_SLIDE:
                        if (listener != null) {
                            listener.onTouchSlideBack();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The raw touch status only; clicks and slides come from onTouchEvent.
     */
    @Override
    public void onTouchPress(int status) {
        RKLogger.d("RKKeyProcessor touch status " + status);
    }

    private void emit(int source, int type) {
        RKKeyListener listener = mKeyListener;
        if (listener == null) {
            return;
        }
        if (source == SOURCE_POWER) {
            listener.onPowerKeyEvent(type);
        } else if (source == SOURCE_BACK) {
            listener.onBackKeyEvent(type);
        } else {
            listener.onTouchKeyEvent(type);
        }
    }

    /**
     * Click timing of one key, run on the main thread only.
     */
    private final class Clicker {
        private final int source;
        // a released click that waits for the click delay before it counts as single
        private Runnable pendingClick;
        // a press that counts as long once the long click time has passed
        private Runnable longClick;
        // this press has already given a double or long click
        private boolean handled;

        Clicker(int source) {
            this.source = source;
        }

        void press(boolean down) {
            if (down) {
                handled = false;
                if (pendingClick != null) {
                    mHandler.removeCallbacks(pendingClick);
                    pendingClick = null;
                    handled = true;
                    emit(source, KeyEventType.DOUBLE_CLICK);
                    return;
                }
                longClick = new Runnable() {
                    @Override
                    public void run() {
                        longClick = null;
                        handled = true;
                        emit(source, KeyEventType.LONG_CLICK);
                    }
                };
                mHandler.postDelayed(longClick, mGlassConfig.getLongClickTime());
                return;
            }
            if (longClick != null) {
                mHandler.removeCallbacks(longClick);
                longClick = null;
            }
            if (handled) {
                return;
            }
            pendingClick = new Runnable() {
                @Override
                public void run() {
                    pendingClick = null;
                    emit(source, KeyEventType.SINGLE_CLICK);
                }
            };
            mHandler.postDelayed(pendingClick, mGlassConfig.getClickDelayTime());
        }
    }
}
