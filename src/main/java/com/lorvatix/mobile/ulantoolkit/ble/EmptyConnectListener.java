/*
 * Used by BleConnection in place of a null listener so its listener calls need no null checks;
 * every disconnect, connect result and received data is dropped.
 */
package com.lorvatix.mobile.ulantoolkit.ble;

import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.common.ConnectType;
import com.lorvatix.mobile.ulantoolkit.connection.ConnectListener;

final class EmptyConnectListener implements ConnectListener {

	EmptyConnectListener(BleConnection connection){
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnected(byte[] deviceId, CodeException e, ConnectType type) {
	}

	@Override
	public void onReceived(byte[] data, Exception e) {
	}
}
