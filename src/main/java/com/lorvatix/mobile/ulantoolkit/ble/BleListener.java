/*
 * Callbacks a BLE link reports: scan results, connect, finished writes, received data, disconnect
 * and scan end.
 */
package com.lorvatix.mobile.ulantoolkit.ble;

public interface BleListener {

    void onDeviceFound(String bluetoothAddress, byte[] scanRecord);

    void onConnected();

    void onGattClosed();

    void onWriteCompleted();

    void onDataReceived(byte[] data);

    void onDisconnected();

    void onScanStopped();
}
