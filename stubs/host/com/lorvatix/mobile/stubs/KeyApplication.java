package com.lorvatix.mobile.stubs;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;

import com.lorvatix.mobile.ulan.wear.UlanDevices;

import org.robolectric.Shadows;

/**
 * Stand-in for the phone around the app (which can't be had here): the application Robolectric
 * starts has Bluetooth LE and USB host, with Bluetooth on and its permissions granted and the USB
 * key plugged in, and serves
 * the simulated key's UlanDevice under the name UlanDevices asks for.
 */
public class KeyApplication extends Application {

    private EmbeddedUlanDevice ulanDevice;

    @Override
    public void onCreate() {
        super.onCreate();
        Shadows.shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Shadows.shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf(getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        KeyUsb.listed(this, true);
    }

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
