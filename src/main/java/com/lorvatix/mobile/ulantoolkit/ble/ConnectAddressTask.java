/*
 * Runs BluetoothGattManager.connectAddress for the scanned address when the posted delay expires,
 * ignoring its boolean result.
 */
package com.lorvatix.mobile.ulantoolkit.ble;

final class ConnectAddressTask implements Runnable {

	private BleConnection connection;
	private String address;
	ConnectAddressTask(BleConnection connection, String address) {
		this.connection = connection;
		this.address = address;
	}

	@Override
	public void run() {
			connection.gatt.connectAddress(address);
	}
}
