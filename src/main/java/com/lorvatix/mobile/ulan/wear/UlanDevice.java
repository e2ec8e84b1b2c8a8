/*
 * Commands travel as APDU byte arrays. isConnected is the only method that returns its answer
 * directly.
 */
package com.lorvatix.mobile.ulan.wear;

/**
 * A key built into the device, which the platform hands out as a system service. Its answers come
 * through the delegate given to initDelegate.
 */
public interface UlanDevice {

    void initDelegate(UlanDeviceDelegate delegate);

    void connect(String address);

    void sendData(byte[] apdu);

    boolean isConnected();

    void disconnect();
}
