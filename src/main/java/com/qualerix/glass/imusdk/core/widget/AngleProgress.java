/*
 * Draws a horizontal tilt indicator made of a faint track between 2/5 and 3/5 of the view width, a
 * centre tick, and a coloured segment with a marker that runs from the centre toward the side the
 * angle points to. Callers pass angles in degrees to updateAngle, and updateLineEnd computes the
 * pixel geometry once the view has a size, maps the angle to lineEnd and a boundary state,
 * requests a redraw and fades the whole view's alpha. onDraw reads lineEnd and lastAngle and
 * paints cached, lazily scaled icons, with a larger highlighted icon on the side whose limit has
 * been reached. Paints are created in onAttachedToWindow, so the view must be attached before it
 * draws.
 */
package com.qualerix.glass.imusdk.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.qualerix.glass.imusdk.R;

public class AngleProgress extends View {
    /**
     * X coordinate of the moving end of the coloured segment and the centre of the marker icon; it
     * stays 0 until the first accepted angle.
     */
    private float lineEnd = 0f;

    Paint paint;
    Paint basePaint;
    Paint bgPaint;

    float width = 0;
    float height = 0;

    Bitmap centerBitmap;
    Bitmap currentBitmap;
    Bitmap leftBorderUnCheckBitmap;
    Bitmap leftBorderCheckBitmap;
    Bitmap rightBorderUnCheckBitmap;
    Bitmap rightBorderCheckBitmap;

    private Context context;
    /**
     * Last angle accepted after layout. updateAngle uses it to drop small changes, and onDraw uses
     * it to choose the edge icons.
     */
    private float lastAngle = 0f;
    /**
     * Size in degrees of the band on each side of zero in which the marker moves; outside that
     * band it stays clamped at a track end.
     */
    private final static int DEGREE = 20;
    /**
     * Angles below 180 are treated as tilting left, and angles of 180 or more as tilting right,
     * wrapping down from 360.
     */
    private float totalAngle = 180;

    /**
     * Remembers whether the marker is clamped at an edge, so that repeated clamped angles do not
     * redraw or reset the alpha again.
     */
    private BoundaryDirection boundaryDirection = BoundaryDirection.CENTER;

    public enum BoundaryDirection {
        LEFT, RIGHT, CENTER
    }

    private float widthDiv2 = 0;     // 中心绘制
    private float widthMul2Div5 = 0;   // 边界左
    /**
     * With width 400 this is 400 / 10 / 20 = 2 px per degree, so a full DEGREE band moves the
     * marker by width/10, from the centre to a track end.
     */
    private float widthDiv10DivDegree = 0;   // 移动最大值计算
    private float widthMul3Div5 = 0;    // 边界右
    private float heighDiv2 = 0; // 公用高度中线
    /**
     * Lower limit of the right-hand moving band, 360 - 20 = 340.
     */
    private float m360SubDegree = 0;

    /**
     * Icon sizes converted from dp to pixels; each Div2 value is converted separately, so after
     * rounding it may not be exactly half of its pair.
     */
    private float dip2pxCenterW = 0;
    private float dip2pxCenterWDiv2 = 0;
    private float dip2pxCenterH = 0;
    private float dip2pxCenterHDiv2 = 0;
    private float dip2pxCurrent = 0;
    private float dip2pxCurrentDiv2 = 0;
    private float dip2pxUnChecked = 0;
    private float dip2pxUnCheckedDiv2 = 0;
    private float dip2pxChecked = 0;
    private float dip2pxCheckedDiv2 = 0;

    /**
     * Top-left positions of the icons, each being a track point minus half the icon size so the
     * icon is centred on that point.
     */
    private float drawCenterX = 0;
    private float drawCenterY = 0;
    private float drawCurrentY = 0;
    private float drawLeftSmallX = 0;
    private float drawLeftSmallY = 0;
    private float drawLeftBigX = 0;
    private float drawLeftBigY = 0;
    private float drawRightSmallX = 0;
    private float drawRightSmallY = 0;
    private float drawRightBigX = 0;
    private float drawRightBigY = 0;

    public AngleProgress(Context context) {
        super(context);
        this.context = context;
    }

    public AngleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AngleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The coloured segment and the base track both use a 3dp stroke; bgPaint only carries the
        // bitmap draws.
        paint = new Paint();
        paint.setColor(Color.parseColor("#ff5591ff"));
        paint.setStrokeWidth(dip2px(3f));
        basePaint = new Paint();
        basePaint.setColor(Color.parseColor("#1ad8d8d8"));
        basePaint.setStrokeWidth(dip2px(3f));
        bgPaint = new Paint();

    }

    /**
     * Ignores changes smaller than half a degree; for example, lastAngle 10 followed by 10.3 is
     * dropped. Any value passes while lastAngle is 0, including the first reading.
     */
    public void updateAngle(float angle) {
        if (Math.abs(angle - lastAngle) < 0.5 && lastAngle != 0) {
            return;
        }
        updateLineEnd(angle);
    }

    private void updateLineEnd(float angle) {
        // Reads the size only while width is still 0, so the geometry is computed once, on the
        // first call after layout, and later size changes are not picked up.
        if (width == 0) {
            width = getWidth();
            height = getHeight();
            if(width > 0){
                initCompute();
            }
        }
        // Before layout nothing is stored, including lastAngle, so the next call is not filtered.
        if(width <= 0){
            return;
        }
        lastAngle = angle;
        // Bands: [0,20) moves left, [20,180) clamps left, [180,340] clamps right and (340,360)
        // moves right.
        if (angle < totalAngle) {
            if (angle < DEGREE) {
                boundaryDirection = BoundaryDirection.CENTER;
                // Moves widthDiv10DivDegree px per degree. Width 400 gives 2 px per degree, so 10
                // degrees gives 180 and 20 degrees gives 160, the left track end.
                lineEnd = widthDiv2 - widthDiv10DivDegree * angle;
                invalidate();
                setBgAlph(angle);
            } else {
                // At the clamp the position is fixed, so the redraw and the alpha update happen
                // only when the marker first enters the LEFT state.
                lineEnd = widthMul2Div5;
                if(boundaryDirection != BoundaryDirection.LEFT){
                    invalidate();
                    setBgAlph(angle);
                    boundaryDirection = BoundaryDirection.LEFT;
                }

            }
        } else {
            if (angle > m360SubDegree) {
                boundaryDirection = BoundaryDirection.CENTER;
                // With width 400, 350 degrees gives 200 + 2 * 10 = 220, and 340 degrees would
                // reach 240, the right track end.
                lineEnd = widthDiv2 + widthDiv10DivDegree * (360 - angle);
                invalidate();
                setBgAlph(angle);
            } else {
                lineEnd = widthMul3Div5;
                if (boundaryDirection != BoundaryDirection.RIGHT) {
                    invalidate();
                    setBgAlph(angle);
                    boundaryDirection = BoundaryDirection.RIGHT;
                }

            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(width <= 0){
            return;
        }
        // Drawing order: the base track, the coloured segment from the centre to lineEnd, the
        // centre tick, then the marker centred on lineEnd.
        canvas.drawLine(widthMul2Div5, heighDiv2, widthMul3Div5, heighDiv2, basePaint);
        canvas.drawLine(widthDiv2, heighDiv2, lineEnd, heighDiv2, paint);
        canvas.drawBitmap(getCenterBitmap(), drawCenterX, drawCenterY, bgPaint);
        canvas.drawBitmap(getCurrentBitmap(), lineEnd - dip2pxCurrentDiv2, drawCurrentY, bgPaint);

        // Same angle bands as updateLineEnd; the side whose end is reached shows the larger checked
        // icon.
        if (lastAngle < totalAngle) {
            if (lastAngle < DEGREE) {
                canvas.drawBitmap(getLeftUncheckBitmap(), drawLeftSmallX, drawLeftSmallY, bgPaint);
                canvas.drawBitmap(getRightUncheckBitmap(), drawRightSmallX, drawRightSmallY, bgPaint);
            } else {
                canvas.drawBitmap(getLeftCheckBitmap(), drawLeftBigX, drawLeftBigY, bgPaint);
                canvas.drawBitmap(getRightUncheckBitmap(), drawRightSmallX, drawRightSmallY, bgPaint);
            }

        } else {
            if (lastAngle > m360SubDegree) {
                canvas.drawBitmap(getLeftUncheckBitmap(), drawLeftSmallX, drawLeftSmallY, bgPaint);
                canvas.drawBitmap(getRightUncheckBitmap(), drawRightSmallX, drawRightSmallY, bgPaint);
            } else {

                canvas.drawBitmap(getLeftUncheckBitmap(), drawLeftSmallX, drawLeftSmallY, bgPaint);
                canvas.drawBitmap(getRightCheckBitmap(), drawRightBigX, drawRightBigY, bgPaint);
            }

        }
    }

    /**
     * Scales dp by the display density and rounds by adding 0.5 before truncating; for example,
     * 3dp at density 1.5 gives 4.5 + 0.5 = 5 px. It returns 0 when there is no context.
     */
    private int dip2px(float dpValue) {
        if (context == null) {
            return 0;
        }
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private RectF getCenterDrawRectF() {

        float left = width / 2 - dip2px(2);
        float top = heighDiv2 + dip2px(6);
        float right = width / 2 + dip2px(2);
        float bottom = heighDiv2 - dip2px(6);
        return new RectF(left, top, right, bottom);
    }

    private RectF getCurrentDrawRectF(float p) {
        float left = p - dip2px(5);
        float top = heighDiv2 + dip2px(5);
        float right = p + dip2px(5);
        float bottom = heighDiv2 - dip2px(5);
        return new RectF(left, top, right, bottom);
    }

    /**
     * Fades the whole view in as the angle leaves zero. Below 3 degrees it is invisible, and
     * between 3 and 8 the alpha is linear, so 5.5 gives 0.5. The right side mirrors this: above
     * 357 it is invisible, and 354.5 gives 0.5.
     */
    private void setBgAlph(float angle) {
        if (angle < totalAngle) {
            if (angle < 3) {
                setAlpha(0f);
            } else if (angle < 8) {
                setAlpha((angle - 3) / 5);
            } else {
                setAlpha(1f);
            }
        } else {
            if (angle > 357) {
                setAlpha(0f);
            } else if (angle > 352) {
                setAlpha((357 - angle) / 5);
            } else {
                setAlpha(1f);
            }
        }
    }

    /**
     * Decodes the icon once, scales it to 6 by 14 dp and caches the scaled copy. The size fields
     * are set in initCompute, and onDraw's width check ensures that has run before any icon is
     * decoded.
     */
    private Bitmap getCenterBitmap() {
        if (centerBitmap != null) {
            return centerBitmap;
        } else {
            centerBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.icon_center);
            int width = centerBitmap.getWidth();
            int height = centerBitmap.getHeight();
            float scaleWidht = (dip2pxCenterW) / width, scaleHeight = (dip2pxCenterH) / height;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidht, scaleHeight);
            centerBitmap = Bitmap.createBitmap(centerBitmap, 0, 0, width, height, matrix, true);
            return centerBitmap;
        }
    }

    /**
     * The marker icon is scaled to a 13dp square and cached.
     */
    private Bitmap getCurrentBitmap() {
        if (currentBitmap != null) {
            return currentBitmap;
        } else {
            currentBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.icon_current);
            int width = currentBitmap.getWidth();
            int height = currentBitmap.getHeight();
            float scaleWidht = dip2pxCurrent / width, scaleHeight = dip2pxCurrent / height;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidht, scaleHeight);
            currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, width, height, matrix, true);
            return currentBitmap;
        }
    }

    /**
     * Unchecked edge icons are scaled to 18dp squares, while the checked icons below use 22dp so
     * the reached edge looks larger.
     */
    private Bitmap getLeftUncheckBitmap() {
        if (leftBorderUnCheckBitmap != null) {
            return leftBorderUnCheckBitmap;
        } else {
            leftBorderUnCheckBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_border_left_nor);
            int width = leftBorderUnCheckBitmap.getWidth();
            int height = leftBorderUnCheckBitmap.getHeight();
            float scaleWidht = dip2pxUnChecked / width, scaleHeight = dip2pxUnChecked / height;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidht, scaleHeight);
            leftBorderUnCheckBitmap = Bitmap.createBitmap(leftBorderUnCheckBitmap, 0, 0, width, height, matrix, true);
            return leftBorderUnCheckBitmap;
        }
    }

    private Bitmap getLeftCheckBitmap() {
        if (leftBorderCheckBitmap != null) {
            return leftBorderCheckBitmap;
        } else {
            leftBorderCheckBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_border_left_imu);
            int width = leftBorderCheckBitmap.getWidth();
            int height = leftBorderCheckBitmap.getHeight();
            float scaleWidht = dip2pxChecked / width, scaleHeight = dip2pxChecked / height;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidht, scaleHeight);
            leftBorderCheckBitmap = Bitmap.createBitmap(leftBorderCheckBitmap, 0, 0, width, height, matrix, true);
            return leftBorderCheckBitmap;
        }
    }

    private Bitmap getRightUncheckBitmap() {
        if (rightBorderUnCheckBitmap != null) {
            return rightBorderUnCheckBitmap;
        } else {
            rightBorderUnCheckBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_border_right_nor);
            int width = rightBorderUnCheckBitmap.getWidth();
            int height = rightBorderUnCheckBitmap.getHeight();
            float scaleWidht = dip2pxUnChecked / width, scaleHeight = dip2pxUnChecked / height;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidht, scaleHeight);
            rightBorderUnCheckBitmap = Bitmap.createBitmap(rightBorderUnCheckBitmap, 0, 0, width, height, matrix, true);
            return rightBorderUnCheckBitmap;
        }
    }

    private Bitmap getRightCheckBitmap() {
        if (rightBorderCheckBitmap != null) {
            return rightBorderCheckBitmap;
        } else {
            rightBorderCheckBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_border_right_imu);
            int width = rightBorderCheckBitmap.getWidth();
            int height = rightBorderCheckBitmap.getHeight();
            float scaleWidht = dip2pxChecked / width, scaleHeight = dip2pxChecked / height;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidht, scaleHeight);
            rightBorderCheckBitmap = Bitmap.createBitmap(rightBorderCheckBitmap, 0, 0, width, height, matrix, true);
            return rightBorderCheckBitmap;
        }
    }

    /**
     * Caches the layout numbers. For width 400 and height 100: centre 200, left end 160, right end
     * 240, 2 px per degree, and the vertical midline at 50.
     */
    private void initCompute(){
        widthDiv2 = width / 2;     // 中心绘制
        widthMul2Div5 = width * 2 / 5;   // 边界左
        widthDiv10DivDegree = width / 10 / DEGREE;   // 移动最大值计算
        widthMul3Div5 = width * 3 / 5; // 边界右
        heighDiv2 = height / 2;
        m360SubDegree = 360 - DEGREE;
        dip2pxCenterW = dip2px(6);
        dip2pxCenterWDiv2 = dip2px(3);
        dip2pxCenterH = dip2px(14);
        dip2pxCenterHDiv2 = dip2px(7);
        dip2pxCurrent = dip2px(13);
        dip2pxCurrentDiv2 = dip2px(6.5f);
        dip2pxUnChecked = dip2px(18);
        dip2pxUnCheckedDiv2 = dip2px(9);
        dip2pxChecked = dip2px(22);
        dip2pxCheckedDiv2 = dip2px(11);
        drawCenterX = this.width / 2 - dip2px(3);
        drawCenterY = heighDiv2 - dip2px(7);
        drawCurrentY = heighDiv2 - dip2px(6.5f);
        // The small left icon is centred on the left track end; the big variant below uses its own
        // half-size of 11dp.
        drawLeftSmallX = this.width * 2 / 5 - dip2px(9);
        drawLeftSmallY = heighDiv2 - dip2px(9);
        drawLeftBigX = this.width * 2 / 5 - dip2px(11);
        drawLeftBigY = heighDiv2 - dip2px(11);
        drawRightSmallX = this.width * 3 / 5 - dip2px(9);
        drawRightSmallY = heighDiv2 - dip2px(9);
        drawRightBigX = this.width * 3 / 5 - dip2px(11);
        drawRightBigY = heighDiv2 - dip2px(11);


    }


}
