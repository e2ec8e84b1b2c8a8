/*
 * Pairs hash algorithms with int codes; code 3 is unassigned, so from SHA512 on getValue() differs
 * from ordinal(), and MD5 has code 5 but ordinal 4.
 */
package com.lorvatix.mobile.ulantoolkit.common;

/**
 * Sign Hash算法类型
 */
public enum SignHash {
    SHA1(0), SM3(1), SHA256(2), SHA512(4), MD5(5);

    private int value;

    SignHash(int value) {
        this.value = value;
    }

    /**
     * Unknown codes, including 3, reach the default branch and yield SHA1.
     */
    public static SignHash withValue(int value) {
        SignHash ret = SHA1;
        switch (value) {
            case 0:
                ret = SHA1;
                break;
            case 1:
                ret = SM3;
                break;
            case 2:
                ret = SHA256;
                break;
            case 4:
                ret = SHA512;
                break;
            case 5:
                ret = MD5;
                break;
            default:
                ret = SHA1;
                break;
        }
        return ret;
    }

    public final int getValue() {
        return this.value;
    }
}
