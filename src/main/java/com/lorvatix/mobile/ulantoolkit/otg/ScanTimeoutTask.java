package com.lorvatix.mobile.ulantoolkit.otg;

/**
 * Runs 120 s after startScan unless close cancels it. It unregisters the receiver at most once,
 * then reports the timeout through onScanTimeout.
 */
final class ScanTimeoutTask implements Runnable {

    private OtgDevice owner;

    ScanTimeoutTask(OtgDevice otgDevice) {
        this.owner = otgDevice;
    }

    @Override
    public final void run() {
        this.owner.handler.removeCallbacks(this.owner.timeoutTask);
        if (this.owner.receiverRegistered) {
            this.owner.receiverRegistered = false;
            this.owner.context.unregisterReceiver(this.owner.usbReceiver);
        }
        this.owner.scanListener.onScanTimeout();
    }
}
