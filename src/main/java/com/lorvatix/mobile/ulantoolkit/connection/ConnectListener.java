/*
 * Transport-neutral link events. onConnected also names the transport through its ConnectType
 * argument.
 */
package com.lorvatix.mobile.ulantoolkit.connection;

import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.common.ConnectType;

/**
 * Events of a link to the key, whatever its transport.
 */
public interface ConnectListener {

    /**
     * A null exception means the link is up; deviceId is what the transport knows the key by.
     */
    void onConnected(byte[] deviceId, CodeException exception, ConnectType connectType);

    /**
     * Unlike onConnected, errors here come as a plain Exception, not a CodeException.
     */
    void onReceived(byte[] data, Exception exception);

    void onDisconnected();
}
