/*
 * Stops the LE scan registered with the manager's leScanCallback, then tells the listener
 * onScanStopped.
 */
package com.lorvatix.mobile.ulantoolkit.ble;

final class StopScanTask implements Runnable {

    private BluetoothGattManager manager;

    StopScanTask(BluetoothGattManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.bluetoothAdapter.stopLeScan(manager.leScanCallback);
        manager.listener.onScanStopped();
    }
}
