/*
 * Runs a Connection over USB OTG by delegating each operation to the shared OtgDevice, whose
 * events an OtgScanCallback forwards to the ConnectListener. connect only starts a scan. The
 * outcome arrives later as listener.onConnected, with no exception once a device opens, or with a
 * CodeException on timeout or open failure.
 */
package com.lorvatix.mobile.ulantoolkit.otg;

import android.content.Context;

import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.connection.ConnectListener;
import com.lorvatix.mobile.ulantoolkit.connection.Connection;
import com.lorvatix.mobile.ulantoolkit.transport.otg.OtgListener;

public class OtgConnection extends Connection {

    static final String TAG = OtgConnection.class.getSimpleName();
    byte[] pendingData;
    OtgDevice otgDevice;
    ConnectListener listener;
    private OtgListener scanCallback;

    public OtgConnection(Context context, ConnectListener listener) {
        this.scanCallback = new OtgScanCallback(this);
        if (listener != null) {
            this.listener = listener;
        } else {
            //default listener which does nothing
            this.listener = new NoopOtgListener(this);
        }
        // The singleton keeps the callback of the first OtgConnection created, so later
        // connections share that device and its event routing.
        this.otgDevice = OtgDevice.getInstance(context, this.scanCallback);
    }

    @Override
    public final void sendData(byte[] apdu) {
        this.otgDevice.deliverResponse(apdu);
    }

    @Override
    public final boolean isConnected() {
        return this.otgDevice.isConnected();
    }

    @Override
    public final void disconnect() {
        this.otgDevice.close();
    }

    public final void connect() throws CodeException {
        this.otgDevice.startScan();
    }

}
