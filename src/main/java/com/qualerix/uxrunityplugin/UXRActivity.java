/*
 * Hosts a UnityPlayer as the whole content view and connects launch checks, USB devices and input
 * around it. onCreate starts the player, starts ForegroundService unless the package is one of the
 * two AIR_APP_PKGNAME values, and registers listeners. initUnityService then decides whether
 * startup may go on, may ask for camera permission before creating the USB device fragment, and
 * creates the helper objects. Key, mouse and touch events go first to the controller fragment from
 * UXRVirtualCtlHelper, through UnityCallBridge callbacks with normalized coordinates, and
 * otherwise to the UnityPlayer.
 */
package com.qualerix.uxrunityplugin;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.qualerix.axr.phone.glassdevice.RKGlassDevice;
import com.qualerix.axr.phone.glassdevice.hw.GlassConfig;
import com.qualerix.axr.phone.glassdevice.hw.GlassKeyEvent;
import com.qualerix.axr.phone.glassdevice.hw.listener.RKKeyListener;
import com.qualerix.imucontrol.GyoHelper;
import com.qualerix.unitycallbridge.UnityCallBridge;
import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.base.UXRBaseFragment;
import com.qualerix.uxr.base.UXRNoAirLauncherFragment;
import com.qualerix.uxr.base.UXRPhoneFragment;
import com.qualerix.uxr.base.input.RKKeyEvent;
import com.qualerix.uxr.mobile.UXRVirtualCtlHelper;
import com.qualerix.uxr.mobile.fragment.BaseVirtualCtlFragment;
import com.qualerix.uxr.mobile.fragment.NormalFragment;
import com.qualerix.uxr.mobile.fragment.Phone3DofFragment;
import com.qualerix.uxr.mobile.fragment.WebViewFragment;
import com.qualerix.uxr.usbdevice.IUSBStatusCallback;
import com.qualerix.uxr.usbdevice.UVCCameraControl;
import com.qualerix.uxr.usbdevice.UXRUSBDeviceFragment;
import com.qualerix.uxrunityplugin.util.AirAppListener;
import com.qualerix.uxrunityplugin.util.ScreenStatusListener;
import com.qualerix.uxrvoice.VoiceControlFragment;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class UXRActivity extends Activity {

    /**
     * Created in onCreate. Every lifecycle and input override passes work to it.
     */
    protected UnityPlayer mUnityPlayer;
    private static final boolean DEBUG = BuildConfig.DEBUG;
    private static final String AIR_APP_PKGNAME = "com.qualerix.mobile.air";
    private static final String AIR_APP_PKGNAME2 = "com.inphase.itv.metaverse";
    /**
     * Used only to delay finish or exit by 2000 ms so that the toast shown just before stays
     * visible.
     */
    private static final Handler mainHandler = new Handler();
    private UXRPhoneFragment uxrPhoneFragment;
    private UXRUSBDeviceFragment uxrusbDeviceFragment;
    private ScreenStatusListener screenListener;
    private AirAppListener airAppListener;
    /**
     * Compared with getAirLauncherVersion(), which divides the VERSION_CODE extra by 100. So 180
     * accepts version codes of 18000 and above. The version name is only placed in the toast text.
     */
    private final static int MIN_VERSIONCODE_FOR_AIR = 180;
    private final static String MIN_VERSIONNAME_FOR_AIR_VERSION = "1.8.0";

    /**
     * Refreshed in each onResume and used as the divisors when pointer positions are turned into
     * 0..1 coordinates for Unity.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Height in pixels of the top button band. Pointer events inside it are swallowed when certain
     * controller fragments are active.
     */
    private int normalBtnHeight;
    private int touchAreaMarginX;

    // 控制无AIR的情况下的启动
    protected boolean ignoreAir = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        // requestWindowFeature has to come before setContentView, which is called below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mUnityPlayer = new UnityPlayer(this);
        // Both settings fall back to defaults when missing: the status bar is hidden unless
        // hide_status_bar is false, and GLES mode falls back to 1.
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        mUnityPlayer.init(glesMode, false);
        View playerView = mUnityPlayer.getView();
        setContentView(playerView);
        // Focus on the player view lets key events reach Unity.
        playerView.requestFocus();
        // initLog runs after these steps, so any log lines written earlier use LogX's previous tag
        // and level.
        startForegroundService();
        registerBroadcastListener();
        initLog();
        // initUnityService may return early and schedule finish. The USB receiver below is
        // registered in either case and is removed again in onDestroy.
        initUnityService();
        {
            IntentFilter filter = new IntentFilter();
            // Priority 1000 puts this receiver high in the order for the detach broadcast.
            filter.setPriority(1000);
            filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            UnityPlayer.currentActivity.registerReceiver(usbReceiver, filter);
        }
    }

    /**
     * The filter admits only USB_DEVICE_DETACHED. Any detach shows the toast and ends the process
     * 2 s later through killself.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogX.i(intent.getAction());
            Toast.makeText(UnityPlayer.currentActivity,getString(R.string.uxr_usbdevice_disconnected), Toast.LENGTH_LONG).show();

            mainHandler.postDelayed(()->killself(),2000);
        }
    };
    /**
     * finish() closes the activity, and System.exit(0) then ends the whole process, not just this
     * screen.
     */
    private void killself() {
        LogX.e("System will exit!!!");
        UnityPlayer.currentActivity.finish();
        System.exit(0);
    }

    @Override protected void onPause()
    {
        super.onPause();
        LogX.i("UXR Activity onPause.");

    }

    @Override protected void onResume()
    {
        super.onResume();
        // onPause does not pause the player. Pausing happens on screen off and in onDestroy.
        mUnityPlayer.resume();

        screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        screenHeight = this.getResources().getDisplayMetrics().heightPixels;

        // Read again on every resume so that a change in display size takes effect before the next
        // pointer event is normalized.
        normalBtnHeight = getResources().getDimensionPixelSize(R.dimen.qb_px_100);

        touchAreaMarginX = getResources().getDimensionPixelSize(R.dimen.qb_px_12);

        LogX.i("-uxr- DisplayMetrics: " + getResources().getDisplayMetrics().toString());
    }

    @Override protected void onDestroy ()
    {
        super.onDestroy();
        // Listeners and the USB receiver are removed before the player is paused and quit, so no
        // callback reaches a player that has already quit.
        unregisterBroadcastListener();
        unregisterReceiver(usbReceiver);
        mUnityPlayer.pause();
        mUnityPlayer.quit();
        stopForegroundService();
    }

    // Low Memory Unity
    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    // Trim Memory Unity
    @Override public void onTrimMemory(int level)
    {
        LogX.e("onTrimMemory = " +level);
        super.onTrimMemory(level);
        // Every trim level is passed to Unity as low memory, whatever its severity.
        mUnityPlayer.lowMemory();
    }

    // This ensures the layout will be correct.
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    // Notify Unity of the focus change.
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus is reported to Unity. Losing focus is not passed on.
        if (hasFocus)
        {
            mUnityPlayer.windowFocusChanged(true);
        }
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // When the gamepad is hooked, custom keys go only to the controller fragment and are
        // marked as handled, so Unity never receives them.
        if(UXRVirtualCtlHelper.getHookGamePad() && UXRVirtualCtlHelper.isCustomKey(keyCode) && UXRVirtualCtlHelper.getControllerFragment()!=null) {
            UXRVirtualCtlHelper.getControllerFragment().onKeyDown(keyCode, event);
            return true;
        }

        // WebViewFragment 自定义 keyDown 处理
        if(UXRVirtualCtlHelper.getControllerFragment() instanceof WebViewFragment) {
            if(((WebViewFragment)UXRVirtualCtlHelper.getControllerFragment()).onKeyDown(keyCode, event) )
                return true;
        }


        return mUnityPlayer.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Matches the hook in onKeyDown. Key up has no WebViewFragment step.
        if(UXRVirtualCtlHelper.getHookGamePad() && UXRVirtualCtlHelper.isCustomKey(keyCode) && UXRVirtualCtlHelper.getControllerFragment()!=null) {
            UXRVirtualCtlHelper.getControllerFragment().onKeyUp(keyCode, event);
            return true;
        }
        return mUnityPlayer.onKeyUp(keyCode, event);
    }
    @Override public boolean onTouchEvent(MotionEvent event)
    {

        // Tests that all mouse source bits are set.
        if (((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE)
                && event.getAction() == MotionEvent.ACTION_MOVE) {
            BaseVirtualCtlFragment fragment = UXRVirtualCtlHelper.getControllerFragment();
            // Converts to normalized coordinates as x = (getX + touchAreaMarginX) / screenWidth
            // and y = (normalBtnHeight + 3 * getY) / screenHeight. For example, on 1920x1080 with
            // margin 12, band 100 and a pointer at (948, 100), this gives 960/1920 = 0.5 and
            // 400/1080 ≈ 0.37.
            if(fragment!=null && fragment.getTouchCallback()!=null) {
                // 转换为归一化坐标
                fragment.getTouchCallback().setParam((event.getX()+touchAreaMarginX)/screenWidth+","+(normalBtnHeight + 3f * event.getY()) / screenHeight);
                // The event is consumed once the callback has been notified, so UnityPlayer does
                // not receive this mouse move.
                UnityCallBridge.notifyUnityCall(fragment.getTouchCallback());
                return true;
            }
        }
        else{
            if(event.getRawY()<=normalBtnHeight) {
                // Every event other than a mouse move lands here. When the raw screen Y is inside
                // the top band and the controller is a NormalFragment or a Phone3DofFragment, the
                // event is swallowed so Unity never sees presses on the button area.
                BaseVirtualCtlFragment fragment = UXRVirtualCtlHelper.getControllerFragment();
                // normal 按键区 不处理，直接消耗
                if (fragment instanceof NormalFragment || fragment instanceof Phone3DofFragment) {
                    return true;
                }
            }
        }
        return mUnityPlayer.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.onGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // 处理鼠标mouse事件
        if (((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE)
                && event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
            // Hover moves are normalized without the margin or the factor of 3 used for drags. For
            // example, (960, 540) on 1920x1080 is sent as "0.5,0.5".
            BaseVirtualCtlFragment fragment = UXRVirtualCtlHelper.getControllerFragment();
            if(fragment!=null && fragment.getHoverCallback()!=null) {
                fragment.getHoverCallback().setParam(event.getX()/screenWidth+","+event.getY()/screenHeight);
                UnityCallBridge.notifyUnityCall(fragment.getHoverCallback());
                return true;
            }
        }
        // While the gamepad is hooked, every generic motion event that reaches this point goes to
        // the controller fragment and is consumed, so onGenericMotionEvent never sees it.
        if(UXRVirtualCtlHelper.getHookGamePad() && UXRVirtualCtlHelper.getControllerFragment()!=null) {
            UXRVirtualCtlHelper.getControllerFragment().dispatchGenericMotionEvent(event);
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // normal 按键区内的鼠标事件直接消耗
        if(((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) && event.getY()<=normalBtnHeight ) {
            // Runs before any view sees the event. It swallows mouse events whose view Y is within
            // the top band, but only for NormalFragment, while onTouchEvent also covers
            // Phone3DofFragment.
            BaseVirtualCtlFragment fragment = UXRVirtualCtlHelper.getControllerFragment();
            if(fragment instanceof NormalFragment) {
                return true;
            }

        }


        return super.dispatchTouchEvent(event);
    }
    @Override public void finish ()
    {
        // The service is stopped as soon as finishing starts, and onDestroy stops it again.
        stopForegroundService();
        super.finish();
    }


    private void registerBroadcastListener(){
        screenListener = new ScreenStatusListener(this);
        // Screen off pauses the player. Only onUserPresent resumes it, so turning the screen on
        // without unlocking leaves Unity paused.
        screenListener.begin(new ScreenStatusListener.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                LogX.i("UXR Activity onScreenOn.");
            }

            @Override
            public void onScreenOff() {
                LogX.i("UXR Activity onScreenOff.");
                mUnityPlayer.pause();
            }

            @Override
            public void onUserPresent() {
                LogX.i("UXR Activity onUserPresent.");
                mUnityPlayer.resume();
            }
        });

        airAppListener = new AirAppListener(this);
        // When the listener reports onAirStart, this activity finishes and the process exits.
        airAppListener.registerListener(new AirAppListener.AirStatusListener() {
            @Override
            public void onAirStart() {
                LogX.w("App will exit!!! ");
                finish();
                System.exit(0);
            }
        });
    }

    /**
     * Needs registerBroadcastListener to have run, because both listener fields are used without a
     * null check and are then cleared.
     */
    private void unregisterBroadcastListener(){
        screenListener.unregisterListener();
        screenListener = null;

        airAppListener.uniregisterListener();
        airAppListener = null;
    }

    private void initLog() {
        LogX.setLevel(LogX.Level.INFO);
        LogX.setTag("RK-UXR");
        LogX.w("Package Name: " + getPackageName() + ", UXR SDK Version: " + BuildConfig.VERSION_NAME);
    }

    /**
     * Any exception from startService is printed and swallowed, so onCreate goes on without the
     * foreground notification.
     */
    private void startForegroundService() {
        try {
            if (!isAirApp()) {
                startService(new Intent(this, ForegroundService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopForegroundService() {
        try {
            if (!isAirApp()) {
                stopService(new Intent(this, ForegroundService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initUnityService()
    {
        LogX.i("initUnityService");
        // The two AIR_APP_PKGNAME packages skip every launch check and go straight to device
        // setup.
        if (!isAirApp()) {
            if (!ignoreAir) {
                if (!isStartedByAirApp()) {
                    // Without a launch from the launcher app, a UXRNoAirLauncherFragment is
                    // constructed but not stored, and none of the USB, phone or helper setup below
                    // runs.
                    new UXRNoAirLauncherFragment();
                    return; // 未启动 air 直接返回
                } else {
                    // The launch intent's VERSION_CODE / 100 must reach 180. A missing extra gives
                    // 0 and fails this check, and the activity finishes after 2 s.
                    if (getAirLauncherVersion() < MIN_VERSIONCODE_FOR_AIR) {
                        String toastMsg = String.format(getString(R.string.require_air_launcher_version), MIN_VERSIONNAME_FOR_AIR_VERSION);
                        Toast.makeText(UnityPlayer.currentActivity, toastMsg, Toast.LENGTH_LONG).show();
                        LogX.e(toastMsg);
                        mainHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                UnityPlayer.currentActivity.finish();
                            }

                        }, 2000);
                        return;
                    }
                }
            } else {
                // With ignoreAir set, startup needs at least two displays. Otherwise it shows the
                // disconnected toast and finishes after 2 s.
                if(!checkGlassDisplay()){
                    Toast.makeText(UnityPlayer.currentActivity, R.string.uxr_usbdevice_disconnected, Toast.LENGTH_LONG).show();
                    LogX.e(getString(R.string.uxr_usbdevice_disconnected));

                    mainHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            UnityPlayer.currentActivity.finish();
                        }

                    }, 2000);
                    return;
                }

            }
        }

        // For the matching devices, the USB fragment is created only after camera permission,
        // possibly later in onRequestPermissionsResult. The phone fragment and helpers are created
        // at once either way.
        if(needCamPmsBefUsbPms()){
            checkPermissions();
        }else{
            initUXRUSBDeviceFragment();
        }
        uxrPhoneFragment = new UXRPhoneFragment();

        initAndroidServiceForUnityifNeed();
    }

    private void initUXRUSBDeviceFragment(){
        uxrusbDeviceFragment = new UXRUSBDeviceFragment();
        // On USB connect, glass key presses are routed through registerGlassEvent. Disconnect and
        // proximity-sensor updates are only logged.
        uxrusbDeviceFragment.setUSBStatusCallback(new IUSBStatusCallback() {
            @Override
            public void onUSBConnect() {
                LogX.i("onUSBConnect");
                registerGlassEvent();
            }

            @Override
            public void onUSBDisconnect() {
                LogX.i("onUSBDisconnect");
            }

            @Override
            public void onPSensorUpdate(boolean state) {
                LogX.i("onPSensorUpdate: "+state);
            }
        });
    }

    /**
     * Scans the attached USB devices and stops at the first one whose vendor id equals
     * UXRBaseFragment.QualerixVID. If none matches, productName keeps the name of the last device
     * seen in HashMap order. With no devices it stays "unknown" and the method returns false. A
     * null product name also returns false. Otherwise it returns true when the name contains
     * either needPermissionDevName string.
     */
    public boolean needCamPmsBefUsbPms(){
        LogX.i("needCamPmsBefUsbPms");
        String needPermissionDevName = "Qualerix Air Pro+";
        String needPermissionDevName2 = "Qualerix Max Pro";
        // 获取可用 USB 设备列表，遇到 vendor_id 匹配的设备即停止
        final UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        int productId = 0;
        String productName = "unknown";
        for (String name : deviceList.keySet()) {
            UsbDevice usbDevice = deviceList.get(name);
            productId = usbDevice.getProductId();
            productName = usbDevice.getProductName();
            if(usbDevice.getVendorId()==UXRBaseFragment.QualerixVID)
                break;
        }
        LogX.i("productId: "+productId);
        LogX.i("productName: "+productName);
        if(productName != null && (productName.contains(needPermissionDevName)||productName.contains(needPermissionDevName2))) {
            return true;
        }else {
            return false;
        }
    }

    private final static int PERMISSION_REQUEST_CODE = 17;
    /**
     * Only CAMERA is requested, under request code 17, which onRequestPermissionsResult checks.
     */
    private final static String[] mPermissions = new String[]{Manifest.permission.CAMERA};
    private void checkPermissions(){
        LogX.i("checkPermissions");
        boolean allGranted = true;
        for (String perm : mPermissions) {
            if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, perm) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        LogX.i("allGranted: "+allGranted);
        if(allGranted) {
            initUXRUSBDeviceFragment();
        } else {
            // Creation of the USB fragment moves to onRequestPermissionsResult.
            requestPermissions(mPermissions, PERMISSION_REQUEST_CODE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogX.i("onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored here. An empty grantResults array leaves
        // allGranted true, so the USB fragment is created.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            LogX.i("allGranted: "+allGranted);
            // 判断权限是否全部授权
            if(allGranted) {
                initUXRUSBDeviceFragment();
            } else {
                // When permission is denied, the USB device fragment is never created for this
                // activity instance.
                Toast.makeText(UnityPlayer.currentActivity, R.string.no_camera_permission, Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    private boolean isAirApp() {
        return AIR_APP_PKGNAME.equals(getPackageName()) || AIR_APP_PKGNAME2.equals(getPackageName());
    }

    /**
     * Installs glassKeyEvent on the RKGlassDevice singleton so that glass key presses reach
     * onKeyPress below.
     */
    private void registerGlassEvent(){
        RKGlassDevice.getInstance().setRKKeyProcessor(glassKeyEvent);
    }
    GlassKeyEvent glassKeyEvent = new GlassKeyEvent() {
        @Override
        public void setGlassConfig(GlassConfig glassConfig) {

        }

        @Override
        public void init(GlassConfig glassConfig, RKKeyListener rkKeyListener) {

        }

        @Override
        public void setRKKeyListener(RKKeyListener rkKeyListener) {

        }

        @Override
        public void onKeyPress(int keyCode, boolean down) {
            LogX.i("-UXR- onKeyPress key = " +keyCode + down);
            BaseVirtualCtlFragment controllerFragment = UXRVirtualCtlHelper.getControllerFragment();
            if (down) {
                if (controllerFragment != null && controllerFragment.getKeyDownCallback() != null) {
                    // Every glass key is reported to Unity as RKKeyEvent.KEY_POWER, whatever its
                    // keyCode. Only the down or up state decides which callback is used.
                    controllerFragment.getKeyDownCallback().setParam(String.valueOf(RKKeyEvent.KEY_POWER.getInt()));
                    UnityCallBridge.notifyUnityCall(controllerFragment.getKeyDownCallback());
                }

            }else {
                if (controllerFragment != null && controllerFragment.getKeyUpCallback() != null) {
                    controllerFragment.getKeyUpCallback().setParam(String.valueOf(RKKeyEvent.KEY_POWER.getInt()));
                    UnityCallBridge.notifyUnityCall(controllerFragment.getKeyUpCallback());
                }
            }
        }

        @Override
        public void onTouchPress(int x) {
        }

        @Override
        public void onTouchEvent(int x, int y) {

        }
    };

    protected UXRPhoneFragment getUxrPhoneFragment() {
        return uxrPhoneFragment;
    }

    /**
     * Each helper is constructed once per successful initUnityService, and no reference to it is
     * kept here.
     */
    public void initAndroidServiceForUnityifNeed() {
        new UXRVirtualCtlHelper();
        new VoiceControlFragment();
        new GyoHelper();
        new UVCCameraControl();
    }

    private boolean isStartedByAirApp() {
        Intent intent = UnityPlayer.currentActivity.getIntent();
        // Single | evaluates both flag tests. The FromLauncher extra, default false, is read
        // unless both LAUNCHED_FROM_HISTORY and NEW_TASK are set. For example, a launch from
        // recents carrying both flags always returns false.
        if (((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) |
                ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0)) {
            return intent.getBooleanExtra("FromLauncher", false);
        }
        return false;
    }

    public int getAirLauncherVersion() {
        Intent intent = UnityPlayer.currentActivity.getIntent();
        int versionCode = intent.getIntExtra("VERSION_CODE", 0);
        LogX.i("Air Launcher version is " + versionCode);
        // Integer division drops the last two digits. For example, 18005 gives 180 and passes,
        // while 17999 gives 179 and fails.
        return versionCode / 100;
    }


    private boolean checkGlassDisplay(){
        DisplayManager mDisplayManager = (DisplayManager) UnityPlayer.currentActivity.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = mDisplayManager.getDisplays();

        // The check passes only when the system reports at least two displays.
        if(displays == null || displays.length < 2){
            return false;
        }
        return true;
    }


}
