/*
 * Shows a RecyclerView whose children can be shrunk and restored with an animated zoom, and which
 * can scroll an adapter position to the middle of the list. startZoom and endZoom drive one reused
 * ValueAnimator that updates mScaleFactor and mTranX/mTranY on each frame. dispatchDraw applies
 * those values as a canvas translation and a scale about the view centre, using the size taken in
 * the last onMeasure. center works out an offset from the view size and a child's size and passes
 * it to the layout manager's scrollToPositionWithOffset, adding a second posted pass for staggered
 * grids. The visible-position getters wrap Linear, Gallery and StaggeredGrid layout managers.
 */
package com.qualerix.glass.imusdk.core.ui.recyclerview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Arrays;

/**
 * <pre>
 * 功能说明：带缩放以及滚定位的RecyclerView
 *
 *      1.缩放功能通过在dispatchDraw方法中调用canvas.translate和canvas.scale实现；
 *      2.定位通过LayoutManager的scrollToPositionWithOffset方法实现
 *
 */

public class ZoomRecyclerView extends RecyclerView {
    /**
     * startZoom animates from DEFAULT_SCALE_FACTOR to this value and endZoom animates back, so the
     * children shrink to 85% and return to full size.
     */
    private static final float DEFAULT_MIN_SCALE_FACTOR = 0.85f;
    private static final float DEFAULT_SCALE_FACTOR = 1f;
    private static final int DEFAULT_SCALE_DURATION = 300;
    /**
     * These are the names of the three animated values; the update listener in newZoomAnimation
     * reads each one back by the same string, so renaming only one side breaks the lookup.
     */
    private static final String PROPERTY_SCALE = "scale";
    private static final String PROPERTY_TRANX = "tranX";
    private static final String PROPERTY_TRANY = "tranY";

    /**
     * Set to true by the animator's start callback and cleared on end or cancel; startZoom and
     * endZoom return early while it is true.
     */
    boolean isScaling = false;
    private ZoomListener mZoomListener;

    /**
     * ValueAnimator for zooming.
     */
    ValueAnimator mScaleAnimator;
    /**
     * Passed to ValueAnimator.setDuration, so the unit is milliseconds.
     */
    int mScaleDuration = DEFAULT_SCALE_DURATION; // 缩放动画时长

    float mScaleFactor = DEFAULT_SCALE_FACTOR; // 当前的缩放比例
    /**
     * zoom uses this point to shift the translation when the scale changes; it starts at 0.
     */
    float mScaleCenterX;
    float mScaleCenterY;

    float mViewWidth; // 当前控件的宽
    float mViewHeight; // 当前控件的高

    /**
     * 默认scrollToPositionWithOffset的偏移量。正值时，表示目标元素显示在屏幕的左侧。
     */
    private int mFallbackCenterOffset;

    /**
     * When set, center returns without scrolling if the position is already partly
     * (mIgnoreIfVisible) or fully (mIgnoreIfCompletelyVisible) on screen; both start false.
     */
    private boolean mIgnoreIfVisible;
    private boolean mIgnoreIfCompletelyVisible;

    /**
     * This is the canvas offset applied before scaling in dispatchDraw, and it is written only
     * through setTranslateXY from the zoom animation.
     */
    float mTranX, mTranY; //canvas translate X Y
    /**
     * Lower clamp bounds used by correctTranslateXY, computed in zoom as size times (1 - target
     * scale); with width 1000 and a target of 0.85, mMaxTranX is 150.
     */
    float mMaxTranX;
    float mMaxTranY;

    public ZoomRecyclerView(Context context) {
        this(context, null);
    }

    public ZoomRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }


    private void init(AttributeSet attrs) {
        mScaleDuration = DEFAULT_SCALE_DURATION;
        mScaleFactor = DEFAULT_SCALE_FACTOR;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec.getSize returns the spec's size whatever its mode, so under AT_MOST this is
        // the available maximum rather than the final measured size; dispatchDraw uses it for the
        // scale centre and zoom uses it for the bounds.
        mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        mViewHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // canvas的scale默认是以左上角为基准坐标。需要进行translate(mTranX,mTranY)，缩放后所有元素是全部移动了
        // 需要进行correctTranslateXY来修正移动距离
        canvas.save();
        // Translation is applied before the scale, so the offset is in unscaled pixels. Only
        // drawing is transformed; children keep their layout bounds.
        canvas.translate(mTranX, mTranY);

        // 以控件中心为缩放中心
        canvas.scale(mScaleFactor, mScaleFactor, 0.5f * mViewWidth, 0.5f * mViewHeight);

        // Scaling a 1000-wide view by 0.85 about its centre draws the children across 75 to 925,
        // leaving equal margins. Restoring straight after keeps the transform away from any
        // drawing done after dispatchDraw.
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    /***
     * 以屏幕中心为base缩小
     */
    public void startZoom() {
        // Ignored while an animation runs; zoom also checks isRunning, so a second call made
        // during the animation does nothing.
        if (isScaling) return;
        zoom(DEFAULT_SCALE_FACTOR, DEFAULT_MIN_SCALE_FACTOR);
    }

    /***
     * 以屏幕中心为base放大
     */
    public void endZoom() {
        if (isScaling) return;
        // fromScale is fixed at 0.85, whatever mScaleFactor currently is.
        zoom(DEFAULT_MIN_SCALE_FACTOR, DEFAULT_SCALE_FACTOR);
    }

    /**
     * 将某个item定位到屏幕中间
     */
    public void center(final int position) {

        if (mIgnoreIfCompletelyVisible && isCompletelyVisible(position)) return;
        if (mIgnoreIfVisible && isVisible(position)) return;

        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            // scrollToPositionWithOffset puts the item's start edge this many pixels from the
            // list's start, so half the view minus half a child centres it. Child 0's size is used
            // here, which centres the target exactly only when items share a size.
            int centerOffset = getCenterOffset(llm.getOrientation(), 0);
            llm.scrollToPositionWithOffset(position, centerOffset);

        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) layoutManager;
            int centerOffset = getCenterOffset(sglm.getOrientation(), 0);
            // This first scroll brings the target on screen using child 0's size; the posted task
            // then measures the target's own child.
            sglm.scrollToPositionWithOffset(position, centerOffset);

            // necessary for StaggeredGridLayoutManager
            post(new Runnable() {
                @Override
                public void run() {
                    // The Runnable runs later on the UI thread and reads the visible range again;
                    // if position is not within it, the loop finds no match and no further scroll
                    // happens.
                    int firstVisible = getFirstVisiblePosition();
                    int lastVisible = getLastVisiblePosition();

                    // 找出对应child，并计算偏移量
                    int targetChildIndex = 0;
                    // Child index counts from firstVisible, assuming attached children follow
                    // adapter order. The upper bound is inclusive, so the last visible item is
                    // centred too.
                    for (int i = firstVisible; i <= lastVisible; i++, targetChildIndex++) {
                        if (i == position) {
                            int centerOffset = getCenterOffset(sglm.getOrientation(),
                                    targetChildIndex);
                            sglm.scrollToPositionWithOffset(position, centerOffset);
                            break;
                        }
                    }
                }
            });
        } else {
            // Any other layout manager, or none at all, ends here, whereas the position getters
            // below return -1 when there is no manager.
            throw new UnsupportedOperationException("unsupported layout manager");
        }
    }

    /**
     * 是否完整显示，如果完整显示则不重新定位
     *
     * @param position
     * @return
     */
    public boolean isCompletelyVisible(int position) {
        int start = getFirstCompletelyVisiblePosition();
        int end = getLastCompletelyVisiblePosition();

        // The bounds are inclusive: with a fully visible range of 3 to 7, positions 3 and 7 pass
        // and 8 fails. When both getters return -1, as they do with no layout manager, every
        // position from 0 up is reported as not visible.
        if (start > position || end < position) return false;
        return true;
    }

    /**
     * 是否显示，如果显示则不重新定位
     *
     * @param position
     * @return
     */
    public boolean isVisible(int position) {
        int start = getFirstVisiblePosition();
        int end = getLastVisiblePosition();
        // Uses the same inclusive test as isCompletelyVisible, but partly shown items count.
        if (start > position || end < position) return false;
        return true;
    }

    /**
     * 获取屏幕上完全显示的第一个item的adapter position。支持LinearLayoutManager、StaggeredGridLayoutManager、GalleryLayoutManager
     */
    public int getFirstCompletelyVisiblePosition() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
        } else if (layoutManager instanceof GalleryLayoutManager) {
            // The Gallery branch calls the same getter as getFirstVisiblePosition, so for it
            // partly shown items count as well.
            return ((GalleryLayoutManager) layoutManager).getFirstVisiblePosition();
        } else {
            // Anything that is neither of the above is cast to StaggeredGridLayoutManager: a null
            // manager passes the cast and gives -1, while any other type throws
            // ClassCastException.
            StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) layoutManager;
            if (null == sglm) return -1;

            // The call returns one position per span; sorting ascending makes element 0 the
            // smallest, so spans [5, 3, 4] give 3.
            int[] positions = sglm.findFirstCompletelyVisibleItemPositions(null);
            Arrays.sort(positions);
            return positions[0];
        }
    }

    /**
     * 获得屏幕上完全显示的最后一个item的adapter position。支持LinearLayoutManager、StaggeredGridLayoutManager、GalleryLayoutManager
     */
    public int getLastCompletelyVisiblePosition() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
        } else if (layoutManager instanceof GalleryLayoutManager) {
            return ((GalleryLayoutManager) layoutManager).getLastVisiblePos();
        } else {
            StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) layoutManager;
            if (null == sglm) return -1;

            int[] positions = sglm.findLastCompletelyVisibleItemPositions(null);
            Arrays.sort(positions);
            // After sorting, the largest per-span value is last, so [9, 11, 10] gives 11.
            return positions[positions.length - 1];
        }
    }

    /**
     * 获取屏幕上第一个item的adapter position。支持LinearLayoutManager、StaggeredGridLayoutManager、GalleryLayoutManager
     */
    public int getFirstVisiblePosition() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else if (layoutManager instanceof GalleryLayoutManager) {
            return ((GalleryLayoutManager) layoutManager).getFirstVisiblePosition();
        } else {
            StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) layoutManager;
            if (null == sglm) return -1;

            int[] positions = sglm.findFirstVisibleItemPositions(null);
            Arrays.sort(positions);
            return positions[0];
        }
    }

    /**
     * 获取屏幕上最后一个item的adapter position。支持LinearLayoutManager、StaggeredGridLayoutManager、GalleryLayoutManager
     */
    public int getLastVisiblePosition() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof GalleryLayoutManager) {
            return ((GalleryLayoutManager) layoutManager).getLastVisiblePos();
        } else {
            StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) layoutManager;
            if (null == sglm) return -1;

            int[] positions = sglm.findLastVisibleItemPositions(null);
            Arrays.sort(positions);
            return positions[positions.length - 1];
        }
    }


    /**
     * 获得当前选中的元素的adapter position。仅支持GalleryLayoutManager
     *
     * @return 返回-1时说明不是 GalleryLayoutManager。否则，返回当前选中的item的adapter position
     */
    public int getCurrentSelectedPosition() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof GalleryLayoutManager) {
            return ((GalleryLayoutManager) layoutManager).getCurSelectedPosition();
        } else {
            // not implement
            return -1;
        }
    }


    /**
     * 计算LayoutManager的scrollToPositionWithOffset的offset
     *
     * @return 负值时，表示目标元素显示在屏幕的右侧或下侧。返回正值时，表示目标元素显示在屏幕的左侧或上侧。
     */
    private int getCenterOffset(int orientation, int targetChildIndex) {
        // targetChildIndex indexes attached children, not adapter positions. If no child is there,
        // the last computed offset is returned, which is 0 before any offset has been computed.
        View firstChild = getChildAt(targetChildIndex);
        if (null == firstChild) return mFallbackCenterOffset;

        Rect globalVisibleRect = new Rect();
        // getGlobalVisibleRect gives the on-screen part of this view, so a list that is partly off
        // screen centres within its visible area. For a 1080-wide visible rect and a 200-wide
        // child, the offset is 540 - 100 = 440, using integer division.
        boolean isVisible = getGlobalVisibleRect(globalVisibleRect);
        if (isVisible) {
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                mFallbackCenterOffset = globalVisibleRect.width() / 2 - firstChild.getWidth() / 2;
            } else {
                mFallbackCenterOffset = globalVisibleRect.height() / 2 - firstChild.getHeight() / 2;
            }
        } else {// no global visible rect, fall back to getWidth/2 or getHeight/2
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                mFallbackCenterOffset = getWidth() / 2 - firstChild.getWidth() / 2;
            } else {
                mFallbackCenterOffset = getHeight() / 2 - firstChild.getHeight() / 2;
            }
        }

        // The value is stored so that later calls which find no child reuse it.
        return mFallbackCenterOffset;
    }

    /**
     * 放大或缩小动画
     *
     * @param fromScale
     * @param toScale
     */
    private void zoom(float fromScale, float toScale) {
        // The animator is created once and reused; a zoom requested while it is running is dropped
        // rather than restarted.
        if (null == mScaleAnimator) newZoomAnimation();
        if (mScaleAnimator.isRunning()) return;

        // For width 1000 and toScale 0.85 this gives 1000 - 850 = 150.
        mMaxTranX = mViewWidth - toScale * mViewWidth;
        mMaxTranY = mViewHeight - toScale * mViewHeight;

        // 按照中心位置放大或缩小，计算所需的移动距离
        float tmpTranX = mTranX;
        float tmpTranY = mTranY;
        // Shifts the translation to make up for the scale change about mScaleCenterX/Y: for a
        // centre of 500 going from 1 to 0.85, the target translation rises by 75.
        tmpTranX -= mScaleCenterX * (toScale - fromScale);
        tmpTranY -= mScaleCenterY * (toScale - fromScale);
        // 矫正移动范围
        float[] translateXY = correctTranslateXY(tmpTranX, tmpTranY);
        tmpTranX = translateXY[0];
        tmpTranY = translateXY[1];

        // 设置属性动画
        PropertyValuesHolder scaleProperty = PropertyValuesHolder.ofFloat(PROPERTY_SCALE, fromScale, toScale);
        // Translation animates from its current value, while scale starts at fromScale regardless
        // of mScaleFactor.
        PropertyValuesHolder tranXProperty = PropertyValuesHolder.ofFloat(PROPERTY_TRANX, mTranX, tmpTranX);
        PropertyValuesHolder tranYProperty = PropertyValuesHolder.ofFloat(PROPERTY_TRANY, mTranY, tmpTranY);

        // setValues replaces the holders left by any earlier zoom, so each run animates only the
        // latest targets.
        mScaleAnimator.setValues(scaleProperty, tranXProperty, tranYProperty);
        mScaleAnimator.setDuration(mScaleDuration);
        mScaleAnimator.start();
    }

    private void newZoomAnimation() {
        mScaleAnimator = new ValueAnimator();
        mScaleAnimator.setInterpolator(new DecelerateInterpolator());
        mScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame copies the three interpolated values into the fields that
                // dispatchDraw reads, then invalidates to redraw; the float casts rely on every
                // holder being made with ofFloat.
                mScaleFactor = (float) valueAnimator.getAnimatedValue(PROPERTY_SCALE);
                float tranX = (float) valueAnimator.getAnimatedValue(PROPERTY_TRANX);
                float tranY = (float) valueAnimator.getAnimatedValue(PROPERTY_TRANY);
                setTranslateXY(tranX, tranY);
                invalidate();
            }
        });
        mScaleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // This runs inside start(), so isScaling is already true by the time zoom returns.
                isScaling = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // ValueAnimator also calls onAnimationEnd after a cancel, so the listener is
                // notified in that case too.
                isScaling = false;
                if (mZoomListener != null) {
                    mZoomListener.onZoomEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isScaling = false;
            }
        });
    }

    private float[] correctTranslateXY(float tmpTranX, float tmpTranY) {
        // Clamps each axis into [mMaxTranX, 0] and [mMaxTranY, 0]: values above 0 become 0, and
        // values below the bound become the bound.
        if (mScaleFactor <= 1f) return new float[]{tmpTranX, tmpTranY};

        if (tmpTranX > 0) {
            tmpTranX = 0;
        } else {
            if (tmpTranX < mMaxTranX) {
                tmpTranX = mMaxTranX;
            }
        }
        if (tmpTranY > 0) {
            tmpTranY = 0;
        } else {
            if (tmpTranY < mMaxTranY) {
                tmpTranY = mMaxTranY;
            }
        }
        return new float[]{tmpTranX, tmpTranY};
    }

    private void setTranslateXY(float tranX, float tranY) {
        mTranX = tranX;
        mTranY = tranY;
    }

    /**
     * Returns this so calls can be chained; passing null stops end notifications.
     */
    public ZoomRecyclerView setZoomListener(ZoomListener zoomListener) {
        this.mZoomListener = zoomListener;
        return this;
    }

    /**
     * Called from the animator's end callback after each zoom, in either direction.
     */
    public interface ZoomListener {
        void onZoomEnd();
    }
}
