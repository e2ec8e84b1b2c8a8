package com.lorvatix.mobile.ulantoolkit.otg;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds the 31-byte little-endian command frame. Byte 0 holds the magic, 4 the mask, 8 the
 * length, 12 the direction flag, 13 is zero and 14 is 0x0A.
 */
class CommandHeader {

    private static final String TAG = CommandHeader.class.getSimpleName();

    private final ByteBuffer buffer;

    private static final byte[] trailer = new byte[16];
    /**
     * frame is static and toBytes returns it as is, so every CommandHeader writes into the same
     * array.
     */
    private static final byte[] frame = new byte[31];

    static {
        trailer[0] = (byte) 0xFF;
    }

    private int length;

    public CommandHeader() {
        // Buffer to accumulate the command
        this.buffer = ByteBuffer.wrap(frame);
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Set the header information
        final int MAGIC = 0x43425355;
        final int MASK = 0x89587908;
        this.buffer.putInt(0, MAGIC);
        this.buffer.putInt(4, MASK);

        // Set the fixed command
        this.buffer.put(13, (byte) 0);
        this.buffer.put(14, (byte) 0x0A);

        // Fill remaining buffer
        ((Buffer) this.buffer).position(15);
        this.buffer.put(trailer);
    }

    public final int getLength() {
        return length;
    }

    /**
     * direction 0 writes 0 at byte 12; any other direction writes 0x80. For example,
     * setTransfer(1, 20) puts 14 00 00 00 at bytes 8 to 11 and 0x80 at byte 12.
     */
    public final void setTransfer(int direction, int length) {
        this.length = length;
        this.buffer.putInt(8, this.length);
        this.buffer.put(12, (byte) (direction == 0 ? 0 : 0x80));
    }

    public final byte[] toBytes() {
        return this.buffer.array();
    }
}
