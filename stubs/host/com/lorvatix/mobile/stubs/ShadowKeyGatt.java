package com.lorvatix.mobile.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for a key's GATT server (which can't be had here): service 0xCB01 with the write
 * characteristic 0xCD20 and a notify characteristic. Each write is one packet; the key gathers the
 * 6-byte header and the body it announces, and answers in notifications of at most 20 bytes.
 * Every answer comes on the main looper, as Android delivers it.
 */
@Implements(BluetoothGatt.class)
public class ShadowKeyGatt extends ShadowBluetoothGatt {

    static final UUID SERVICE = UUID.fromString("0000cb01-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000cd20-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000cd21-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @RealObject
    private BluetoothGatt gatt;
    String address;
    /**
     * Android's BluetoothGatt runs its callbacks on a binder thread unless connectGatt was given a
     * Handler; here every callback is posted to the main looper instead.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream apdu = new ByteArrayOutputStream();
    private BluetoothGattCharacteristic notify;

    private boolean linked() {
        return address != null && KeyRadio.state(address) == BluetoothProfile.STATE_CONNECTED;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (!linked()) {
            return false;
        }
        if (KeyRadio.takeDropNextLink()) {
            KeyRadio.setState(address, BluetoothProfile.STATE_DISCONNECTED);
            handler.post(() -> getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED));
            return true;
        }
        if (notify == null) {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            addDiscoverableService(service);
            allowCharacteristicNotification(notify);
        }
        handler.post(() -> super.discoverServices());
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        handler.post(() -> super.writeDescriptor(descriptor));
        return linked();
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!linked()) {
            return false;
        }
        final byte[] packet = characteristic.getValue().clone();
        handler.post(() -> {
            characteristic.setValue(packet);
            writeIncomingCharacteristic(characteristic);
            receive(packet);
        });
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        super.disconnect();
        if (address != null) {
            KeyRadio.setState(address, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    @Implementation
    @Override
    protected void close() {
        disconnect();
        super.close();
    }

    private void receive(byte[] packet) {
        apdu.write(packet, 0, packet.length);
        byte[] bytes = apdu.toByteArray();
        if (bytes.length < 6 || bytes.length < 6 + ((bytes[4] & 0xFF) << 8 | bytes[5] & 0xFF)) {
            return;
        }
        apdu.reset();
        byte[] reply = KeyRadio.keyAt(address).process(bytes);
        for (int offset = 0; reply != null && offset < reply.length; offset += 20) {
            final byte[] piece = Arrays.copyOfRange(reply, offset, Math.min(reply.length, offset + 20));
            handler.post(() -> {
                if (linked()) {
                    notify.setValue(piece);
                    getGattCallback().onCharacteristicChanged(gatt, notify);
                }
            });
        }
    }
}
