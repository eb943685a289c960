/*
 * Callback for USB device events: connect, disconnect, and each change of the proximity sensor
 * state, which is passed as a boolean.
 */
package com.qualerix.uxr.usbdevice;

public interface IUSBStatusCallback {

    /**
     *
     * 设备连接USB时的回调
     */
    public void onUSBConnect();

    /**
     *
     * 设备断开USB时的回调
     */
    public void onUSBDisconnect();

    /**
     *
     * 距离传感器状态变化时的回调
     * @param isBinding 距离传感器状态
     */
    public void onPSensorUpdate(boolean isBinding);

}
