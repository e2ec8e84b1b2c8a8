package com.lorvatix.mobile.stubs;

import com.lorvatix.mobile.ulantoolkit.common.JniResult;
import com.lorvatix.mobile.ulantoolkit.envelope.CMSEnvelope;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for CMSEnvelope's native side (smkernel, which can't be had here).
 */
@Implements(CMSEnvelope.class)
public class ShadowCMSEnvelope {

    /** Error code for data that can't be enveloped for the certificate given. */
    static final int ENVELOPE_FAILED = 0x2086A001;

    @Implementation
    protected static void __staticInitializer__() {
        // Stands for loading smkernel.
    }

    @Implementation
    protected static JniResult<byte[]> encryptToEnvelope(byte[] data, int certType, byte[] derCertData, int symAlg) {
        try {
            return new JniResult<>(0, Envelopes.make(data, derCertData, symAlg));
        } catch (Exception e) {
            return new JniResult<>(ENVELOPE_FAILED, null);
        }
    }
}
