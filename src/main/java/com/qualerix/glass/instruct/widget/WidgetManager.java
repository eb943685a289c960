/*
 * Attaches the voice-tips overlay to an Activity's content and shows or hides it, passing text and
 * back-area visibility on to a VoiceTipsImpl. The host Activity is found by checking whether the
 * held Context is an Activity. addTipsUI has to run first, because showTipsLayer and hideTipsLayer
 * find the overlay by the id it sets and do nothing when no view has that id. Hiding keeps the
 * overlay root visible and sets only its inner text group to GONE, while showing makes both
 * visible. onDestroy clears the config, the tips helper and the context, after which the overlay
 * methods return early.
 */
package com.qualerix.glass.instruct.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.qualerix.glass.instruc.R;
import com.qualerix.glass.instruct.entity.InstructConfig;
import com.qualerix.glass.instruct.util.AutoScreenUtil;

import java.lang.ref.WeakReference;

public class WidgetManager {

    private static final String TAG = "AudioAi " + WidgetManager.class.getSimpleName();

    private InstructConfig mInstructConfig;

    public VoiceTipsImpl mVoiceTips;

    /**
     * Held weakly so the manager does not keep the Context reachable. Each method reads it again
     * and returns if it has been collected.
     */
    private WeakReference<Context> mContext;

    public WidgetManager(Context context) {
        mContext = new WeakReference<>(context);
        Resources resources = context.getResources();
        AutoScreenUtil.adaptWidth(resources, 1280); // 自适应屏幕宽度
        mVoiceTips = new VoiceTipsImpl();
    }


    public void setTipsContent(String content) {
        if (null != mVoiceTips) {
            mVoiceTips.setTipsContent(content);
        }
    }

    public void setInstructConfig(InstructConfig config) {
        mInstructConfig = config;
    }

    /**
     * Adds the overlay at most once per Activity, because a view already carrying
     * voice_instruction_tips means it was added before. A Context that is not an Activity is only
     * logged.
     */
    public void addTipsUI() {
        if (mContext == null || mContext.get() == null || mVoiceTips == null) {
            return;
        }
        View tipsLayoutView = null;
        try {
            if (mContext.get() instanceof Activity) {
                tipsLayoutView = ((Activity) mContext.get()).findViewById(R.id.voice_instruction_tips);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != tipsLayoutView) {
            Log.d(TAG, "addTipsUI The Tips UI has all ready add ");
        } else {
            try {
                if (mContext.get() instanceof Activity) {
                    View tipsView = mVoiceTips.getTipsView(mContext.get());
                    if (tipsView != null) {
                        // Later findViewById calls in addTipsUI, showTipsLayer and hideTipsLayer
                        // use this id to find the overlay, so it must be set before the view is
                        // added.
                        tipsView.setId(R.id.voice_instruction_tips);
                        ((Activity) mContext.get()).addContentView(tipsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        tipsView.setFocusable(false);
                        tipsView.setEnabled(false);
                        tipsView.bringToFront();
                        // Applies text that setTipsContent stored before the TextView existed.
                        mVoiceTips.onTipsViewAdd(mContext.get());
                        Log.d(TAG, "addTipsUI new init add tipsview");
                    }
                } else {
                    Log.d(TAG, "addTipsUI context is not Activity");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setLeftBackShowing(boolean visible) {
        if (mVoiceTips != null) {
            mVoiceTips.setLeftBackShowing(visible);
        }
    }

    public void showTipsLayer() {
        if (mContext == null || mContext.get() == null || mVoiceTips == null) {
            return;
        }
        View tipsLayoutView = null;
        try {
            if (mContext.get() instanceof Activity) {
                tipsLayoutView = ((Activity) mContext.get()).findViewById(R.id.voice_instruction_tips);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != tipsLayoutView) {

            if (tipsLayoutView.getVisibility() != View.VISIBLE) {
                tipsLayoutView.setVisibility(View.VISIBLE);
            }
            View tipsRootView = tipsLayoutView.findViewById(R.id.voice_tips_linear_lay);
            if (null != tipsRootView) {
                tipsRootView.setVisibility(View.VISIBLE);
            }

        }
    }

    public void hideTipsLayer() {
        if (mContext == null || mContext.get() == null || mVoiceTips == null) {
            return;
        }
        View helpView = null;
        try {
            if (mContext.get() instanceof Activity) {
                helpView = ((Activity) mContext.get()).findViewById(R.id.voice_instruction_tips);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != helpView) {
            Log.d(TAG, "hideHelpLayer The helpView UI has all ready add ");

            // The root is made visible so that only the inner text group is hidden. The overlay's
            // other children keep whatever visibility they already had.
            if (helpView.getVisibility() != View.VISIBLE) {
                helpView.setVisibility(View.VISIBLE);
            }
            View contentLayoutView = helpView.findViewById(R.id.voice_tips_linear_lay);
            if (null != contentLayoutView) {
                contentLayoutView.setVisibility(View.GONE);
            }

        }
    }


    public void onDestroy() {
        mInstructConfig = null;
        if (mVoiceTips != null) {
            mVoiceTips.onDestroy();
            mVoiceTips = null;
        }
        // With mContext null, the first check in addTipsUI, showTipsLayer and hideTipsLayer
        // returns at once.
        mContext = null;
    }
}
