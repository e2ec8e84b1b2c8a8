/*
 * Each starter calls begin, which resets the session and queues the command's APDUs. The caller
 * then alternates getNextApdu and received until getState gives STATE_DONE, and reads the outcome
 * from getApduResult. received holds the pieces until the two-byte length prefix says the reply is
 * whole. On SW_OK it sends the next queued chunk, and on SW_MORE it keeps the data and asks again
 * with GET RESPONSE.
 */
package com.lorvatix.mobile.stubs;

import com.lorvatix.mobile.ulantoolkit.apdu.ApduEngine;
import com.lorvatix.mobile.ulantoolkit.common.JniResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stand-in for ApduEngine's native side (cfcaMLog, smkernel and BLEKey, which can't be had here):
 * each starter opens a session that sends its command to the key as APDUs in the form
 * SimulatedKey reads, gathers the replies, which may arrive in pieces, and fetches long results
 * part by part.
 */
@Implements(ApduEngine.class)
public class ShadowApduEngine {

    static final int STATE_DONE = 1;
    static final int STATE_NEXT = 2;
    static final int STATE_WAITING = 3;
    /** A status word the key answers is reported as this prefix with the status word. */
    static final int KEY_STATUS = 0x20860000;
    static final int MAX_APDU_DATA = 160;

    private final ArrayDeque<byte[]> outgoing = new ArrayDeque<>();
    private final ByteArrayOutputStream reply = new ByteArrayOutputStream();
    private final ByteArrayOutputStream result = new ByteArrayOutputStream();
    private byte[] next;
    private int state;
    private int code;

    @Implementation
    protected static void __staticInitializer__() {
        // Stands for loading cfcaMLog, smkernel and BLEKey.
    }

    @Implementation
    protected void initialize(String conf) {
    }

    @Implementation
    protected int encryptTransmit() {
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        return begin(SimulatedKey.INS_HELLO, 0, 0, random);
    }

    @Implementation
    protected int modifyPin(String origin, String target) {
        return begin(SimulatedKey.INS_CHANGE_PIN, 0, 0, concat(pinField(origin), pinField(target)));
    }

    @Implementation
    protected int fetchCert(int certType, int certUsage) {
        return begin(SimulatedKey.INS_FETCH_CERT, certType, certUsage, new byte[0]);
    }

    @Implementation
    protected int fetchSeal(int interactType) {
        return begin(SimulatedKey.INS_FETCH_SEAL, interactType, 0, new byte[0]);
    }

    @Implementation
    protected int signContent(byte[] content, int certType, int signFormat, int signHash, boolean isNeedBase64, String pin) {
        return begin(SimulatedKey.INS_SIGN, certType | (isNeedBase64 ? 0x80 : 0), signHash << 4 | signFormat,
                concat(pinField(pin), content));
    }

    @Implementation
    protected int signExternHash(byte[] hash, int certType, int signFormat, int signHash, String pin) {
        return begin(SimulatedKey.INS_SIGN_HASH, certType, signHash << 4 | signFormat, concat(pinField(pin), hash));
    }

    @Implementation
    protected int decryptEnvelope(byte[] envelopeData, int certType, String pin) {
        return begin(SimulatedKey.INS_DECRYPT, certType, 0, concat(pinField(pin), envelopeData));
    }

    @Implementation
    protected int received(byte[] data) {
        reply.write(data, 0, data.length);
        byte[] bytes = reply.toByteArray();
        if (bytes.length < 2 || bytes.length < 2 + ((bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF)) {
            state = STATE_WAITING;
            return state;
        }
        reply.reset();
        int sw = (bytes[bytes.length - 2] & 0xFF) << 8 | bytes[bytes.length - 1] & 0xFF;
        if (sw == SimulatedKey.SW_OK && !outgoing.isEmpty()) {
            next = outgoing.poll();
            state = STATE_NEXT;
            return state;
        }
        if (sw == SimulatedKey.SW_OK || sw == SimulatedKey.SW_MORE) {
            result.write(bytes, 2, bytes.length - 4);
        }
        if (sw == SimulatedKey.SW_MORE) {
            next = apdu(0x80, SimulatedKey.INS_GET_RESPONSE, 0, 0, new byte[0]);
            state = STATE_NEXT;
        } else {
            code = sw == SimulatedKey.SW_OK ? 0 : KEY_STATUS | sw;
            state = STATE_DONE;
        }
        return state;
    }

    @Implementation
    protected int reset() {
        outgoing.clear();
        reply.reset();
        result.reset();
        next = null;
        state = 0;
        code = 0;
        return 0;
    }

    @Implementation
    protected int getState() {
        return state;
    }

    @Implementation
    protected byte[] getNextApdu() {
        return next;
    }

    @Implementation
    protected JniResult<byte[]> getApduResult() {
        return new JniResult<>(code, code == 0 ? result.toByteArray() : null);
    }

    @Implementation
    protected String getErrorMessage(int errCode) {
        if ((errCode & 0xFFFF0000) != KEY_STATUS) {
            return "error " + Integer.toHexString(errCode);
        }
        switch (errCode & 0xFFFF) {
            case SimulatedKey.SW_WRONG_PIN:
                return "PIN is wrong";
            case SimulatedKey.SW_WRONG_LENGTH:
                return "wrong length";
            case SimulatedKey.SW_WRONG_DATA:
                return "data is rejected by the key";
            case SimulatedKey.SW_NOT_FOUND:
                return "no such certificate";
            case SimulatedKey.SW_UNKNOWN_INS:
                return "command not supported";
            default:
                return "key error";
        }
    }

    /** Splits the command into APDUs of at most 160 data bytes; all but the last say more follows. */
    private int begin(int ins, int p1, int p2, byte[] data) {
        reset();
        // The offset == 0 test makes an empty command still send one APDU. For example, 350 data
        // bytes go as 160 and 160 with class 0x90, then 30 with class 0x80.
        for (int offset = 0; offset == 0 || offset < data.length; offset += MAX_APDU_DATA) {
            int end = Math.min(data.length, offset + MAX_APDU_DATA);
            outgoing.add(apdu(end < data.length ? 0x90 : 0x80, ins, p1, p2, Arrays.copyOfRange(data, offset, end)));
        }
        next = outgoing.poll();
        state = STATE_NEXT;
        return 0;
    }

    private static byte[] apdu(int cla, int ins, int p1, int p2, byte[] data) {
        byte[] apdu = new byte[6 + data.length];
        apdu[0] = (byte) cla;
        apdu[1] = (byte) ins;
        apdu[2] = (byte) p1;
        apdu[3] = (byte) p2;
        apdu[4] = (byte) (data.length >> 8);
        apdu[5] = (byte) data.length;
        System.arraycopy(data, 0, apdu, 6, data.length);
        return apdu;
    }

    private static byte[] pinField(String pin) {
        byte[] bytes = pin.getBytes(StandardCharsets.UTF_8);
        return concat(new byte[]{(byte) bytes.length}, bytes);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
