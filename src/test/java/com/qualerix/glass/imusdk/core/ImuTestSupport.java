package com.qualerix.glass.imusdk.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import com.qualerix.glass.imusdk.core.ui.recyclerview.BaseAdapter;
import com.qualerix.glass.imusdk.core.ui.recyclerview.BaseViewHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Sensors, a tile adapter and an IMUView in an activity, for the IMU tests. */
public final class ImuTestSupport {
    public static final int TILE_PX = 80;

    private ImuTestSupport() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    public static void send(Sensor sensor, long timestampNs, float... values) {
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(timestampNs).build(),
                sensor);
    }

    /**
     * A game rotation vector for an upright device whose display looks at the given heading
     * (degrees counter-clockwise from world X, seen from above).
     */
    public static void look(Sensor gameRotationVector, double headingDeg) {
        double c = Math.cos(Math.toRadians(headingDeg) / 2), s = Math.sin(Math.toRadians(headingDeg) / 2);
        float p = (float) ((c + s) / 2), m = (float) ((s - c) / 2);
        send(gameRotationVector, 0, p, m, m, p);
    }

    /** Lets the main looper run for ms, one frame (16 ms) at a time. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
        }
    }

    /** An IMUView with the given number of tiles in a resumed activity, IMU wake-up on. */
    public static IMUView showGallery(int count) {
        // Frames run as the clock is advanced, instead of advancing it while an animator runs.
        ShadowChoreographer.setPaused(true);
        Settings.Global.putInt(app().getContentResolver(), "qualerix_wakeup_imu_setting", 1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IMUView view = new IMUView(activity);
        activity.setContentView(view);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add("Item " + i);
        }
        view.setAdapter(new TileAdapter(items));
        view.onResume();
        idle(100);
        return view;
    }

    public static int selected(IMUView view) {
        return view.getRecyclerView().getCurrentSelectedPosition();
    }

    public static class TileAdapter extends BaseAdapter<String, BaseViewHolder> {
        public TileAdapter(List<String> data) {
            super(0, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, String bean) {
            holder.itemContent.getLayoutParams().width = TILE_PX;
            holder.itemContent.getLayoutParams().height = TILE_PX;
            holder.itemContent.setBackgroundColor(Color.GREEN);
            holder.itemTitle.setText(bean);
        }

        @Override
        protected void focusPosition(BaseViewHolder holder, String data) {
        }

        @Override
        protected void normalPosition(BaseViewHolder holder, String data) {
        }
    }
}
