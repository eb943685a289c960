package com.qualerix.uvc.widget;

public interface IAspectRatioView {

    /**
     * Set the aspect ratio.
     * <p/>
     * @param ratio the aspect ratio
     */
    void setAspectRatio(double ratio);
    /**
     * Alternative to setAspectRatio(double), taking the video's width and height.
     */
    void setAspectRatio(int videoWidth, int videoHeight);

    /**
     * Returns the current aspect ratio.
     *
     * @return the current aspect ratio
     */
    double getAspectRatio();

}
