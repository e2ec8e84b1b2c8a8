package com.lorvatix.mobile.ulantoolkit.transport.otg;

import android.hardware.usb.UsbDevice;

/**
 * OTG通讯接口
 */
public interface OtgListener {

    /**
     * 扫描超时
     */
    void onScanTimeout();

    /**
     * 设备已打开
     */
    void onConnected();

    /**
     * 设备已关闭或拔出
     */
    void onDisconnected();

    /**
     * OTG设备插入
     *
     * @param usbDevice OTG设备
     */
    void onDeviceAttached(UsbDevice usbDevice);

    /**
     * 接收到OTG设备发来的数据
     *
     * @param receiveData OTG设备发的数据
     */
    void onDataReceived(byte[] receiveData);
}
