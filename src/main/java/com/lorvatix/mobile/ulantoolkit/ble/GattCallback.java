/*
 * Receives Android GATT events for a BluetoothGattManager and moves its connect sequence forward,
 * reading the manager's bluetoothGatt, disconnecting and listener fields directly. A connect
 * starts service discovery, and a successful discovery calls findCharacteristics. Each finished
 * descriptor write calls enableNextNotification until it returns false, and then the listener gets
 * onConnected. Writes and notifications reach the listener as onWriteCompleted and onDataReceived.
 * A disconnect the manager did not flag as its own closes the GATT and reports onDisconnected.
 */
package com.lorvatix.mobile.ulantoolkit.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.lorvatix.mobile.ulantoolkit.apdu.ApduFormatter;
import com.lorvatix.mobile.ulantoolkit.util.Logger2;

final class GattCallback extends BluetoothGattCallback {

    private BluetoothGattManager manager;

    GattCallback(BluetoothGattManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Logger2.log(BluetoothGattManager.TAG, "onConnectionStateChange");
        // States other than connected and disconnected are ignored, and so is the status argument.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Logger2.log(BluetoothGattManager.TAG, "Connected to GATT server.");
            //peripheral connected and gatt connected, discover services
            // Attempts to discover services after successful connection.
            Logger2.log(BluetoothGattManager.TAG, "Attempting to start service discovery.");
            // Discovery starts only if the manager still holds a GATT; the lock keeps that check
            // and the call together against other code locking this same object.
            synchronized (this) {
                if (manager.bluetoothGatt != null) {
                    manager.bluetoothGatt.discoverServices();
                }
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Logger2.log(BluetoothGattManager.TAG, "Disconnected from GATT server.");
            // When disconnecting is set this branch does nothing; otherwise it runs
            // disconnect(false), closeGatt and onDisconnected in that order while holding the
            // gattCallback monitor.
            synchronized (manager.gattCallback) {
                if (!manager.disconnecting) {
                    manager.disconnect(false);
                    Logger2.log(BluetoothGattManager.TAG, "close called because remote device closed connection");
                    manager.closeGatt();
                    manager.listener.onDisconnected();
                }
            }
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Logger2.log(BluetoothGattManager.TAG, "onServicesDiscovered");
        // A failed discovery is only logged; findCharacteristics is not called, so nothing waiting
        // on it is signalled here.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Logger2.log(BluetoothGattManager.TAG, "Discovered service");
            manager.findCharacteristics();
        } else {
            Logger2.log(BluetoothGattManager.TAG, "onServicesDiscovered received: " + status);
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger2.log(BluetoothGattManager.TAG, "onCharacteristicRead");
        // Reads are only logged; no listener method is called for them.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            String s = ApduFormatter.toHexString(characteristic.getValue());
            Logger2.log(BluetoothGattManager.TAG, "Available data: " + s);
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger2.log(BluetoothGattManager.TAG, "onCharacteristicWrite status:" + status);
        Logger2.log(BluetoothGattManager.TAG, "characteristic uuid: " + characteristic.getUuid().toString());
        Logger2.log(BluetoothGattManager.TAG, "characteristic data:" + ApduFormatter.toHexString(characteristic.getValue()));
        // Called whatever the status is, so a failed write also reaches the listener as
        // onWriteCompleted.
        manager.listener.onWriteCompleted();
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Logger2.log(BluetoothGattManager.TAG, "onCharacteristicChanged");
        Logger2.log(BluetoothGattManager.TAG, "characteristic uuid: " + characteristic.getUuid().toString());
        manager.listener.onDataReceived(characteristic.getValue());
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Logger2.log(BluetoothGattManager.TAG, "onDescriptorWrite status:" + status);
        // The write status is not checked; onConnected fires after the first descriptor write for
        // which enableNextNotification returns false.
        if (!manager.enableNextNotification()) {
            Logger2.log(BluetoothGattManager.TAG, "connect ok");
            manager.listener.onConnected();
        }
    }
}
