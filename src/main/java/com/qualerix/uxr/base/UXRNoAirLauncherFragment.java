/*
 * Replaces Unity's screen with a no-device layout, then after three seconds finishes the activity
 * and ends the whole process.
 */
package com.qualerix.uxr.base;

import android.os.Bundle;
import android.os.Handler;

import com.qualerix.uxrunityplugin.R;
import com.unity3d.player.UnityPlayer;

public class UXRNoAirLauncherFragment extends UXRBaseFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity.setContentView(R.layout.layout_no_air_launcher);
        // The Handler binds to the looper of the thread running onCreate, so the exit runs there
        // 3000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.currentActivity.finish();
                System.exit(0);
            }
        },3000);
    }
}
