/*
 * Restarts the scan-based BLE connect with the stored keyId, turned back into a String, after a
 * delay; a CodeException from connect is only logged.
 */
package com.lorvatix.mobile.ulantoolkit.ble;

import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.util.Logger2;

final class ReconnectTask implements Runnable {

	private BleConnection connection;

	ReconnectTask(BleConnection connection) {
		this.connection = connection;
	}

	@Override
	public void run() {
		try {
			connection.connect(connection.keyId != null ? new String(connection.keyId) : null);
		} catch (CodeException e) {
			Logger2.debug(BleConnection.TAG, "Connect Error", e);
		}
	}
}
