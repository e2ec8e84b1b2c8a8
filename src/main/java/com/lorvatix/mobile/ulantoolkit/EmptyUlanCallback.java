package com.lorvatix.mobile.ulantoolkit;

import com.lorvatix.mobile.ulantoolkit.common.CodeException;

/**
 * a empty callback, ignores all events
 * 
 */
final class EmptyUlanCallback implements UlanCallback {
    /**
     * Keeps no reference to the toolkit; every result and error passed in is dropped.
     */
    EmptyUlanCallback(UlanToolkit toolkit) {
    }
    /**
     * this is not used
     */
    @Override
    public final void onResult(Object obj) {
    }
    /**
     * ignores the error
     *
     * @param e possible a not null exception
     * @see com.lorvatix.mobile.ulantoolkit.UlanCallback#onError(com.lorvatix
     *      .mobile.ulantoolkit.common.CodeException)
     */
    @Override
    public final void onError(CodeException e) {
    }
}
