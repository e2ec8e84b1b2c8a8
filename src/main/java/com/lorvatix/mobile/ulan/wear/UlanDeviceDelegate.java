/*
 * Two events pass their data beside the exception; onDisconnected passes the exception alone.
 */
package com.lorvatix.mobile.ulan.wear;

/**
 * Events of a UlanDevice; a null exception means success.
 */
public interface UlanDeviceDelegate {

    void onConnected(String address, Exception exception);

    void onReceived(byte[] apdu, Exception exception);

    void onDisconnected(Exception exception);
}
