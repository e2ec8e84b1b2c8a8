/*
 * Carries the inputs for one ApduEngine.start call as public fields; each command reads only its
 * own subset, and start rejects missing required fields.
 */
package com.lorvatix.mobile.ulantoolkit.apdu;

import com.lorvatix.mobile.ulantoolkit.common.CertType;
import com.lorvatix.mobile.ulantoolkit.common.CertUsage;
import com.lorvatix.mobile.ulantoolkit.common.SignFormat;
import com.lorvatix.mobile.ulantoolkit.common.SignHash;

/**
 * APDU格式化接口
 */
public class ApduFormatter {
    public String pin;
    public CertType certType;
    public CertUsage certUsage;
    public byte[] data;
    public SignFormat signFormat;
    public SignHash signHash;
    public boolean needBase64;
    public boolean externHash;
    public String oldPin;
    public String newPin;


    public byte[] envelopeData;

    /**
     * Renders each byte as two uppercase hex digits followed by a space, for example {0x0A,
     * (byte)0xFF} gives "0A FF "; null or empty input gives an empty string.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null && bytes.length > 0) {
            for (byte b : bytes) {
                builder.append(String.format("%02X ", b));
            }
        }
        return builder.toString();
    }

}
