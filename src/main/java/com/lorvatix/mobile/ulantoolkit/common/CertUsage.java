/*
 * Pairs certificate usages with int codes; withValue returns Sign for 0 and for any code other
 * than 1, so withValue(9) gives Sign.
 */
package com.lorvatix.mobile.ulantoolkit.common;

/**
 * 证书用途
 */
public enum CertUsage {
    Sign(0), Encrypt(1);
    private int value;

    CertUsage(int value) {
        this.value = value;
    }

    public static CertUsage withValue(int value) {
        CertUsage ret = Sign;
        switch (value) {
            case 0:
                ret = Sign;
                break;
            case 1:
                ret = Encrypt;
                break;
        }
        return ret;
    }

    public final int getValue() {
        return value;
    }
}
