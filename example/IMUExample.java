/*
 * Drives an IMUView gallery under Robolectric with hand-built game rotation vector events and key
 * events, and prints one status line per step. run() registers the sensor, builds the IMUManager
 * singleton, hooks its angle listener and mounts the gallery. head() and key() each inject one
 * input, advance the main looper through pass(), and then call print(), which reads the angle
 * field and the gallery's views.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.qualerix.glass.imusdk.R;
import com.qualerix.glass.imusdk.core.IMUManager;
import com.qualerix.glass.imusdk.core.IMUView;
import com.qualerix.glass.imusdk.core.ui.recyclerview.BaseAdapter;
import com.qualerix.glass.imusdk.core.ui.recyclerview.BaseViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Arrays;

/**
 * The IMU library's start: an IMUView gallery of six items in an activity, IMUManager built as a
 * caller builds it, and a simulated head turned through the phone's game rotation vector.
 * Run: mvn -q test -Dtest=IMUExample
 */
@RunWith(RobolectricTestRunner.class)
public class IMUExample {
    private SensorManager sensorManager;
    private Sensor rotation;
    private IMUView gallery;
    /**
     * Last angle passed to the IMUManager listener, in degrees; it is 0 until the first callback,
     * and print() always shows the latest value.
     */
    private float angle;

    /** Items: coloured tiles with a title. */
    static class ColourAdapter extends BaseAdapter<String, BaseViewHolder> {
        ColourAdapter() {
            super(0, Arrays.asList("Red", "Orange", "Yellow", "Green", "Blue", "Violet"));
        }

        @Override
        protected void convert(BaseViewHolder holder, String name) {
            holder.itemContent.getLayoutParams().width = 80;
            holder.itemContent.getLayoutParams().height = 80;
            int[] colours = {Color.RED, 0xFFFF8000, Color.YELLOW, Color.GREEN, Color.BLUE, 0xFF8000FF};
            // The colour is chosen by the name's index in the adapter data, so the six colours
            // must stay in the same order as the six names.
            holder.itemContent.setBackgroundColor(colours[mData.indexOf(name)]);
            holder.itemTitle.setText(name);
        }

        @Override
        protected void focusPosition(BaseViewHolder holder, String data) {
        }

        @Override
        protected void normalPosition(BaseViewHolder holder, String data) {
        }
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // One game rotation vector sensor is registered with the shadow SensorManager; head()
        // sends every event through this same sensor object.
        rotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        shadowOf(sensorManager).addSensor(rotation);
        Settings.Global.putInt(context.getContentResolver(), "qualerix_wakeup_imu_setting", 1);
        // With the choreographer paused, frame callbacks run only as the looper clock advances,
        // which pass() does in 16 ms slices.
        ShadowChoreographer.setPaused(true);

        // build() must run before getInstance(); the listener copies each reported angle into the
        // field that print() reads.
        IMUManager.with(context).build();
        IMUManager.getInstance().addListener(degrees -> angle = degrees);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        gallery = new IMUView(activity);
        activity.setContentView(gallery);
        gallery.setAdapter(new ColourAdapter());
        gallery.onResume();
        gallery.center(2);
        pass(500);
        print("start, centred on item 2");

        head(0, 100, "head straight ahead");
        head(30, 300, "head turned 30 degrees left");
        head(30, 600, "held there 0.6 s more");
        head(10, 1200, "head back to 10 degrees (inside the 20 degree dead zone)");
        head(-35, 300, "head turned 35 degrees right");
        head(-35, 1200, "held there 1.2 s more");
        head(0, 600, "head straight ahead");
        key(KeyEvent.KEYCODE_DPAD_LEFT, "D-pad left");
        key(KeyEvent.KEYCODE_DPAD_LEFT, "D-pad left");
        gallery.onPause();
        head(40, 600, "paused, head turned 40 degrees left");
    }

    private void head(double yawDegrees, long holdMs, String what) {
        // An upright device whose display looks at the given heading (degrees to the left).
        double c = Math.cos(Math.toRadians(yawDegrees) / 2), s = Math.sin(Math.toRadians(yawDegrees) / 2);
        // Worked example: yaw 30 gives c = 0.966 and s = 0.259, so p = 0.612 and m = -0.354. The
        // four values always form a unit quaternion, since 2p² + 2m² = c² + s² = 1. Yaw 0 gives
        // {0.5, -0.5, -0.5, 0.5}.
        float p = (float) ((c + s) / 2), m = (float) ((s - c) / 2);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{p, m, m, p}).build(), rotation);
        pass(holdMs);
        print(what);
    }

    private void key(int keyCode, String what) {
        // Only a key-up event is dispatched, with no key-down before it.
        gallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        pass(500);
        print(what);
    }

    private void pass(long ms) {
        // 500 ms runs as 31 slices of 16 ms and a last slice of 4 ms; zero or a negative value
        // advances nothing.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
        }
    }

    private void print(String what) {
        // The left indicator wins when both are visible; "none" means neither indicator view is
        // visible.
        String side = gallery.findViewById(R.id.imu_left).getVisibility() == View.VISIBLE ? "left"
                : gallery.findViewById(R.id.imu_right).getVisibility() == View.VISIBLE ? "right" : "none";
        System.out.printf("%-58s IMU angle %5.1f  selected item %d  scrolling indicator %s  guide alpha %.1f%n",
                what, angle, gallery.getRecyclerView().getCurrentSelectedPosition(), side,
                gallery.findViewById(R.id.angleProgress).getAlpha());
    }
}
