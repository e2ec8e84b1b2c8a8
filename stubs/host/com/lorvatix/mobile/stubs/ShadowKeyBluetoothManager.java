package com.lorvatix.mobile.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothManager;

/**
 * Stand-in for the phone's Bluetooth service (which can't be had here): the GATT connection state
 * it reports follows the key's link.
 */
@Implements(BluetoothManager.class)
public class ShadowKeyBluetoothManager extends ShadowBluetoothManager {

    /**
     * Ignores profile; Android throws IllegalArgumentException unless GATT or GATT_SERVER.
     */
    @Implementation
    protected int getConnectionState(BluetoothDevice device, int profile) {
        return KeyRadio.state(device.getAddress());
    }
}
