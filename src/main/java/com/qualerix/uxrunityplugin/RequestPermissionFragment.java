/*
 * Fragment that holds an optional PermissionListener given at construction. The public no-argument
 * constructor, which the system uses on re-creation, leaves that listener null. Its lifecycle
 * overrides only pass through to BaseFragment.
 */
package com.qualerix.uxrunityplugin;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.base.BaseFragment;
import com.unity3d.player.UnityPlayer;

public class RequestPermissionFragment extends BaseFragment {
    private PermissionListener permissionListener;
    private static final Handler mainHandler = new Handler();


    /**
     * The system re-creates the fragment with this constructor when the activity is re-created.
     */
    public RequestPermissionFragment() {
    }

    /**
     * Package-private constructor that stores the listener. A re-created instance loses it.
     */
    RequestPermissionFragment(PermissionListener listener) {
        this.permissionListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Finishes the current Unity activity, then ends the whole process with exit status 0.
     */
    private void killself() {
        LogX.e("App will exit!!!");
        UnityPlayer.currentActivity.finish();
        System.exit(0);
    }

    public interface PermissionListener {
        void onUSBPermission();
    }
}
