package com.lorvatix.mobile.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the keys' Bluetooth LE radios (which can't be had here): the keys in range, what
 * they advertise, and which of them has a link up. The other key advertises first, so a scan for
 * a given key id has to pass it over.
 */
public final class KeyRadio {

    public static final String ADDRESS = "C0:FF:EE:00:12:34";
    public static final String OTHER_ADDRESS = "C0:FF:EE:00:67:89";
    private static final String[][] KEYS = {
            {OTHER_ADDRESS, SimulatedKey.OTHER_SERIAL},
            {ADDRESS, SimulatedKey.SERIAL}};

    private static boolean inRange = true;
    private static boolean dropNextLink;
    private static final Map<String, Integer> states = new HashMap<>();

    private KeyRadio() {
    }

    /** Keys back in range, no link up, none to drop. */
    public static synchronized void reset() {
        inRange = true;
        dropNextLink = false;
        states.clear();
    }

    public static synchronized void setInRange(boolean keysInRange) {
        inRange = keysInRange;
    }

    /** The next link falls right after it comes up, before its services are discovered. */
    public static synchronized void dropNextLink() {
        dropNextLink = true;
    }

    static synchronized boolean takeDropNextLink() {
        boolean drop = dropNextLink;
        dropNextLink = false;
        return drop;
    }

    static synchronized int state(String address) {
        Integer state = states.get(address);
        return state == null ? BluetoothProfile.STATE_DISCONNECTED : state;
    }

    static synchronized void setState(String address, int state) {
        states.put(address, state);
    }

    static SimulatedKey keyAt(String address) {
        for (String[] key : KEYS) {
            if (key[0].equals(address)) {
                return SimulatedKey.get(key[1]);
            }
        }
        return null;
    }

    /**
     * Each key in range answers a scan once, on the main looper, while the scan still runs; a GATT
     * connection to it comes up as Android reports one.
     */
    static void advertise(final BluetoothAdapter adapter, final BluetoothAdapter.LeScanCallback callback,
                          final ShadowKeyBluetoothAdapter scanner) {
        if (!inRange) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        for (final String[] key : KEYS) {
            final BluetoothDevice device = adapter.getRemoteDevice(key[0]);
            ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(gatt -> linkUp(gatt, key[0]));
            handler.post(() -> {
                if (scanner.getLeScanCallbacks().contains(callback)) {
                    callback.onLeScan(device, -50, scanRecord(key[1]));
                }
            });
        }
    }

    private static void linkUp(final BluetoothGatt gatt, final String address) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ShadowKeyGatt shadow = Shadow.extract(gatt);
            if (shadow.isClosed()) {
                return;
            }
            shadow.address = address;
            setState(address, BluetoothProfile.STATE_CONNECTED);
            shadow.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    /** Flags, the 16-bit service list with 0xCB01, and the serial as manufacturer data. */
    static byte[] scanRecord(String serial) {
        byte[] id = serial.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[31];
        byte[] head = {2, 0x01, 0x06, 3, 0x03, 0x01, (byte) 0xCB, (byte) (id.length + 1), (byte) 0xFF};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(id, 0, record, head.length, id.length);
        return record;
    }
}
