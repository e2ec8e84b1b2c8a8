/*
 * Takes no arguments, so it reports that the link ended but not why.
 */
package com.lorvatix.mobile.ulantoolkit;

/**
 * Told when the link to the key is gone, after the pending callback has been answered.
 */
public interface DisconnectListener {

    void onDisconnected();
}
