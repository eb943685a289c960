/*
 * Callback that receives each gyroscope reading, delivered as a single string.
 */
package com.qualerix.uxr.usbdevice;

public interface IImuDataCallback {

    /**
     *
     * @param imuData 当前的陀螺仪数据
     */
    public void onImuData(String imuData);
}
