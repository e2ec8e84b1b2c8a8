/*
 * Reads a little-endian sequence of entries, each a 4-byte type, a 4-byte length and that many
 * payload bytes, and keeps the payload of a type-17 entry as the seal data. Entries of every other
 * type are read and dropped. One lazily created instance holds the buffer and the result between
 * calls, so getData reports the most recent resolve.
 */
package com.lorvatix.mobile.ulantoolkit.seal;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.lorvatix.mobile.ulantoolkit.util.Logger2;

/**
 * 印章数据解析类
 */
public class SealDataResolver {
    private static final String TAG = SealDataResolver.class.getSimpleName();

    /**
     * Cursor over the input of the latest resolve; readEntry advances it one entry at a time.
     */
    private ByteBuffer buffer;
    private byte[] data;

    private static SealDataResolver instance;

    /**
     * 获取类实例
     *
     * @return SealDataResolver
     */
    public static SealDataResolver getInstance() {
        if (instance == null) {
            instance = new SealDataResolver();
        }
        return instance;
    }

    private SealDataResolver() {

    }

    /**
     * 解析数据
     *
     * @param data 待解析的数据
     * @return boolean true 解析成功，false 解析失败
     */
    public final boolean resolve(byte[] data) {
        // Each call starts without seal data, so getData never returns an earlier call's seal.
        this.data = null;
        if (data == null) {
            Logger2.logError(TAG, "Resolve data is null");
            return false;
        }

        buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // An empty array skips the loop and returns true with no seal data; a broken entry stops
        // the loop with false, though a type-17 payload read before it stays in data.
        while (buffer.hasRemaining()) {
            if (!readEntry()) {
                return false;
            }
        }
        return true;
    }

    private boolean readEntry() {
        if (buffer == null) {
            return false;
        }

        int entryType;
        byte[] entryData;

        try {
            // With fewer than 4 bytes left, getInt throws BufferUnderflowException, which the
            // catch turns into false.
            entryType = buffer.getInt();
            int entryLength = buffer.getInt();
            // Rejects negative or overlong lengths before allocating, through the same underflow
            // path: a length of 10 with 4 bytes left returns false.
            if (entryLength < 0 || entryLength > buffer.remaining()) {
                throw new BufferUnderflowException();
            }
            entryData = new byte[entryLength];
            buffer.get(entryData);
            switch (entryType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 16:
                    break;

                // A later type-17 entry replaces an earlier one, so the last one wins.
                case 17:
                    data = entryData;
                    break;
                default:
                    break;
            }
        } catch (BufferUnderflowException e) {
            Logger2.logException(TAG, "BufferUnderflowException remaining: " + buffer.remaining(), e);
            return false;
        }
        return true;
    }

    /**
     * 获取解析后的印章数据
     *
     * @return byte[] 印章数据
     */
    public final byte[] getData() {
        return data;
    }
}
