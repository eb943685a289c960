/*
 * Checks how an IMUView gallery moves its selection on head turns, d-pad keys and direct calls. It
 * also checks the side guides and angle guide that follow the head, and the numbered labels. Each
 * test builds a gallery in a resumed activity and drives it by setting the game rotation vector's
 * heading. It then advances the main looper frame by frame, so animations and timed scrolls run by
 * the time the assertions read the selected position. tearDown pauses the view so the shared
 * manager stops sending it angles.
 */
package com.qualerix.glass.imusdk.core;

import static com.qualerix.glass.imusdk.core.ImuTestSupport.addSensor;
import static com.qualerix.glass.imusdk.core.ImuTestSupport.app;
import static com.qualerix.glass.imusdk.core.ImuTestSupport.idle;
import static com.qualerix.glass.imusdk.core.ImuTestSupport.look;
import static com.qualerix.glass.imusdk.core.ImuTestSupport.selected;
import static com.qualerix.glass.imusdk.core.ImuTestSupport.showGallery;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.hardware.Sensor;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualerix.glass.imusdk.R;
import com.qualerix.glass.imusdk.core.ui.recyclerview.BaseAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IMUViewTest {
    private Sensor grv;
    private IMUView view;

    @Before
    public void setUp() {
        grv = addSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        IMUManager.with(app()).build();
    }

    @After
    public void tearDown() {
        view.onPause();
    }

    private void key(int keyCode) {
        // Only the key-up event is sent, which is enough to move the selection; the 500 ms idle
        // lets the scroll finish.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(500);
    }

    private int visibility(int id) {
        return view.findViewById(id).getVisibility();
    }

    @Test
    public void turningTheHeadMovesTheSelectionAndTheGuidesFollow() {
        view = showGallery(8);
        View guide = view.findViewById(R.id.angleProgress);
        view.center(4);
        idle(500);
        assertEquals(4, selected(view));

        // The heading at 0 is the reference. Turning 30 degrees counter-clockwise moves the
        // selection down one item within 300 ms and shows the left guide at full alpha. Holding
        // the turn for a further 600 ms moves it one more item.
        look(grv, 0);
        look(grv, 30);
        idle(300);
        assertEquals(3, selected(view));
        assertEquals(View.VISIBLE, visibility(R.id.imu_left));
        assertEquals(View.GONE, visibility(R.id.imu_right));
        assertEquals(1f, guide.getAlpha(), 0.01);
        idle(600);
        assertEquals(2, selected(view));

        // Back near the centre the movement stops and the guide fades.
        look(grv, 5);
        idle(1200);
        assertEquals(2, selected(view));
        assertEquals(View.GONE, visibility(R.id.imu_left));
        assertEquals(0.4f, guide.getAlpha(), 0.01);

        look(grv, -30);
        idle(300);
        assertEquals(3, selected(view));
        assertEquals(View.VISIBLE, visibility(R.id.imu_right));
    }

    @Test
    public void thresholdsDecideWhenTheHeadMovesTheSelection() {
        view = showGallery(8);
        view.center(4);
        idle(500);
        look(grv, 0);
        // A turn of up to 20 degrees either way never moves the selection, even when held for 700
        // ms; 21 degrees is the first that does.
        for (int yaw : new int[]{19, 20, -19, -20}) {
            look(grv, yaw);
            idle(700);
            assertEquals("yaw " + yaw, 4, selected(view));
        }
        look(grv, 21);
        idle(300);
        assertEquals(3, selected(view));

        // Falling back more than 5 degrees from the peak stops the movement.
        look(grv, 60);
        look(grv, 54);
        idle(1300);
        assertEquals(3, selected(view));
        assertEquals(View.GONE, visibility(R.id.imu_left));
    }

    @Test
    public void dpadMovesTheSelectionAndSetSlowSwitchesToUpAndDown() {
        view = showGallery(3);
        // Three right presses on three items stop at the last index, 2.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(2, selected(view));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1, selected(view));

        // After setSlow, left no longer moves the selection, while up and down step it back and
        // forward.
        view.setSlow();
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1, selected(view));
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, selected(view));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, selected(view));
    }

    @Test
    public void centerAndResetKeepTheSelectionAndTheScrollListenerHearsIt() {
        view = showGallery(8);
        int[] scrolled = {-1};
        view.setImuScrollListener(position -> scrolled[0] = position);
        // The scroll listener hears the centred position.
        view.center(7);
        idle(500);
        assertEquals(7, selected(view));
        assertEquals(7, scrolled[0]);
        // With eight items, index 8 is out of range, so the adapter's current position stays at 7.
        view.center(8);
        idle(500);
        assertEquals(7, ((BaseAdapter<?, ?>) view.getRecyclerView().getAdapter()).getCurrentPosition());

        look(grv, 0);
        look(grv, 30);
        idle(300);
        assertEquals(6, selected(view));
        // After reset, looking at the same 30 degrees again moves nothing in 1300 ms, and both
        // guides stay hidden, the angle guide at alpha 0.
        view.reset();
        look(grv, 30);
        idle(1300);
        assertEquals(6, selected(view));
        assertEquals(View.GONE, visibility(R.id.imu_left));
        assertEquals(0f, view.findViewById(R.id.angleProgress).getAlpha(), 0.01);
    }

    @Test
    public void voiceLabelsNumberTheItemsAndGetIMUPositionFindsThemOnThePage() {
        view = showGallery(12);
        view.center(10);
        idle(500);
        // Item 11 carries label 12, so labels are the positions plus one.
        View item = view.getRecyclerView().getLayoutManager().findViewByPosition(11);
        TextView label = item.findViewById(R.id.item_label);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("12", label.getText().toString());
        // Labels 10, 11, 12 are on screen; in pages of nine, number 3 is label 12.
        assertEquals(12, view.getIMUPosition(3));

        // showGallery turned a different global setting on; with this one at 0, the next onResume
        // hides the labels.
        Settings.Global.putInt(app().getContentResolver(), "qualerix_wakeup_setting", 0);
        view.onResume();
        idle(100);
        assertEquals(View.GONE, label.getVisibility());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void titleWidthAndLabelMarginsFromTheLayoutKeepTheirSizeOnADenseScreen() {
        // The qualifier gives a density of 2, so 60dp becomes 120 px, 5dp becomes 10 px and 3dp
        // becomes 6 px.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new IMUView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.imutitlewidth, "60dp")
                .addAttribute(R.attr.imulabmarginleft, "5dp")
                .addAttribute(R.attr.imulabmargintop, "3dp")
                .build());
        activity.setContentView(view);
        view.setAdapter(new ImuTestSupport.TileAdapter(Arrays.asList("Item 0", "Item 1")));
        idle(100);
        View item = view.getRecyclerView().getLayoutManager().findViewByPosition(0);
        assertEquals(120, ((TextView) item.findViewById(R.id.item_title)).getMaxWidth());
        RelativeLayout.LayoutParams label = (RelativeLayout.LayoutParams) item.findViewById(R.id.item_label).getLayoutParams();
        assertEquals(10, label.leftMargin);
        assertEquals(6, label.topMargin);
    }
}
