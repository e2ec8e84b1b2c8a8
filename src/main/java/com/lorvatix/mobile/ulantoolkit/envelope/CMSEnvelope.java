/*
 * Thin Java face over native code. The static block loads smkernel when the class first
 * initializes, and a missing library then throws UnsatisfiedLinkError.
 */
package com.lorvatix.mobile.ulantoolkit.envelope;

import com.lorvatix.mobile.ulantoolkit.common.JniResult;

/**
 * 数字信封
 */
public class CMSEnvelope {

    static {
        System.loadLibrary("smkernel");
    }

    /**
     * 打包数字信封
     *
     * @param data        原文
     * @param certType    证书类型
     * @param derCertData 加密证书DER编码
     * @param symAlg      对称算法
     * @return 信封DER编码
     */
    public static native JniResult<byte[]> encryptToEnvelope(byte[] data, int certType, byte[] derCertData, int symAlg);
}
