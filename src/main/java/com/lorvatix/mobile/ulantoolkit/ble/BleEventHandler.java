/*
 * Turns BluetoothGattManager events into BleConnection state changes and listener calls. Scan
 * results are parsed as advertisement entries. A device becomes the target when its 0x03 entry
 * equals uuidMarker and, if a keyId is set, its 0xFF entry equals keyId; scanning then stops and a
 * connect to its address is posted. Connect, disconnect, write and close events update the
 * connectRequested, connectScheduled and sending flags that BleConnection also reads.
 */
package com.lorvatix.mobile.ulantoolkit.ble;

import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.common.ConnectType;
import com.lorvatix.mobile.ulantoolkit.util.Logger2;

final class BleEventHandler implements BleListener {

	private BleConnection connection;
	BleEventHandler(BleConnection connection) {
		this.connection=connection;
	}

	@Override
	public void onScanStopped() {
		CodeException e = new CodeException(CodeException.CFCA_ERROR_SCAN_TIMEOUT,
				"scan time out,should open bluetooth device in 120 seconds");
		// A scan timeout is reported through onConnected with the error and the requested keyId
		// rather than a device id.
		connection.gatt.stopScan();
		connection.listener.onConnected(connection.keyId, e, ConnectType.BLE);
	}

	@Override
	public void onDeviceFound(String deviceAddress, byte[] scanRecord) {
		byte[] uuid = parseByte(scanRecord,(byte) 0x03);
		boolean uuidMatch = matchUuid(uuid);
		if (uuidMatch) {
			Logger2.debug(BleConnection.TAG, "uuid matched");

			byte[] devId = parseByte(scanRecord, (byte) 0xFF);

			// A null or empty keyId accepts any device with the matching uuid.
			if (connection.keyId != null) {
				if (connection.keyId.length != 0) {
					boolean keyIdMatch = matchKeyId(devId);
					if (!keyIdMatch) {
						Logger2.debug(BleConnection.TAG, "keyid unmatch");
						return;
					}
				}
			}

			connection.deviceId = devId;

			// The connect runs on the main looper 10 ms later.
			if (!connection.connectScheduled) {
				connection.connectScheduled = true;
				connection.gatt.stopScan();
				connection.handler.postDelayed(new ConnectAddressTask(
						connection, deviceAddress), 10);
			}
		} else {
			Logger2.debug(BleConnection.TAG, "uuid unmatch");
		}
	}

	/**
	 * 解析广播包中的相应字段内容
	 * @param scanRecord
	 * @param searchType
	 * @return
	 */
	private byte[] parseByte(byte[] scanRecord, byte searchType) {
		

		// Each entry is a length byte, a type byte, then length minus one data bytes. Example: {02
		// 01 06 03 03 AA BB} skips the type 01 entry to index 3, finds type 03 and returns {AA
		// BB}. Returns null when the type is absent, a zero length ends the record, or an entry
		// would run past the end.
		int index = 0;
		int length = 0;
		int type = 0;
		byte[] result = null;
		while (index < scanRecord.length) {
			length = scanRecord[index] & 0xFF;
			if (length == 0 || index + length >= scanRecord.length) {
				break;
			}
			// Both type and searchType are sign-extended, so a searchType of 0xFF matches a raw
			// byte of 0xFF.
			type = scanRecord[index + 1];
			if (searchType == type) {
				result = new byte[length - 1];
				System.arraycopy(scanRecord, index+2, result, 0, length - 1);
				break;
			}
			// 下一条广播信息
			index = index + length + 1;
		}
		
		return result;
	}
	
	/**
	 * 匹配UUID
	 * @param data
	 * @return
	 */
    private boolean matchUuid(byte[] data) {
    	byte[] globalUuid = BleConnection.uuidMarker;
    	boolean result = false;
		if (data != null && globalUuid != null 
				&& data.length == globalUuid.length) {
			result = true;
			for (int i = 0; i < globalUuid.length; i++) {
				if (data[i] != globalUuid[i]) {
					result = false;
					break;
				}
			}
		}
		return result;
    }

    /**
     * 匹配KeyId
     * @param data
     * @return
     */
	private boolean matchKeyId(byte[] data) {

		boolean result = false;
		if (data != null && connection.keyId != null
				&& data.length == connection.keyId.length) {
			result = true;
			for (int i = 0; i < connection.keyId.length; i++) {
				if (data[i] != connection.keyId[i]) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * get data from gatt
	 */
	@Override
	public void onDataReceived(byte[] data) {
		// Incoming data reaches the listener through onReceived with a null exception.
		connection.listener.onReceived(data, null);
	}

	@Override
	public void onConnected() {
		connection.connectRequested = false;
		connection.connectScheduled = false;
		// Success is reported through onConnected with a null exception. Clearing connectRequested
		// makes a later drop report onDisconnected.
		connection.listener.onConnected(connection.deviceId, null, ConnectType.BLE);
	}

	@Override
	public void onDisconnected() {
		connection.connectScheduled = false;
		// After a user disconnect or a completed connect the drop is reported; while a connect is
		// pending it reconnects instead.
		if (!connection.connectRequested) {
			connection.listener.onDisconnected();
		} else {
			connection.reconnect();
		}
	}

	@Override
	public void onWriteCompleted() {
		if (connection.isQueueEmpty()) {
			// 发送完成
			connection.sending = false;
		} else {
			connection.gatt.writeData(connection.takePacket());
		}
	}

	@Override
	public void onGattClosed() {
		// Any close clears sending, so the next sendData starts a write.
		connection.sending = false;
	}
}
