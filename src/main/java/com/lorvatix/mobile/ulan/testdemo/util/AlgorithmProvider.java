/*
 * Picks a Bouncy Castle digest by exact, case-sensitive name and hashes the whole text in a single
 * update.
 */
package com.lorvatix.mobile.ulan.testdemo.util;

import android.util.Log;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * Digests of the text to sign, for the sign-hash button.
 */
public class AlgorithmProvider {

    /**
     * @param algorithm "SHA1", "SHA256" or "SM3"
     * @return the digest of the text's bytes, or null for another algorithm
     */
    public static byte[] digest(String text, String algorithm) {
        Digest digest;
        if ("SHA1".equals(algorithm)) {
            digest = new SHA1Digest();
        } else if ("SHA256".equals(algorithm)) {
            digest = new SHA256Digest();
        } else if ("SM3".equals(algorithm)) {
            digest = new SM3Digest();
        } else {
            // Any other name, "sha256" included, is logged and returns null.
            Log.e("AlgorithmProvider", "unknown digest " + algorithm);
            return null;
        }
        // getBytes uses the default charset. A null text throws NullPointerException here.
        byte[] input = text.getBytes();
        digest.update(input, 0, input.length);
        // getDigestSize sizes the output: 20 bytes for SHA1, and 32 for SHA256 and SM3.
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
