package com.qualerix.glasssdk2;

/**
 * listener for GlassUpgrade, to get upgrade process
 */
public abstract class GlassUpgradeListener {
    /**
     * called while upgrade progress changes
     * @param progress current progress
     */
    public void onProgress(int progress){}

    /**
     * called when the upgrade has finished
     * @param result upgrade result
     */
    public void onFinish(boolean result){}

    /**
     * called on upgrade error
     * @param error error code
     */
    public void onError(int error){}
}
