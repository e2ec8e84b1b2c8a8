/*
 * Pairs device connection kinds with the codes 1 to 3, so each ordinal() is one less than its
 * getValue().
 */
package com.lorvatix.mobile.ulantoolkit.common;

/**
 * 设备连接方式
 */

public enum ConnectType {
    BLE(1), OTG(2), EMBEDDED_DEVICE(3);
    private int value;

    ConnectType(int value) {
        this.value = value;
    }

    /**
     * Codes outside 1 to 3, including 0, fall back to BLE.
     */
    public static ConnectType withValue(int value) {
        ConnectType ret = BLE;
        switch (value) {
            case 1:
                ret = BLE;
                break;
            case 2:
                ret = OTG;
                break;
            case 3:
                ret = EMBEDDED_DEVICE;
                break;
        }
        return ret;
    }

    public final int getValue() {
        return value;
    }
}
