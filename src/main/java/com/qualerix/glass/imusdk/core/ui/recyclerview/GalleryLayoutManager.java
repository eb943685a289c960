/*
 * Places adapter items end to end along one axis, each centred across it. Layout starts from an
 * anchor item and fills towards both ends; scrolling shifts all items and recycles those that
 * leave the padded area. After every layout or scroll, update records the first, last and selected
 * positions and passes each item's offset from the centre to the item transformer. Scrolling stops
 * once the first or last item reaches the centre. Jumps go through mPendingPosition, which the
 * next layout reads. Child order always matches adapter order, and the fill and scroll code rely
 * on that.
 */
package com.qualerix.glass.imusdk.core.ui.recyclerview;

import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays items out in one row (or column) and keeps the selected item, the one nearest the centre,
 * in the middle: scrolling stops when the first or the last item is centred, and a snap helper
 * brings the nearest item back to the centre when a scroll ends.
 */
public class GalleryLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {
    private final int mOrientation;
    private final OrientationHelper mHelper;
    private ItemTransformer mItemTransformer;
    private int mFirstVisiblePosition = RecyclerView.NO_POSITION;
    private int mLastVisiblePos = RecyclerView.NO_POSITION;
    private int mCurSelectedPosition = RecyclerView.NO_POSITION;
    /**
     * Position to centre on the next layout, cleared once used; NO_POSITION means keep the current
     * selection.
     */
    private int mPendingPosition = RecyclerView.NO_POSITION;

    /**
     * Changes an item's look by its signed distance from the centre, counted in item sizes.
     */
    public interface ItemTransformer {
        void transformItem(GalleryLayoutManager layoutManager, View item, float fraction);
    }

    public GalleryLayoutManager(int orientation) {
        mOrientation = orientation;
        mHelper = OrientationHelper.createOrientationHelper(this, orientation);
    }

    /**
     * Becomes the layout manager of the RecyclerView, with the item at selectedPosition centred.
     */
    public void attach(RecyclerView recyclerView, int selectedPosition) {
        // Set before setLayoutManager, whose layout request leads to onLayoutChildren reading it.
        mPendingPosition = selectedPosition;
        recyclerView.setLayoutManager(this);
        // When a drag or fling ends, the snap helper smooth scrolls the child nearest the centre
        // into place; for flings it uses this class's scroll vector.
        new LinearSnapHelper().attachToRecyclerView(recyclerView);
    }

    public void setItemTransformer(ItemTransformer itemTransformer) {
        mItemTransformer = itemTransformer;
    }

    public int getFirstVisiblePosition() {
        return mFirstVisiblePosition;
    }

    public int getLastVisiblePos() {
        return mLastVisiblePos;
    }

    public int getCurSelectedPosition() {
        return mCurSelectedPosition;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == RecyclerView.HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == RecyclerView.VERTICAL;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            // With no items, every view goes back to the recycler and all positions read
            // NO_POSITION.
            mFirstVisiblePosition = mLastVisiblePos = mCurSelectedPosition = RecyclerView.NO_POSITION;
            return;
        }
        // The anchor keeps its place across a relayout, unless a position was asked for.
        int anchor = mCurSelectedPosition;
        // MIN_VALUE means the anchor has no start to keep and must be centred.
        int anchorStart = Integer.MIN_VALUE;
        if (mPendingPosition != RecyclerView.NO_POSITION) {
            anchor = mPendingPosition;
            mPendingPosition = RecyclerView.NO_POSITION;
        } else if (getChildCount() > 0) {
            View selected = findSelectedChild();
            anchor = getPosition(selected);
            anchorStart = mHelper.getDecoratedStart(selected);
        }
        // Clamps to the item list: with 5 items, 9 becomes 4 and NO_POSITION becomes 0.
        anchor = Math.max(0, Math.min(anchor, state.getItemCount() - 1));
        // Scrapping first lets the recycler hand back the anchor's old view on the next line.
        detachAndScrapAttachedViews(recycler);
        View child = recycler.getViewForPosition(anchor);
        addView(child);
        int size = measure(child);
        if (anchorStart == Integer.MIN_VALUE) {
            // Centres the anchor: with a centre of 500 and a size of 200, it starts at 400.
            anchorStart = centre() - size / 2;
        }
        layout(child, anchorStart);
        // Both fills grow outward from the anchor, so the anchor must be added and laid out first.
        fillEnd(recycler, 0);
        fillStart(recycler, 0);
        update();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler);
    }

    @Override
    public void scrollToPosition(int position) {
        mPendingPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            // With a box from 0 to 1000 and the target at 1200 to 1400, this returns 500 - 1300 =
            // -800, moving the target until its centre meets 500.
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // Centre the target instead of only bringing it into view.
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0) {
            return null;
        }
        // A target before the first attached child lies towards the start, giving -1; any other
        // target, even one already attached, points towards the end.
        int direction = targetPosition < getPosition(getChildAt(0)) ? -1 : 1;
        return mOrientation == RecyclerView.HORIZONTAL ? new PointF(direction, 0) : new PointF(0, direction);
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler) {
        if (getChildCount() == 0 || delta == 0) {
            return 0;
        }
        int consumed = delta;
        if (delta > 0) {
            // Lays out the items the scroll will bring in before the offset, so the last item's
            // real place is known for the clamp.
            fillEnd(recycler, delta);
            View last = getChildAt(getChildCount() - 1);
            if (getPosition(last) == getItemCount() - 1) {
                // Stops the last item at the centre: with a centre of 500, a last centre of 540
                // and a delta of 100, it consumes 40; a last centre left of 500 consumes 0.
                consumed = Math.min(delta, Math.max(0, childCentre(last) - centre()));
            }
        } else {
            fillStart(recycler, -delta);
            View first = getChildAt(0);
            if (getPosition(first) == 0) {
                // Mirror case for the first item: with a centre of 500, a first centre of 460 and
                // a delta of -100, it consumes -40.
                consumed = Math.max(delta, Math.min(0, childCentre(first) - centre()));
            }
        }
        // Children move by minus the consumed amount, so a positive delta slides them towards the
        // start.
        mHelper.offsetChildren(-consumed);
        // Runs backwards so that removing a child doesn't shift the ones still to be checked; only
        // children wholly outside the padded area are removed.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (mHelper.getDecoratedEnd(child) < mHelper.getStartAfterPadding()
                    || mHelper.getDecoratedStart(child) > mHelper.getEndAfterPadding()) {
                removeAndRecycleView(child, recycler);
            }
        }
        update();
        // Returning less than was asked lets the RecyclerView see that an edge was reached.
        return consumed;
    }

    /**
     * Adds items after the last one until the space, plus extra, is filled.
     */
    private void fillEnd(RecyclerView.Recycler recycler, int extra) {
        // Needs at least one child; callers either add the anchor first or check getChildCount.
        View last = getChildAt(getChildCount() - 1);
        int position = getPosition(last) + 1;
        int start = mHelper.getDecoratedEnd(last);
        while (position < getItemCount() && start < mHelper.getEndAfterPadding() + extra) {
            View child = recycler.getViewForPosition(position++);
            addView(child);
            start += measure(child);
            // start now holds the new child's end, so its start is that value minus its size.
            layout(child, start - mHelper.getDecoratedMeasurement(child));
        }
    }

    /**
     * Adds items before the first one until the space, plus extra, is filled.
     */
    private void fillStart(RecyclerView.Recycler recycler, int extra) {
        View first = getChildAt(0);
        int position = getPosition(first) - 1;
        int end = mHelper.getDecoratedStart(first);
        while (position >= 0 && end > mHelper.getStartAfterPadding() - extra) {
            View child = recycler.getViewForPosition(position--);
            // Index 0 keeps child order equal to adapter order.
            addView(child, 0);
            end -= measure(child);
            layout(child, end);
        }
    }

    private int measure(View child) {
        measureChildWithMargins(child, 0, 0);
        return mHelper.getDecoratedMeasurement(child);
    }

    /**
     * Places a measured child at start along the row, centred across it.
     */
    private void layout(View child, int start) {
        int size = mHelper.getDecoratedMeasurement(child);
        int across = mHelper.getDecoratedMeasurementInOther(child);
        if (mOrientation == RecyclerView.HORIZONTAL) {
            // Centres the item across the row inside the padding: a height of 300, no padding and
            // an item of 100 give a top of 100.
            int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - across) / 2;
            layoutDecoratedWithMargins(child, start, top, start + size, top + across);
        } else {
            int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - across) / 2;
            layoutDecoratedWithMargins(child, left, start, left + across, start + size);
        }
    }

    private int centre() {
        // The middle of the padded area, the point every item is centred against.
        return mHelper.getStartAfterPadding() + mHelper.getTotalSpace() / 2;
    }

    private int childCentre(View child) {
        return (mHelper.getDecoratedStart(child) + mHelper.getDecoratedEnd(child)) / 2;
    }

    private View findSelectedChild() {
        View selected = null;
        int distance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int d = Math.abs(childCentre(child) - centre());
            // Strict less-than keeps the earlier child on a tie; with no children it returns null,
            // so callers only call it when children exist.
            if (d < distance) {
                distance = d;
                selected = child;
            }
        }
        return selected;
    }

    /**
     * Updates the visible and selected positions and lets the transformer change each item.
     */
    private void update() {
        if (getChildCount() == 0) {
            return;
        }
        mFirstVisiblePosition = getPosition(getChildAt(0));
        mLastVisiblePos = getPosition(getChildAt(getChildCount() - 1));
        mCurSelectedPosition = getPosition(findSelectedChild());
        if (mItemTransformer == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int size = mHelper.getDecoratedMeasurement(child);
            // Offset in item sizes: an item of size 200 with its centre at 700 against a centre of
            // 500 gives 1.0, and its left neighbour gives -1.0; a zero-size item gets 0.
            float fraction = size == 0 ? 0 : (childCentre(child) - centre()) / (float) size;
            mItemTransformer.transformItem(this, child, fraction);
        }
    }
}
