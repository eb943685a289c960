/*
 * Draws a joystick base and a knob, and turns touches into knob positions clamped to a circle.
 * onSizeChanged fixes the centre and travel radius that onDraw and moveKnob share. Each touch
 * first reports its action to the action listener. Then moveKnob places the knob and redraws,
 * sends the axis pair to the key listener on every touch, and sends the 8-way event only when it
 * changes. stop centres the knob and detaches both listeners.
 */
package com.qualerix.uxr.mobile.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qualerix.uxr.mobile.utils.DensityUtils;
import com.qualerix.uxr.mobile.utils.MathUtils;

/**
 * On-screen joystick of the gamepad screen: a base and a knob that follows the finger. It reports
 * the knob's axis (-1..1 each, up positive), the 8-way direction in 45 degree sectors and the
 * touch actions.
 */
public class RockerView extends View {
    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Knob size: 20 dp converted to pixels once, which is 60 px at density 3. It is also the
     * margin kept between the knob's travel and the view edge.
     */
    private final int knobRadius;
    private Point center = new Point();
    private Point knob = new Point();
    private int radius;
    /**
     * Last direction sent, so onEvent fires only on a change; it starts at NONE and stop resets it
     * to NONE.
     */
    private RockerEvent currentEvent = RockerEvent.NONE;
    private RockerActionListener actionListener;
    private RockerOnKeyListener keyListener;

    public RockerView(Context context) {
        this(context, null);
    }

    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        knobRadius = DensityUtils.dip2px(context, 20);
        basePaint.setColor(Color.parseColor("#80606060"));
        knobPaint.setColor(Color.parseColor("#FFE0E0E0"));
    }

    public void setActionEventListener(RockerActionListener listener) {
        actionListener = listener;
    }

    public void setKeyEventListener(RockerOnKeyListener listener) {
        keyListener = listener;
    }

    /**
     * Centres the knob and drops the listeners, so nothing is reported after the screen goes.
     */
    public void stop() {
        actionListener = null;
        keyListener = null;
        currentEvent = RockerEvent.NONE;
        knob.set(center.x, center.y);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point screen = DensityUtils.getScreenSize(getContext());
        // A third of the shorter screen side; for example, 1080x2340 gives 360 px. resolveSize
        // still lets an exact or at-most spec from the parent win.
        int size = Math.min(screen.x, screen.y) / 3;
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        center = new Point(w / 2, h / 2);
        knob = new Point(center);
        // Knob travel; for example, a 360 px view with a 60 px knob gives 180 - 60 = 120. The
        // floor of 1 keeps the axis division in moveKnob off zero on tiny views.
        radius = Math.max(1, Math.min(w, h) / 2 - knobRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base radius is travel plus knob, so a knob at full travel stays just inside the
        // base.
        canvas.drawCircle(center.x, center.y, radius + knobRadius, basePaint);
        canvas.drawCircle(knob.x, knob.y, knobRadius, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action listener hears each touch before the knob moves. Cancel is handled like up,
        // so the knob recentres either way.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onAction(RockerAction.ACTION_DOWN);
                moveKnob(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                onAction(RockerAction.ACTION_MOVE);
                moveKnob(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onAction(RockerAction.ACTION_UP);
                moveKnob(center.x, center.y);
                break;
        }
        // Consuming every event, down included, is what keeps the later move and up events coming
        // to this view.
        return true;
    }

    private void onAction(RockerAction action) {
        if (actionListener != null) {
            actionListener.onAction(action);
        }
    }

    private void moveKnob(float x, float y) {
        Point touch = new Point((int) x, (int) y);
        int distance = MathUtils.getDistance(center.x, center.y, touch.x, touch.y);
        // Touches beyond the travel radius are pulled back onto the circle along the line from the
        // centre, so the knob never leaves the base.
        knob = distance > radius ? MathUtils.getPointByCutLength(center, touch, radius) : touch;
        invalidate();
        // Direction uses the raw touch, not the clamped knob. A touch exactly on the centre has no
        // angle and yields NONE.
        RockerEvent event = distance == 0 ? RockerEvent.NONE : getRockerEvent(MathUtils.getRadian(center, touch));
        if (keyListener != null) {
            // Axis values are knob offset over radius. y is centre minus knob because screen y
            // grows downward; for example, with radius 120 a knob 120 px straight above the centre
            // gives (0, 1).
            keyListener.onAxisEvent((knob.x - center.x) / (double) radius, (center.y - knob.y) / (double) radius);
            if (event != currentEvent) {
                keyListener.onEvent(event);
            }
        }
        // Updated even when no key listener is set, so a listener added later hears only the next
        // change.
        currentEvent = event;
    }

    /**
     * Screen radian (negative above the centre) to one of eight 45 degree sectors, RIGHT centred
     * on 0 degrees and going counter-clockwise.
     */
    private static RockerEvent getRockerEvent(float radian) {
        // Negating turns the screen angle into the counter-clockwise sense, and the wrap brings it
        // into 0..360.
        double degrees = -Math.toDegrees(radian);
        if (degrees < 0) {
            degrees += 360;
        }
        RockerEvent[] sectors = {RockerEvent.RIGHT, RockerEvent.RIGHT_UP, RockerEvent.UP, RockerEvent.LEFT_UP,
                RockerEvent.LEFT, RockerEvent.LEFT_DOWN, RockerEvent.DOWN, RockerEvent.RIGHT_DOWN};
        // Adding half a sector centres each sector on its direction. 90 degrees gives 112.5 / 45 =
        // 2.5, truncated to 2, which is UP. 350 degrees gives 8.27, truncated to 8, and % 8 folds
        // it back to RIGHT.
        return sectors[(int) ((degrees + 22.5) / 45) % 8];
    }

    public interface RockerOnKeyListener {
        void onEvent(RockerEvent event);

        void onAxisEvent(double x, double y);
    }

    public interface RockerActionListener {
        void onAction(RockerAction action);
    }

    public enum RockerEvent {
        LEFT, RIGHT, UP, DOWN, LEFT_UP, LEFT_DOWN, RIGHT_UP, RIGHT_DOWN, NONE
    }

    public enum RockerAction {
        ACTION_DOWN, ACTION_MOVE, ACTION_UP
    }
}
