/*
 * Both fields are final and set only by the constructor, so a result never changes. T fixes what
 * getResult returns.
 */
package com.lorvatix.mobile.ulantoolkit.common;

/**
 * A native call's answer: code 0 with its result, or the error code.
 */
public class JniResult<T> {

    private final int code;
    private final T result;

    public JniResult(int code, T result) {
        this.code = code;
        this.result = result;
    }

    public int getCode() {
        return code;
    }

    public T getResult() {
        return result;
    }
}
