package com.lorvatix.mobile.ulantoolkit;

/**
 * When run, this only disconnects the engine's current connection.
 */
final class StartScanTask implements Runnable {

	private UlanToolkit engine;
	StartScanTask(UlanToolkit engine) {
		this.engine=engine;
	}

	@Override
	public final void run() {
		engine.connection.disconnect();
	}
}
