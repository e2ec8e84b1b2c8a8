package com.lorvatix.mobile.stubs;

import android.app.Application;

import com.lorvatix.mobile.ulan.wear.UlanDevices;

/**
 * Stand-in for the platform's side of the built-in key (which can't be had here): the application
 * Robolectric starts serves the simulated key's UlanDevice under the name UlanDevices asks for.
 */
public class KeyApplication extends Application {

    private EmbeddedUlanDevice ulanDevice;

    @Override
    public Object getSystemService(String name) {
        if (UlanDevices.ULAN_DEVICE_SERVICE.equals(name)) {
            if (ulanDevice == null) {
                ulanDevice = new EmbeddedUlanDevice();
            }
            return ulanDevice;
        }
        return super.getSystemService(name);
    }
}
