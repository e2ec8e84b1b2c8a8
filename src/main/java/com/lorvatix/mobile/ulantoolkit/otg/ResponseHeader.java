/*
 * Parses the 13-byte little-endian status reply into magic (bytes 0–3), mask (4–7), count (8–11)
 * and status (12) and judges it against the sent CommandHeader. Null or wrong-length input leaves
 * every field zero or null, so isValid is false.
 */
package com.lorvatix.mobile.ulantoolkit.otg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ResponseHeader {

    private static final String TAG = ResponseHeader.class.getSimpleName();
    private int magic;
    private int mask;
    private int count;
    private byte status;
    private CommandHeader header;

    public ResponseHeader(byte[] data, CommandHeader header) {
        if (data == null) {
            return;
        }
        if (data.length != 13) {
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(data);
        b.order(ByteOrder.LITTLE_ENDIAN);
        this.magic = b.getInt();
        this.mask = b.getInt();
        this.count = b.getInt();
        this.status = b.get();
        this.header = header;
    }

    public final boolean isValid() {
        return this.magic == 0x53425355 && this.mask == 0x89587908;
    }

    public final boolean isAcknowledged() {
        switch (this.status) {
            case 0:
            case 1:
                // For status 0 or 1, count may not exceed the header's length: count 5 against
                // length 20 passes, and 25 fails. Status 2 always passes, and any other status
                // fails.
                return this.count <= this.header.getLength();
            case 2:
                return true;
            default:
                return false;
        }
    }

    public final byte getStatus() {
        return this.status;
    }
}
