/*
 * Builds and updates a voice-tips overlay view. getTipsView inflates the layout once and caches
 * its text, text-group and back-group children, and setTipsContent and setLeftBackShowing then act
 * on those children. Text set before inflation is kept in mTipsContent and applied later by
 * onTipsViewAdd. onDestroy drops the cached root, so the next getTipsView call inflates a new one.
 */
package com.qualerix.glass.instruct.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualerix.glass.instruc.R;
import com.qualerix.glass.instruct.anima.BraetheInterpolator;

public class VoiceTipsImpl {

    private TextView mTipsTv;

    private View mTipsView;

    private ViewGroup mTextGroup;

    private ViewGroup mLeftBackGroup;

    /**
     * Holds the latest tip text even when no TextView exists yet, so onTipsViewAdd can apply it
     * once the view has been added.
     */
    private String mTipsContent;

    public View getTipsView(Context context) {
        // Only the first call inflates. The three lookups below run on every call and refresh the
        // cached children from the same root.
        if (mTipsView == null) {
            mTipsView = LayoutInflater.from(context).inflate(R.layout.layout_voice_tips, null);
        }
        mTextGroup = mTipsView.findViewById(R.id.voice_tips_linear_lay);
        mTipsTv = mTipsView.findViewById(R.id.voice_tips_instruct_tv);
        mLeftBackGroup = mTipsView.findViewById(R.id.voice_tips_back_lay);
        return mTipsView;
    }


    public void setTipsContent(String tipsContent) {
        this.mTipsContent = tipsContent;
        if (mTipsTv != null) {
            mTipsTv.setText(tipsContent);
        }
    }

    public void setLeftBackShowing(boolean visible) {
        if (mLeftBackGroup != null) {
            mLeftBackGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


    public void onTipsViewAdd(Context mContext) {
        if (null != mTipsView) {
            if (null != mTipsTv) {
                mTipsTv.setText(mTipsContent);
            }
        }
    }

    private void startAlphaBreathAnimation(View targetView, long duration) {

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(targetView, "alpha", 0.0f, 0.8f);
        objectAnimator.setDuration(duration);
        objectAnimator.setInterpolator(new BraetheInterpolator());
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.start();
    }

    public void onDestroy() {
        if (mTextGroup != null) {
            mTextGroup.clearAnimation();
            mTextGroup = null;
        }
        mTipsView = null;
        mTipsTv = null;
    }

}
