/*
 * Scales each item's content container around its centre according to how far the item is from the
 * selected slot, as reported by fraction.
 */
package com.qualerix.glass.imusdk.core.ui.recyclerview;

import android.view.View;

import com.qualerix.glass.imusdk.R;

public class ScaleTransformer implements GalleryLayoutManager.ItemTransformer {
    private static final String TAG = "ScaleTransformer";

    private static final float SCALE = 0.65f;

    private float mScale;
    private float mDiffScale;

    private View mContent;

    // when set, items keep their original size
    private boolean isScale;

    public ScaleTransformer(float scale) {
        mScale = scale;
        // Kept as the range of the interpolation so transformItem needs only one multiply.
        mDiffScale = mScale - 1.0f;
    }

    @Override
    public void transformItem(GalleryLayoutManager layoutManager, View item, float fraction) {
        mContent = item.findViewById(R.id.item_content);
        // Items with no item_content view are left untouched.
        if (mContent == null) return;
        // Centring the pivot keeps the scaled content centred within its slot.
        mContent.setPivotX(mContent.getWidth() / 2.0f);
        mContent.setPivotY(mContent.getHeight() / 2.0f);
        if (!isScale) {
            // Interpolates linearly by distance: with mScale 1.2 a fraction of 0 gives 1.2, 0.5
            // gives 1.1, and ±1 gives 1.0.
            float scale = mScale - mDiffScale * Math.abs(fraction);
            mContent.setScaleX(scale);
            mContent.setScaleY(scale);
        } else {
            mContent.setScaleX(1.f);
            mContent.setScaleY(1.f);
        }
    }

    public void setScale(boolean scale) {
        isScale = scale;
    }
}
