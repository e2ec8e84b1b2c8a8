/*
 * Null-object listener: the manager passed in is not kept, and all seven callbacks return at once.
 * Whoever holds it can fire events without checking for a listener.
 */
package com.lorvatix.mobile.ulantoolkit.ble;

/**
 * Fallback used when no BleListener is given. Every event is dropped.
 */
final class DefaultBleListener implements BleListener {

    DefaultBleListener(BluetoothGattManager manager) {
    }

    @Override
    public void onDeviceFound(String bluetoothAddress, byte[] scanRecord) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onGattClosed() {
    }

    @Override
    public void onWriteCompleted() {
    }

    @Override
    public void onDataReceived(byte[] data) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onScanStopped() {
    }
}
