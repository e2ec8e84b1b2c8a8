/*
 * Pairs output formats with the codes 0 to 2, which equal their ordinals.
 */
package com.lorvatix.mobile.ulantoolkit.common;

/**
 * 输出格式
 */
public enum SignFormat {
    P1(0), P7_DTT(1), P7_ATT(2);

    private int value;

    SignFormat(int value) {
        this.value = value;
    }

    /**
     * Any code outside 0 to 2, such as -1, yields P1.
     */
    public static SignFormat withValue(int value) {
        SignFormat ret = P1;
        switch (value) {
            case 0:
                ret = P1;
                break;
            case 1:
                ret = P7_DTT;
                break;
            case 2:
                ret = P7_ATT;
                break;
        }
        return ret;
    }

    public final int getValue() {
        return this.value;
    }
}
