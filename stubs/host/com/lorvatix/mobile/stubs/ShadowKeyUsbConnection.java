package com.lorvatix.mobile.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

/**
 * Stand-in for the USB key's end of the bulk transfers (which can't be had here): USB bulk-only
 * transport. A 31-byte command block (magic 0x43425355) announces each transfer; an OUT transfer
 * carries an APDU to the simulated key, an IN transfer the key's reply; each ends with the 13-byte
 * status (magic 0x53425355, the command's tag, the residue, status 0).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowKeyUsbConnection extends ShadowUsbDeviceConnection {

    private static final int COMMAND_MAGIC = 0x43425355;
    private static final int STATUS_MAGIC = 0x53425355;

    private final ArrayDeque<byte[]> in = new ArrayDeque<>();
    private final ByteArrayOutputStream apdu = new ByteArrayOutputStream();
    private int tag;
    private int expectedOut;
    private byte[] reply;

    /**
     * timeout is ignored: an empty IN queue gives -1 at once, where Android's bulkTransfer waits
     * up to timeout ms, 0 meaning forever.
     */
    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        synchronized (this) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                byte[] next = in.poll();
                if (next == null) {
                    return -1;
                }
                int count = Math.min(length, next.length);
                System.arraycopy(next, 0, buffer, 0, count);
                return count;
            }
            ByteBuffer data = ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN);
            if (expectedOut == 0 && length == 31 && data.getInt(0) == COMMAND_MAGIC) {
                tag = data.getInt(4);
                int transferLength = data.getInt(8);
                if ((data.get(12) & 0x80) == 0) {
                    expectedOut = transferLength;
                } else if (reply != null) {
                    in.add(reply);
                    in.add(status(transferLength - reply.length));
                    reply = null;
                }
                return length;
            }
            apdu.write(buffer, 0, length);
            expectedOut -= length;
            if (expectedOut <= 0) {
                expectedOut = 0;
                reply = SimulatedKey.get().process(apdu.toByteArray());
                apdu.reset();
                in.add(status(0));
            }
            return length;
        }
    }

    private byte[] status(int residue) {
        return ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(STATUS_MAGIC).putInt(tag).putInt(residue).put((byte) 0).array();
    }
}
