/*
 * Drives the UlanDevice supplied by the UlanDevices singleton, with a UlanDelegate turning that
 * device's callbacks into ConnectListener calls. The constructor registers with UlanDevices,
 * fetches the device and hands it the delegate, so every later call goes straight to that device.
 * connect stores the address before connecting, because UlanDelegate sends its bytes as the token
 * to onConnected.
 */
package com.lorvatix.mobile.ulantoolkit.ulan;

import android.content.Context;

import com.lorvatix.mobile.ulan.wear.UlanDevice;
import com.lorvatix.mobile.ulan.wear.UlanDeviceDelegate;
import com.lorvatix.mobile.ulan.wear.UlanDevices;
import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.connection.ConnectListener;
import com.lorvatix.mobile.ulantoolkit.connection.Connection;

public final class UlanConnection extends Connection {

    ConnectListener listener;
    String address;
    private Context context;
    private UlanDevice device;
    private UlanDeviceDelegate delegate;

    public UlanConnection(Context context, ConnectListener listener) throws CodeException {
        this.context = context;
        if (listener != null) {
            this.listener = listener;
        } else {
            //default listener which does nothing
            this.listener = new NoopUlanListener(this);
        }

        this.delegate = new UlanDelegate(this);

        UlanDevices.getInstance(context).register();
        this.device = UlanDevices.getInstance(context).getUlanDevice();
        // No device means the constructor throws, so a built instance always holds a non-null
        // device.
        if (this.device == null) {
            throw new CodeException(CodeException.CFCA_ERROR_EMDEVICE_IS_NOT_SUPPORTED, "UlanDevice is null");
        }
        this.device.initDelegate(this.delegate);
    }

    @Override
    public final void sendData(byte[] apdu) {
        this.device.sendData(apdu);
    }

    @Override
    public final boolean isConnected() {
        return this.device.isConnected();
    }

    @Override
    public final void disconnect() {
        this.device.disconnect();
    }

    public final void connect(String address) throws CodeException {
        this.address = address;
        this.device.connect(address);
    }
}
