package com.lorvatix.mobile.ulantoolkit;

import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.util.Logger2;

final class TimeoutTask implements Runnable {

    private UlanToolkit owner;

    TimeoutTask(UlanToolkit toolkit) {
        this.owner = toolkit;
    }

    @Override
    public final void run() {
        Logger2.info(UlanToolkit.TAG, "receive data timeout");
        // Runs 5 s after a send with no reply. The session and processing are cleared before the
        // stored callback gets the error.
        owner.engine.clearSession();
        owner.processing = false;
        CodeException exception = new CodeException(CodeException.CFCA_ERROR_BLE_COMMUNICATION, "receive data timeout");
        owner.callback.onError(exception);
    }
}
