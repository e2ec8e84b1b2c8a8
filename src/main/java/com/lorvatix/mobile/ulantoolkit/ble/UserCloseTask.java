/*
 * Logs and closes the manager's GATT; unlike the remote-disconnect path in GattCallback, it calls
 * no listener method.
 */
package com.lorvatix.mobile.ulantoolkit.ble;

import com.lorvatix.mobile.ulantoolkit.util.Logger2;

final class UserCloseTask implements Runnable {

    private BluetoothGattManager manager;

    UserCloseTask(BluetoothGattManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        Logger2.log(BluetoothGattManager.TAG, "close called because user closed connection");
        manager.closeGatt();
    }
}
