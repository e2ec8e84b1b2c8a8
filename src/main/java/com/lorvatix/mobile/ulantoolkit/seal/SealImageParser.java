/*
 * Decodes seal image bytes into a SealImage by position. The fields are an image byte string, then
 * user, organization, description and subject strings, each with a 4-byte little-endian length
 * prefix, then two 8-byte millisecond timestamps for the start and end of validity. A running
 * index picks the field for the next bytes, so the order is fixed and fields carry no tags. A
 * short or malformed field makes parse return null, while input that ends cleanly after a field
 * yields a SealImage with the later fields null. One lazily created instance keeps the buffer
 * between calls.
 */
package com.lorvatix.mobile.ulantoolkit.seal;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import com.lorvatix.mobile.ulantoolkit.util.Logger2;

/**
 * 印章图片数据解析类
 */
public final class SealImageParser {

    private final static String TAG = SealImageParser.class.getSimpleName();

    private ByteBuffer buffer;
    private static SealImageParser instance;

    /**
     * 获取类实例
     *
     * @return SealImageParser
     */
    public static SealImageParser getInstance() {
        if (instance == null) {
            instance = new SealImageParser();
        }
        return instance;
    }

    private SealImageParser() {

    }

    /**
     * 解析数据
     *
     * @param data 待解析的数据
     * @return com.lorvatix.mobile.ulantoolkit.seal.SealImage
     */
    public final SealImage parse(byte[] data) {
        if (data == null) {
            return null;
        }

        SealImage sealImage = new SealImage();
        buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Counts the fields read so far; parseField uses it to choose how to read the next bytes.
        int curIndex = 0;

        // An empty array skips the loop and returns a SealImage with every field null.
        while (buffer.remaining() != 0) {
            if (!parseField(curIndex, sealImage)) {
                return null;
            }
            curIndex++;
        }
        return sealImage;
    }

    private boolean parseField(int fieldIndex, SealImage sealImage) {
        switch (fieldIndex) {
            case 0:
                try {
                    sealImage.setImageData(readBytes());
                } catch (BufferUnderflowException e) {
                    Logger2.logException(TAG, "BufferUnderflowException remaining: " + buffer.remaining(), e);
                    return false;
                }
                break;
            case 1:
                try {
                    // new String uses the platform default charset, which is UTF-8 on Android.
                    sealImage.setUser(new String(readBytes()));
                } catch (BufferUnderflowException e) {
                    Logger2.logException(TAG, "BufferUnderflowException remaining: " + buffer.remaining(), e);
                    return false;
                }
                break;
            case 2:
                try {
                    sealImage.setOrganization(new String(readBytes()));
                } catch (BufferUnderflowException e) {
                    Logger2.logException(TAG, "BufferUnderflowException remaining: " + buffer.remaining(), e);
                    return false;
                }
                break;
            case 3:
                try {
                    sealImage.setDescription(new String(readBytes()));
                } catch (BufferUnderflowException e) {
                    Logger2.logException(TAG, "BufferUnderflowException remaining: " + buffer.remaining(), e);
                    return false;
                }
                break;
            case 4:
                try {
                    sealImage.setSubject(new String(readBytes()));
                } catch (BufferUnderflowException e) {
                    Logger2.logException(TAG, "BufferUnderflowException remaining: " + buffer.remaining(), e);
                    return false;
                }
                break;
            case 5:
                try {
                    // getLong takes 8 little-endian bytes as milliseconds; with fewer than 8 left
                    // it throws, and parse returns null.
                    sealImage.setDateFrom(new Date(buffer.getLong()));
                } catch (BufferUnderflowException e) {
                    Logger2.logException(TAG, "BufferUnderflowException remaining: " + buffer.remaining(), e);
                    return false;
                }
                break;
            case 6:
                try {
                    sealImage.setDateTo(new Date(buffer.getLong()));
                } catch (BufferUnderflowException e) {
                    Logger2.logException(TAG, "BufferUnderflowException remaining: " + buffer.remaining(), e);
                    return false;
                }
                break;
            // Moving the position to the limit makes remaining() zero, which ends parse's loop so
            // it returns the filled image.
            default:
                // Bytes after the seventh field are passed over.
                buffer.position(buffer.limit());
                break;
        }
        return true;
    }

    /**
     * Reads a 4-byte length, then that many bytes: 03 00 00 00 61 62 63 gives the 3 bytes of
     * "abc", and a length of 0 gives an empty array.
     */
    private byte[] readBytes() {
        int length = buffer.getInt();
        // Checked before allocating; a negative or too-large length is raised as an underflow, so
        // the caller's catch handles it like a truncated read.
        if (length < 0 || length > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }
}
