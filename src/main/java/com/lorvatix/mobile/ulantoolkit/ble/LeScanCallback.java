/*
 * Passes each BLE scan result to the manager's listener as the device address and raw scan record,
 * dropping the signal strength, while holding the manager's leScanCallback monitor.
 */
package com.lorvatix.mobile.ulantoolkit.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.lorvatix.mobile.ulantoolkit.util.Logger2;

final class LeScanCallback implements BluetoothAdapter.LeScanCallback {

    private BluetoothGattManager manager;

    LeScanCallback(BluetoothGattManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Logger2.log(BluetoothGattManager.TAG, "onLeScan");
        synchronized (manager.leScanCallback) {
            manager.listener.onDeviceFound(device.getAddress(), scanRecord);
        }
    }
}
