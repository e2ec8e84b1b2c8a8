/*
 * Holds the id of the connected device and how it is connected; the constructor and setters store
 * the given array and enum as they are, with no checks, so null is kept.
 */
package com.lorvatix.mobile.ulantoolkit.common;

/**
 * 连接的属性
 */

public class ConnectionProps {
    /**
     * 连接设备的ID
     */
    private byte[] keyId;
    /**
     * 连接方式
     */
    private ConnectType connectType;

    public ConnectionProps(byte[] id, ConnectType type) {
        keyId = id;
        connectType = type;
    }

    public ConnectType getConnectType() {
        return connectType;
    }

    public byte[] getKeyId() {
        return keyId;
    }

    public void setConnectType(ConnectType connectType) {
        this.connectType = connectType;
    }

    public void setKeyId(byte[] keyId) {
        this.keyId = keyId;
    }
}
