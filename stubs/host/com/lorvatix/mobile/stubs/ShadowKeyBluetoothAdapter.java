package com.lorvatix.mobile.stubs;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in for the phone's Bluetooth adapter meeting the keys' radios (which can't be had here):
 * Robolectric's adapter, whose LE scans hear the keys in range.
 */
@Implements(BluetoothAdapter.class)
public class ShadowKeyBluetoothAdapter extends ShadowBluetoothAdapter {

    @RealObject
    private BluetoothAdapter adapter;

    @Implementation
    @Override
    protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(callback);
        if (started) {
            KeyRadio.advertise(adapter, callback, this);
        }
        return started;
    }
}
