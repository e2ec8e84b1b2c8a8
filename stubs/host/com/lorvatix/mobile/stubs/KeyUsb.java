package com.lorvatix.mobile.stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.Shadows;

/**
 * Stand-in for the key's USB side (which can't be had here): a device of vendor 10367 with one
 * interface of protocol 80 (bulk-only transport) and its bulk OUT and IN endpoints, plugged into
 * and pulled out of the phone as the platform reports it.
 */
public final class KeyUsb {

    public static final int VENDOR_ID = 10367;
    private static UsbDevice device;

    private KeyUsb() {
    }

    public static synchronized UsbDevice device() {
        if (device == null) {
            device = device(UsbConstants.USB_ENDPOINT_XFER_BULK);
        }
        return device;
    }

    /** The key with its two endpoints of the given transfer type, on a bus address of that number. */
    public static UsbDevice device(int endpointType) {
        UsbInterface bulkOnly = new UsbInterface(0, 0, "key", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        bulkOnly.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, endpointType, 64, 0),
                new UsbEndpoint(0x81, endpointType, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "key", 0, 50);
        configuration.setInterfaces(new Parcelable[]{bulkOnly});
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + endpointType, VENDOR_ID, 1, 0, 0, 0, "Lorvatix",
                "Ulan key", "1.0", new UsbConfiguration[]{configuration}, SimulatedKey.SERIAL, false, false, false, false, false)
                .build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return SimulatedKey.SERIAL;
                    }
                });
    }

    /** Lists the key as attached, as it is at boot, with or without the app's permission. */
    public static void listed(Context context, boolean permission) {
        Shadows.shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device(), permission);
    }

    /** Plugs the key in: it is listed without permission and the attach broadcast goes out. */
    public static void plugIn(Context context) {
        listed(context, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device()));
    }

    /** Pulls the key out: it leaves the list and the detach broadcast goes out. */
    public static void pullOut(Context context) {
        Shadows.shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(device());
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device()));
    }
}
