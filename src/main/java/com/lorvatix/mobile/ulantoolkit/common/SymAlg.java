/*
 * Pairs symmetric algorithms with int codes; the declaration order runs opposite to the codes, so
 * SM4 has ordinal 0 but code 2.
 */
package com.lorvatix.mobile.ulantoolkit.common;

/**
 * 对称密钥算法类型
 */
public enum SymAlg {
    SM4(2), RC4(1), DES_EDE3_CBC(0);

    private int value;

    SymAlg(int value) {
        this.value = value;
    }

    public static SymAlg withValue(int value) {
        // Codes outside 0 to 2 keep this initial RC4.
        SymAlg ret = RC4;
        switch (value) {
            case 0:
                ret = DES_EDE3_CBC;
                break;
            case 1:
                ret = RC4;
                break;
            case 2:
                ret = SM4;
                break;
        }
        return ret;
    }

    public final int getValue() {
        return this.value;
    }
}
