package com.lorvatix.mobile.ulantoolkit.transport.otg;

import android.hardware.usb.UsbDevice;

/**
 * OTG通讯接口
 */
public interface OtgListener {

    /**
     * 打开接口
     */
    void onOpen();

    /**
     * 关闭接口
     */
    void onClose();

    /**
     * 发生错误接口
     */
    void onError();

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
