/*
 * Names the certificate algorithms and converts them to and from int codes; withValue maps 0, 1
 * and 2 to RSA1024, RSA2048 and SM2, and any other code, such as 5, to RSA1024.
 */
package com.lorvatix.mobile.ulantoolkit.common;

/**
 * 算法类型
 */

public enum CertType {
    RSA1024(0), RSA2048(1), SM2(2);
    private int value;

    CertType(int value) {
        this.value = value;
    }

    public static CertType withValue(int value) {
        CertType ret = RSA1024;
        switch (value) {
            case 0:
                ret = RSA1024;
                break;
            case 1:
                ret = RSA2048;
                break;
            case 2:
                ret = SM2;
                break;
        }
        return ret;
    }

    public final int getValue() {
        return this.value;
    }
}
