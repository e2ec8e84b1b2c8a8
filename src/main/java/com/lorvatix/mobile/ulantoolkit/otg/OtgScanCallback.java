/*
 * Every event goes to the owning OtgConnection's listener, and attach events also pick a USB
 * interface and call otgDevice.open. Each onConnected call passes the owner's pendingData as token
 * and OTG as the connect type.
 */
package com.lorvatix.mobile.ulantoolkit.otg;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.common.ConnectType;
import com.lorvatix.mobile.ulantoolkit.util.Logger2;
import com.lorvatix.mobile.ulantoolkit.transport.otg.OtgListener;

/**
 * Maps OtgDevice events onto ConnectListener; a scan timeout is reported as a failed connect.
 */
final class OtgScanCallback implements OtgListener {

    private OtgConnection owner;

    OtgScanCallback(OtgConnection connection) {
        this.owner = connection;
    }

    @Override
    public final void onScanTimeout() {
        CodeException exception = new CodeException(CodeException.CFCA_ERROR_SCAN_TIMEOUT,
                "scan time out,should open OTG device in 120 seconds");
        this.owner.listener.onConnected(this.owner.pendingData, exception, ConnectType.OTG);
    }

    @Override
    public final void onDeviceAttached(UsbDevice device) {
        // Devices with any other vendor id are dropped without a listener call.
        if (device.getVendorId() != 10367) {
            Logger2.log(OtgConnection.TAG, "UsbDevice is not ulan");
            return;
        }

        UsbInterface usbInterface = null;
        if (device.getInterfaceCount() > 0) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                if (intf == null) {
                    continue;
                }
                // The first interface with exactly two endpoints and protocol 80 wins, and
                // otherwise interface 0 is used; a device with no interfaces leaves usbInterface
                // null, so nothing is opened.
                if (intf.getEndpointCount() == 2 && intf.getInterfaceProtocol() == 80) {
                    usbInterface = intf;
                    break;
                }
            }
            if (usbInterface == null) {
                usbInterface = device.getInterface(0);
            }
        }

        if (usbInterface != null) {
            Logger2.log(OtgConnection.TAG, "Found interface" + usbInterface);
            try {
                this.owner.otgDevice.open(device, usbInterface);
            } catch (CodeException exception) {
                this.owner.listener.onConnected(this.owner.pendingData, exception, ConnectType.OTG);
            }
        }
    }

    @Override
    public final void onDataReceived(byte[] data) {
        this.owner.listener.onReceived(data, null);
    }

    @Override
    public final void onConnected() {
        this.owner.listener.onConnected(this.owner.pendingData, null, ConnectType.OTG);
    }

    @Override
    public final void onDisconnected() {
        this.owner.listener.onDisconnected();
    }
}
