/*
 * Checks GlassToastUtil through ShadowToast. showToast shows a per-type icon and the message in a
 * long toast at the top, and STANDARD leaves the icon empty. showInstructToast shows the
 * instruction name in a short toast at the bottom.
 */
package com.qualerix.glass.ui.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualerix.glass.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GlassToastUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Both toast kinds put their text in the same tv_message view of the custom layout.
     */
    private static String text(Toast toast) {
        return ((TextView) toast.getView().findViewById(R.id.tv_message)).getText().toString();
    }

    @Test
    public void eachToastTypeShowsItsIconAtTheTop() {
        GlassToastType[] types = {GlassToastType.ERROR, GlassToastType.NORMAL, GlassToastType.WARNING,
                GlassToastType.BATTERY_LOW_20, GlassToastType.BATTERY_LOW_10};
        int[] icons = {R.mipmap.ic_toast_error, R.mipmap.ic_toast_normal, R.mipmap.ic_toast_warning,
                R.mipmap.ic_toast_battery_low_20, R.mipmap.ic_toast_battery_low_10};
        // types and icons are parallel arrays, so a new type must go into both at the same index.
        for (int i = 0; i < types.length; i++) {
            GlassToastUtil.showToast(context, "message " + i, types[i]);
            Toast toast = ShadowToast.getLatestToast();
            ImageView icon = toast.getView().findViewById(R.id.iv_message);
            // getCreatedFromResId gives the resource the drawable was loaded from, so any wrong
            // mipmap fails here.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals("message " + i, text(toast));
            assertEquals(Gravity.TOP, toast.getGravity());
            assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        }
        GlassToastUtil.showToast(context, "plain", GlassToastType.STANDARD);
        // STANDARD sets no drawable at all.
        assertNull(((ImageView) ShadowToast.getLatestToast().getView().findViewById(R.id.iv_message)).getDrawable());
    }

    @Test
    public void instructToastNamesTheInstructionAtTheBottom() {
        GlassToastUtil.showInstructToast(context, "next");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("next", text(toast));
        assertEquals(Gravity.BOTTOM, toast.getGravity());
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
    }
}
