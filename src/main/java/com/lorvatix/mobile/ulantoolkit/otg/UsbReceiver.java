/*
 * Turns USB attach, detach and permission-result broadcasts, received while OtgDevice.startScan
 * has it registered, into calls on the device's scanListener. An attach carrying permission, or a
 * granted permission result, becomes onDeviceAttached, which for OtgScanCallback leads to an open
 * attempt. An attach without permission requests it, and the answer returns as the custom action.
 * A detach is reported only for the device currently open. Each branch runs under this receiver's
 * monitor.
 */
package com.lorvatix.mobile.ulantoolkit.otg;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.lorvatix.mobile.ulantoolkit.util.Logger2;

final class UsbReceiver extends BroadcastReceiver {

    private OtgDevice owner;

    UsbReceiver(OtgDevice otgDevice) {
        this.owner = otgDevice;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger2.log(OtgDevice.TAG, "onReceive Action: " + action);
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            Logger2.log(OtgDevice.TAG, "ACTION_USB_DEVICE_ATTACHED");
            synchronized (this) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Without a true EXTRA_PERMISSION_GRANTED, permission is requested with a one-shot
                // PendingIntent for the custom action, which the last branch handles.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Logger2.log(OtgDevice.TAG, "OTG PERMISSION: true");
                    if (device != null) {
                        this.owner.scanListener.onDeviceAttached(device);
                    }
                } else {
                    Logger2.log(OtgDevice.TAG, "OTG PERMISSION: false");
                    this.owner.usbManager.requestPermission(device,
                            PendingIntent.getBroadcast(context, 0,
                                    new Intent("com.lorvatix.mobile.ulantoolkit.connection.otg.OTGDevice"),
                                    PendingIntent.FLAG_ONE_SHOT));
                }
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            Logger2.log(OtgDevice.TAG, "ACTION_USB_DEVICE_DETACHED");
            synchronized (this) {
                // Only a detach of the device currently open raises onDisconnected; other devices
                // are ignored.
                String deviceName = ((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))
                        .getDeviceName();
                if (this.owner.device != null && this.owner.device.getDeviceName().equals(deviceName)) {
                    // Only reports the detach; close is not called here, so the device and
                    // connection fields stay set.
                    this.owner.scanListener.onDisconnected();
                }
            }
        } else if ("com.lorvatix.mobile.ulantoolkit.connection.otg.OTGDevice".equals(action)) {
            Logger2.log(OtgDevice.TAG, "ACTION_USB_PERMISSION");
            synchronized (this) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A denied result or a missing device is dropped without any listener call.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                    this.owner.scanListener.onDeviceAttached(device);
                }
            }
        }
    }
}
