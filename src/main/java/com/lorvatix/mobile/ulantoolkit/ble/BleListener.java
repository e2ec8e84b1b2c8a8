package com.lorvatix.mobile.ulantoolkit.ble;

public interface BleListener {

    /**
     * color receives the raw scan record passed on by onLeScan.
     */
    void onDeviceFound(String bluetoothAddress, byte[] color);

    void onConnected();

    void onServicesReady();

    void onWriteCompleted();

    void onDataReceived(byte[] data);

    void onDisconnected();

    void onScanStopped();
}
