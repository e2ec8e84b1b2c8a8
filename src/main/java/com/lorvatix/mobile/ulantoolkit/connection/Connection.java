/*
 * Subclasses supply all three operations; the base class holds no state.
 */
package com.lorvatix.mobile.ulantoolkit.connection;

/**
 * One transport to the key.
 */
public abstract class Connection {

    public abstract void sendData(byte[] apdu);

    public abstract boolean isConnected();

    public abstract void disconnect();
}
