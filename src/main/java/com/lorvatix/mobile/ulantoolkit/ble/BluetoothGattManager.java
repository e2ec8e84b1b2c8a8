/*
 * Holds one process-wide wrapper around Android's BLE scanning and GATT client calls and forwards
 * its events to a single BleListener. The first getInstance checks for BLE support and an enabled
 * adapter; later calls return the same object. startScan runs a LE scan with a 120-second timeout,
 * and connectAddress opens a GATT connection. findCharacteristics picks the write characteristic
 * of one service and queues the rest for notification, and writeData sends one packet. The
 * scanning and disconnecting flags, with gattCallback used as a lock, tie the connect and
 * disconnect paths together.
 */
package com.lorvatix.mobile.ulantoolkit.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.util.Logger2;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

class BluetoothGattManager {

    private static BluetoothGattManager instance;
    /** 蓝牙适配器 */
    BluetoothAdapter bluetoothAdapter;
    /** 蓝牙适配器管理器 */
    private BluetoothManager bluetoothManager;
    /** 蓝牙连接的device地址 */
    private String deviceAddress;
    /** 蓝牙的gatt服务 */
    BluetoothGatt bluetoothGatt;
    /** 数据的写服务字段 */
    BluetoothGattCharacteristic writeCharacteristic;
    /** 数据的读(通知)服务队列 */
    LinkedBlockingQueue<BluetoothGattCharacteristic> notificationQueue = new LinkedBlockingQueue<BluetoothGattCharacteristic>();
    /** 是否处于scan状态 */
    private boolean scanning;
    /** 是否正在断开连接 */
    boolean disconnecting;

    private Context context;
    private Handler handler;

    static final String TAG = BluetoothGattManager.class.getSimpleName();
    BleListener listener;
    
    private BluetoothGattManager() {
        
    }
    
    /**
     * Only the first call builds the instance; later calls return it and ignore their context and
     * listener. Each failed check resets instance to null before throwing, so a later call tries
     * again.
     */
    public static BluetoothGattManager getInstance(Context context, BleListener listener) throws CodeException {
        if(instance == null) {
            BluetoothGattManager manager = new BluetoothGattManager();
            instance = manager;
            manager.context = context;
            // A Handler built without a looper binds to the thread making the first call, and that
            // thread then runs the scan timeout and close tasks.
            manager.handler = new Handler();
            manager.listener = listener == null ? new DefaultBleListener(manager) : listener;
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                CodeException e = new CodeException(CodeException.CFCA_ERROR_BLE_CONNECTION, "has no system feature FEATURE_BLUETOOTH_LE");
                Logger2.debug(TAG, "has no system feature FEATURE_BLUETOOTH_LE.", e);
                instance = null;
                throw e;
            }

            if(manager.bluetoothManager == null) {
                manager.bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
                if(manager.bluetoothManager == null) {
                    CodeException e = new CodeException(CodeException.CFCA_ERROR_BLE_CONNECTION, "Unable to initialize BluetoothManager.");
                    Logger2.debug(TAG, "Unable to initialize BluetoothManager.", e);
                    instance = null;
                    throw e;
                }
            }

            manager.bluetoothAdapter = manager.bluetoothManager.getAdapter();
            if(manager.bluetoothAdapter == null) {
                CodeException e = new CodeException(CodeException.CFCA_ERROR_BLE_CONNECTION, "Unable to obtain a BluetoothAdapter.");
                Logger2.debug(TAG, "Unable to obtain a BluetoothAdapter.", e);
                instance = null;
                throw e;
            } else if(!manager.bluetoothAdapter.isEnabled()) {
                CodeException e = new CodeException(CodeException.CFCA_ERROR_BLE_CONNECTION, "Bluetooth is closed.");
                Logger2.debug(TAG, "Bluetooth is closed.", e);
                instance = null;
                throw e;
            } else {
                Logger2.debug(TAG, "BluetoothLE initialized");
            }
        }

        return instance;
    }

    /** 关闭gatt并通知监听器 */
    final void closeGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        // onGattClosed is called even when no GATT was open.
        listener.onGattClosed();
    }

    final boolean enableNextNotification() {
        // Returns false only when nothing is queued. Every other path returns true, including when
        // no GATT is open and nothing was enabled.
        if (notificationQueue == null || notificationQueue.size() == 0) {
            return false;
        } else {
            BluetoothGattCharacteristic characteristic = null;

            try {
                characteristic = notificationQueue.take();
            } catch (InterruptedException e) {
                Logger2.debug(TAG, "InterruptedException", e);
                return true;
            }

            if (characteristic == null) {
                Logger2.debug(TAG, "Characteristic is null");
                return true;
            } else if (bluetoothAdapter != null && bluetoothGatt != null) {
                bluetoothGatt.setCharacteristicNotification(characteristic, true);
                // Writing ENABLE_NOTIFICATION_VALUE to this descriptor turns notifications on at
                // the device; without the descriptor only the local setting changes.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bluetoothGatt.writeDescriptor(descriptor);
                }

                return true;
            } else {
                Logger2.debug(TAG, "BluetoothAdapter not initialized");
                return true;
            }
        }
    }

    /** 在服务中找到写字段，其余字段放入通知队列 */
    final void findCharacteristics() {
        // Cleared first so characteristics from an earlier connection are not enabled again.
        notificationQueue.clear();
        // Requires bluetoothGatt to be set; because of the break below, only the first service
        // with the matching uuid is used.
        for (BluetoothGattService service : bluetoothGatt.getServices()) {
            if (!"0000cb01-0000-1000-8000-00805f9b34fb".equalsIgnoreCase(service.getUuid().toString())) {
                continue;
            }
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ("0000cd20-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())) {
                    writeCharacteristic = characteristic;
                    // Packets are sent as writes without response.
                    writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    continue;
                }
                try {
                    notificationQueue.put(characteristic);
                } catch (InterruptedException e) {
                    Logger2.debug(TAG, "InterruptedException", e);
                }
            }
            // Enables only the first queued characteristic; the rest stay queued for later
            // enableNextNotification calls.
            enableNextNotification();
            break;
        }
    }

    /**
     * Also the lock that orders connectGatt in connectAddress against the onDisconnected report in
     * disconnect.
     */
    final BluetoothGattCallback gattCallback = new GattCallback(this);
    
    /**
     * One shared instance, so stopScan can cancel the timeout that startScan posted.
     */
    private final Runnable scanTimeoutTask = new StopScanTask(this);
    
    final BluetoothAdapter.LeScanCallback leScanCallback = new LeScanCallback(this);

    /**
     * Expects findCharacteristics to have set writeCharacteristic; null or empty data, or no open
     * GATT, writes nothing.
     */
    public final void writeData(byte[] data) {
        if(bluetoothGatt != null && data != null && data.length != 0) {
            writeCharacteristic.setValue(data);
            bluetoothGatt.writeCharacteristic(writeCharacteristic);
        }
    }

    public final void disconnect(boolean userInvoked) {
        // Set before any teardown so the report at the end sees it, unless connectAddress clears
        // it first.
        disconnecting = true;
        Logger2.debug(TAG, "disconnecting ");
        if (scanning) {
            Logger2.debug(TAG, "disconnect():isScanning ");
            stopScan();
        }

        if (bluetoothAdapter != null && bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        } else {
            Logger2.debug(TAG, "Not Connected!");
        }

        // Posts UserCloseTask 10 ms later on this manager's handler, for both user and reconnect
        // disconnects.
        handler.postDelayed(new UserCloseTask(this), 10);
        if (userInvoked) {
            // Locks gattCallback, as connectAddress does around connectGatt. Reports only if
            // disconnecting is still set at that point.
            synchronized (gattCallback) {
                if (disconnecting) {
                    listener.onDisconnected();
                }
            }
        }

    }

    public final boolean isConnected() {
        Logger2.debug(TAG, "isConnected() ");
        // False until connectAddress has stored an address.
        if (bluetoothManager != null && bluetoothAdapter != null
                && deviceAddress != null) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
            int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
            // Any state but disconnected, including connecting, counts as connected.
            if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                return true;
            }
        }

        return false;
    }

    public final boolean connectAddress(String address) {
        if (bluetoothAdapter == null || address == null) {
            Logger2.info(TAG, "BluetoothAdapter not initialized or unspecified address");
            return false;
        }

        // An earlier GATT is closed before the new connectGatt call replaces the reference.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            Logger2.debug(TAG, "connectAddress(): bluetoothGatt != null");
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        synchronized (gattCallback) {
            // autoConnect false asks for a direct connection to the device now.
            bluetoothGatt = device.connectGatt(context, false, gattCallback);
        }

        Logger2.debug(TAG, "Trying to create a new connection.");
        deviceAddress = address;
        // Cleared so a later disconnect reports the new drop.
        disconnecting = false;
        return true;
    }

    public final void startScan() throws CodeException {
        // A second call during a scan returns without posting another timeout.
        if (scanning) {
            return;
        }
        scanning = true;
        if(handler != null) {
            // After 120000 ms the timeout task runs unless stopScan has removed it.
            handler.postDelayed(scanTimeoutTask, 120 * 1000);
        }

        if(bluetoothGatt != null) {
            // Any open GATT is closed and dropped before scanning for a new device.
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        if (!bluetoothAdapter.startLeScan(leScanCallback)) {
            // Clears scanning and the timeout, so a later call starts a new scan.
            stopScan();
            CodeException e = new CodeException(CodeException.CFCA_ERROR_BLE_CONNECTION, "startLeScan failed");
            Logger2.debug(TAG, "bluetoothAdapter.startLeScan failed", e);
            throw e;
        }
    }

    public final void stopScan() {
        // Can run when no scan is active: it clears the flag, removes any pending timeout and asks
        // the adapter to stop.
        scanning = false;
        if(handler != null) {
            handler.removeCallbacks(scanTimeoutTask);
        }

        if(bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }

    }
}
