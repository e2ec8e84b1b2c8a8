package com.lorvatix.mobile.stubs;

import android.os.Handler;
import android.os.Looper;

import com.lorvatix.mobile.ulan.wear.UlanDevice;
import com.lorvatix.mobile.ulan.wear.UlanDeviceDelegate;

import java.io.IOException;

/**
 * Stand-in for the key built into the device (which can't be had here): it carries APDUs to the
 * simulated key and posts the key's answers on the main looper, as the platform's service does.
 */
public class EmbeddedUlanDevice implements UlanDevice {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private UlanDeviceDelegate delegate;
    private boolean connected;

    @Override
    public void initDelegate(UlanDeviceDelegate delegate) {
        this.delegate = delegate;
    }

    /** An empty address takes the built-in key; any other must be its serial. */
    @Override
    public void connect(final String address) {
        handler.post(() -> {
            if (address != null && !address.isEmpty() && !address.equals(SimulatedKey.get().getSerial())) {
                delegate.onConnected(address, new IOException("no key " + address));
                return;
            }
            connected = true;
            delegate.onConnected(address, null);
        });
    }

    @Override
    public void sendData(byte[] apdu) {
        final byte[] reply = SimulatedKey.get().process(apdu);
        if (reply != null) {
            handler.post(() -> delegate.onReceived(reply, null));
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void disconnect() {
        connected = false;
        handler.post(() -> delegate.onDisconnected(null));
    }
}
