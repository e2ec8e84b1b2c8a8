package com.lorvatix.mobile.ulan.wear;

import android.content.Context;

public class UlanDevices {

    /**
     * The name under which the platform serves its built-in key.
     */
    public static final String ULAN_DEVICE_SERVICE = "ulan_device";

    private static UlanDevices instance;
    private Context mContext;
    private UlanDevice mUlanDevice;

    private UlanDevices(Context context) {
        mContext = context;
    }

    /**
     * The first caller's context is kept for the life of the process, and later contexts are
     * ignored.
     */
    public static UlanDevices getInstance(Context context) {
        if (instance == null) {
            instance = new UlanDevices(context);
        }
        return instance;
    }

    /**
     * Takes the built-in key from the platform; getUlanDevice returns null where there is none.
     */
    public void register() {
        mUlanDevice = (UlanDevice) mContext.getApplicationContext().getSystemService(ULAN_DEVICE_SERVICE);
    }

    public void unregister() {
        if (mUlanDevice != null) {
            mUlanDevice = null;
        }
    }

    public UlanDevice getUlanDevice() {
        return mUlanDevice;
    }
}
