package com.lorvatix.mobile.ulantoolkit;

/**
 * When run, this only disconnects the toolkit's current connection.
 */
final class StartScanTask implements Runnable {

	private UlanToolkit toolkit;
	StartScanTask(UlanToolkit toolkit) {
		this.toolkit=toolkit;
	}

	@Override
	public final void run() {
		toolkit.connection.disconnect();
	}
}
