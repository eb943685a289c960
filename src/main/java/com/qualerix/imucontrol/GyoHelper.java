/*
 * Unity sets a callback. From each resume to the next pause, the fragment listens to the rotation
 * vector sensor and forwards every reading through UnityCallBridge as a comma-separated string.
 */
package com.qualerix.imucontrol;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.qualerix.unitycallbridge.Command.CallbackBean;
import com.qualerix.unitycallbridge.UnityCallBridge;
import com.qualerix.unitycallbridge.annotation.UnityMethod;
import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.unitycallbridge.annotation.UnityService;
import com.qualerix.uxr.base.UXRBaseFragment;

/**
 * The phone's own orientation for the phone-as-controller screens: while resumed, each rotation
 * vector reading goes to the Unity callback as "x,y,z,w".
 */
@UnityService("GyoHelper")
public class GyoHelper extends UXRBaseFragment implements SensorEventListener {
    private CallbackBean mOnRotationCallback;
    private SensorManager sensorManager;

    @UnityMethod
    public void setOnRotationListener(CallbackBean bean) {
        // Readings that arrive before this is set are dropped.
        mOnRotationCallback = bean;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looked up again on every resume; onPause needs it set in order to unregister.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor == null) {
            // Without the sensor nothing is registered, and the callback never fires.
            LogX.w("GyoHelper: no rotation vector sensor");
            return;
        }
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mOnRotationCallback == null) {
            return;
        }
        StringBuilder param = new StringBuilder();
        // Sends at most four values: the quaternion's x, y, z and, where present, w, for example
        // "0.1,0.2,0.3,0.9".
        for (int i = 0; i < event.values.length && i < 4; i++) {
            param.append(i == 0 ? "" : ",").append(event.values[i]);
        }
        // The same bean is reused, with its param overwritten by each reading before it is sent.
        mOnRotationCallback.setParam(param.toString());
        UnityCallBridge.notifyUnityCall(mOnRotationCallback);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
