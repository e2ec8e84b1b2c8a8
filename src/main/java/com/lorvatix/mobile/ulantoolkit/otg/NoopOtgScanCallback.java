/*
 * OtgListener that ignores every event; OtgDevice falls back to it when created with a null
 * callback, so its calls on scanListener need no null checks. The argument is unused.
 */
package com.lorvatix.mobile.ulantoolkit.otg;

import android.hardware.usb.UsbDevice;

import com.lorvatix.mobile.ulantoolkit.transport.otg.OtgListener;

final class NoopOtgScanCallback implements OtgListener {

    NoopOtgScanCallback(OtgDevice otgDevice) {
    }

    @Override
    public final void onScanTimeout() {
    }

    @Override
    public final void onDeviceAttached(UsbDevice device) {
    }

    @Override
    public final void onDataReceived(byte[] data) {
    }

    @Override
    public final void onConnected() {
    }

    @Override
    public final void onDisconnected() {
    }
}
