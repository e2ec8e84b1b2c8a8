/*
 * Holds what ApduEngine.exchange returns: a state or error code, the outgoing APDU or final result
 * bytes, and a message that is set only when a session ends.
 */
package com.lorvatix.mobile.ulantoolkit.apdu;

/**
 * APDU应答接口
 */

public final class ApduResponse {
    /**
     * When a finished session fails, code holds the native error code instead of one of these
     * states.
     */
    public static int STATE_DONE = 1;
    public static int STATE_NEXT = 2;
    public static int STATE_IDLE = 3;


    private int code;

    private byte[] data;

    private String message;

    public final int getCode() {
        return code;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    public final byte[] getData() {
        return data;
    }

    public final String getMessage() {
        return message;
    }
}
