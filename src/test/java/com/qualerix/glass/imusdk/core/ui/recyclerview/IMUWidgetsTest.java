/*
 * Checks the gallery's list and widgets by what they draw. Views are rendered into real bitmaps,
 * so sizes and colours are read from pixels. setUp builds a paused eight-item gallery, so the head
 * angle never moves the list while a test scrolls or zooms it by hand. sized lays out views that
 * have no parent, so they can be drawn at a chosen size.
 */
package com.qualerix.glass.imusdk.core.ui.recyclerview;

import static com.qualerix.glass.imusdk.core.ImuTestSupport.app;
import static com.qualerix.glass.imusdk.core.ImuTestSupport.idle;
import static com.qualerix.glass.imusdk.core.ImuTestSupport.showGallery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import com.qualerix.glass.imusdk.R;
import com.qualerix.glass.imusdk.core.IMUManager;
import com.qualerix.glass.imusdk.core.IMUView;
import com.qualerix.glass.imusdk.core.ui.widget.GradientColorTextView;
import com.qualerix.glass.imusdk.core.ui.widget.TagView;
import com.qualerix.glass.imusdk.core.widget.AngleProgress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The gallery's parts and widgets, drawn with real pixels; the phone has no game rotation vector. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IMUWidgetsTest {
    private IMUView view;
    private ZoomRecyclerView list;

    @Before
    public void setUp() {
        IMUManager.with(app()).build();
        view = showGallery(8);
        // Pausing keeps the manager's angles away from the list for the whole test.
        view.onPause();
        list = view.getRecyclerView();
    }

    private static Bitmap draw(View v) {
        // The bitmap matches the view's laid-out size, so a view with zero width or height cannot
        // be drawn.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static View sized(View v, int width, int height) {
        // EXACTLY specs force the given size whatever the view asks for, and layout at the origin
        // places it for drawing.
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, width, height);
        return v;
    }

    /** Length of the run of green tile pixels through the list's centre, on the centred tile's middle row. */
    private int centreTileWidth() {
        // The selected item's content view is the green tile whose middle row is scanned.
        View content = list.getLayoutManager().findViewByPosition(list.getCurrentSelectedPosition())
                .findViewById(R.id.item_content);
        int[] at = new int[2];
        content.getLocationInWindow(at);
        int y = at[1] + content.getHeight() / 2;
        // The whole window is drawn, so scaling applied by the list and by its parents shows in
        // the pixels. getLocationInWindow gives y in the same coordinates.
        Bitmap screen = draw(view.getRootView());
        int centre = list.getWidth() / 2;
        // The scan counts the centre pixel and then grows both ways while the neighbour is green,
        // the colour the test adapter paints tiles.
        int left = centre, right = centre;
        while (left > 0 && screen.getPixel(left - 1, y) == Color.GREEN) left--;
        while (right < screen.getWidth() - 1 && screen.getPixel(right + 1, y) == Color.GREEN) right++;
        return right - left + 1;
    }

    @Test
    public void zoomShrinksTheListAroundItsCentreAndBack() {
        int[] ends = {0};
        // The listener is expected to run once when the zoom-in ends and once when the zoom-out
        // ends.
        list.setZoomListener(() -> ends[0]++);
        int width = centreTileWidth();
        list.startZoom();
        idle(400);
        assertEquals(0.85f, list.mScaleFactor, 0.001);
        // The tile is drawn 0.85 times as wide, within 2 px for rounding, and the zoom-out
        // restores the exact width.
        assertEquals(0.85f * width, centreTileWidth(), 2);
        list.endZoom();
        idle(400);
        assertEquals(width, centreTileWidth());
        assertEquals(2, ends[0]);
    }

    @Test
    public void visiblePositionQueriesFollowTheGallery() {
        // At the start, items 0 and 1 are fully on screen and item 2 only partly.
        assertEquals(0, list.getCurrentSelectedPosition());
        assertEquals(0, list.getFirstVisiblePosition());
        assertEquals(1, list.getLastVisiblePosition());
        assertEquals(1, list.getLastCompletelyVisiblePosition());
        assertTrue(list.isVisible(1));
        assertFalse(list.isCompletelyVisible(2));
        view.center(5);
        idle(600);
        assertEquals(5, list.getCurrentSelectedPosition());
        // With item 5 centred, the visible range runs from 4 to 6, and item 3 is off screen.
        assertEquals(4, list.getFirstCompletelyVisiblePosition());
        assertEquals(6, list.getLastVisiblePosition());
        assertFalse(list.isVisible(3));
    }

    @Test
    public void scaleTransformerShrinksItemsWithTheirDistanceFromTheCentre() {
        View first = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.item_content);
        View second = list.getLayoutManager().findViewByPosition(1).findViewById(R.id.item_content);
        // The centred item is drawn at 1.4 and its neighbour, one item away, at 1.0.
        assertEquals(1.4f, first.getScaleX(), 0.001);
        assertEquals(1.0f, second.getScaleX(), 0.001);
        // Half an item on, both are half an item from the centre.
        list.scrollBy(70, 0);
        assertEquals(1.2f, first.getScaleX(), 0.001);
        assertEquals(1.2f, second.getScaleY(), 0.001);
    }

    @Test
    public void angleProgressDrawsTheAngleAndTheReachedBorder() {
        AngleProgress progress = view.findViewById(R.id.angleProgress);
        // Pixels are sampled on the middle row at fixed x positions, and colours are compared
        // exactly.
        int y = progress.getHeight() / 2;
        progress.updateAngle(10);
        Bitmap b = draw(progress);
        assertEquals(0xFF5591FF, b.getPixel(154, y));
        assertEquals(0xFFFFCC00, b.getPixel(144, y));
        assertEquals(0xFF7F7F7F, b.getPixel(125, y));
        assertEquals(0xFFB0B0B0, b.getPixel(195, y));

        progress.updateAngle(30);
        b = draw(progress);
        // The 30 and 330 readings are checked at x positions that mirror each other around 160:
        // 120 and 145 for 30, and 200 and 175 for 330.
        assertEquals(0xFF33CC66, b.getPixel(120, y));
        assertEquals(0xFF5591FF, b.getPixel(145, y));

        progress.updateAngle(330);
        b = draw(progress);
        assertEquals(0xFFFF9933, b.getPixel(200, y));
        assertEquals(0xFF5591FF, b.getPixel(175, y));
        assertEquals(0xFF7F7F7F, b.getPixel(125, y));

        progress.updateAngle(5.5f);
        // An angle of 5.5 sets the widget's own alpha to 0.5.
        assertEquals(0.5f, progress.getAlpha(), 0.01);
    }

    private static boolean hasGradientText(Bitmap b, int fromX, int toX) {
        // The scan returns at the first fully opaque pixel whose blue exceeds its red by more than
        // 30. That pixel is taken as the gradient text, which sets it apart from a red background
        // and from transparent pixels.
        for (int x = fromX; x < toX; x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                int c = b.getPixel(x, y);
                if (Color.alpha(c) == 255 && Color.blue(c) > Color.red(c) + 30) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void tagViewAndGradientTextDrawTheirTextInTheGradient() {
        TagView tag = new TagView(view.getContext(), "Tag");
        tag.setBgColor(Color.RED);
        Bitmap b = draw(sized(tag, 300, 200));
        // Red appears above, below and to the left of the text, so the background fills the tag.
        assertEquals(Color.RED, b.getPixel(150, 62));
        assertEquals(Color.RED, b.getPixel(150, 30));
        assertEquals(Color.RED, b.getPixel(30, 100));
        assertEquals(0, b.getPixel(1, 1)); // rounded corner
        assertTrue(hasGradientText(b, 100, 200));
        // A tag of a line's height has its background too.
        assertEquals(Color.RED, draw(sized(tag, 100, 40)).getPixel(10, 20));

        // The text is centred by hand, whatever the gravity says.
        GradientColorTextView text = new GradientColorTextView(view.getContext());
        text.setText("Gradient");
        text.setGravity(Gravity.LEFT);
        // With left gravity, gradient pixels must appear in the middle band, 60 to 140, and none
        // in the left 40 px.
        b = draw(sized(text, 200, 100));
        assertTrue(hasGradientText(b, 60, 140));
        assertFalse(hasGradientText(b, 0, 40));
    }
}
