/*
 * T is the result type. Failures arrive as a CodeException, whose code the caller can read.
 */
package com.lorvatix.mobile.ulantoolkit;

import com.lorvatix.mobile.ulantoolkit.common.CodeException;

/**
 * Answers one call of the SDK: its result, or the error that ended it.
 */
public interface UlanCallback<T> {

    void onResult(T result);

    void onError(CodeException e);
}
