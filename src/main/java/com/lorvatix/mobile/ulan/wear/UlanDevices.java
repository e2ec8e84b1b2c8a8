package com.lorvatix.mobile.ulan.wear;

import android.content.Context;

public class UlanDevices {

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
     * Clears any held device, so getUlanDevice returns null afterwards.
     */
    public void register() {
        mUlanDevice = null;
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
