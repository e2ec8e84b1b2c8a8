/*
 * Adapts UlanDevice callbacks for UlanConnection. A connect result becomes onConnected with
 * connect type EMBEDDED_DEVICE, and its token is the stored address's bytes, or null if connect
 * never ran. A connect error is wrapped as a CodeException with code CFCA_ERROR_BLE_COMMUNICATION
 * that keeps only its message. Received data passes through unchanged, and a disconnect drops its
 * exception.
 */
package com.lorvatix.mobile.ulantoolkit.ulan;

import com.lorvatix.mobile.ulan.wear.UlanDeviceDelegate;
import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.common.ConnectType;

final class UlanDelegate implements UlanDeviceDelegate {

    private UlanConnection owner;

    UlanDelegate(UlanConnection connection) {
        this.owner = connection;
    }

    @Override
    public final void onConnected(String address, Exception exception) {
        CodeException codeException = null;
        if (exception != null) {
            codeException = new CodeException(CodeException.CFCA_ERROR_BLE_COMMUNICATION, exception.getMessage());
        }

        this.owner.listener.onConnected(
                this.owner.address != null ? this.owner.address.getBytes() : null,
                codeException,
                ConnectType.EMBEDDED_DEVICE);
    }

    @Override
    public final void onReceived(byte[] apdu, Exception exception) {
        this.owner.listener.onReceived(apdu, exception);
    }

    @Override
    public final void onDisconnected(Exception exception) {
        this.owner.listener.onDisconnected();
    }
}
