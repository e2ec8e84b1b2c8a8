package com.lorvatix.mobile.ulantoolkit.common;

import com.lorvatix.mobile.ulantoolkit.util.Logger2;

/**
 * Error carrying a numeric code. Every instance logs its code and message when it is built, even
 * if it is never thrown.
 */
public class CodeException extends Exception {
    private static final long serialVersionUID = -2304702934157860618L;
    public static String TAG = CodeException.class.getName();
    public static final int CFCA_OK = 0;
    /**
     * The error codes below share the 0x2086 prefix and are grouped by the next hex digit: 8
     * parameters, 9 connection and Bluetooth, A runtime, B platform, C OTG.
     */
    public static final int CFCA_FAIL = -1;
    // ********************常见错误定义********************
    /**
     * 内部运行时错误
     */
    public static final int CFCA_ERROR_INTERNAL_RUNTIME = 0x2086A001;
    /**
     * 密钥被占用
     */
    public static final int CFCA_ERROR_KEY_BUSY = 0x2086A002;

    /**
     * 参数错误
     * <p>
     * CFCA_ERROR_INVALID_PARAMETER	参数错误
     */
    public static final int CFCA_ERROR_INVALID_PARAMETER = 0x20868001;

    /**
     * 连接错误
     * <p>
     * 已连接错误
     * CFCA_ERROR_ALREADY_CONNECTION	已经连接
     */
    public static final int CFCA_ERROR_ALREADY_CONNECTION = 0x20869002;

    /**
     * 蓝牙扫描连接错误
     * <p>
     * CFCA_ERROR_SCAN_TIMEOUT	蓝牙扫描超时
     */
    public static final int CFCA_ERROR_SCAN_TIMEOUT = 0x20869001;

    /**
     * 蓝牙连接错误
     * <p>
     * CFCA_ERROR_BLE_CONNECTION	蓝牙连接错误
     */
    public static final int CFCA_ERROR_BLE_CONNECTION = 0x20869003;
    /**
     * 蓝牙通讯错误
     * <p>
     * CFCA_ERROR_BLE_COMMUNICATION	蓝牙通讯错误
     */
    public static final int CFCA_ERROR_BLE_COMMUNICATION = 0x20869004;
    /**
     * 蓝牙断开连接
     * <p>
     * CFCA_ERROR_BLE_DISCONNECTED	蓝牙断开连接
     */
    public static final int CFCA_ERROR_BLE_DISCONNECTED = 0x20869005;

    /**
     * OTG连接错误
     */
    public static final int CFCA_ERROR_OTG_CONNECTION = 0x2086C001;

    /**
     * 手机平台错误
     * <p>
     * CFCA_ERROR_BLE_IS_NOT_SUPPORTED	手机蓝牙不支持
     */
    public static final int CFCA_ERROR_BLE_IS_NOT_SUPPORTED = 0x2086B001;
    /**
     * CFCA_ERROR_OTG_IS_NOT_SUPPORTED	手机OTG不支持
     */
    public static final int CFCA_ERROR_OTG_IS_NOT_SUPPORTED = 0x2086B002;
    /**
     * CFCA_ERROR_ANDROID_VERSION_IS_TOO_LOW	安卓系统版本过低
     */
    public static final int CFCA_ERROR_ANDROID_VERSION_IS_TOO_LOW = 0x2086B003;
    /**
     * CFCA_ERROR_EMDEVICE_IS_NOT_SUPPORTED	嵌入式设备不支持
     */
    public static final int CFCA_ERROR_EMDEVICE_IS_NOT_SUPPORTED = 0x2086B004;

    /**
     * 错误码
     */
    private int code;

    /**
     * 构造方法
     *
     * @param code 错误码
     */
    public CodeException(int code) {
        super();
        // code is assigned before logError so the log shows the real code instead of 0.
        this.code = code;
        logError(this);
    }

    /**
     * 构造方法
     *
     * @param code 错误码
     * @param msg  错误消息
     */
    public CodeException(int code, String msg) {
        super(msg);
        this.code = code;
        logError(this);
    }

    /**
     * 构造方法
     *
     * @param code      错误码
     * @param throwable 原因
     */
    public CodeException(int code, Throwable throwable) {
        super(throwable);
        this.code = code;
        logError(this);
    }

    /**
     * 构造方法
     *
     * @param code      错误码
     * @param msg       错误消息
     * @param throwable 原因
     */
    public CodeException(int code, String msg, Throwable throwable) {
        super(msg, throwable);
        this.code = code;
        logError(this);
    }

    /**
     * @return code
     */
    public int getCode() {
        return code;
    }

    private void logError(CodeException codeException) {
        // Logs the code in hex, so CFCA_ERROR_INVALID_PARAMETER appears as 0x20868001. The
        // code-only constructor has no message, so it logs "ErrorMsg: null". The cause-only
        // constructor logs the cause's toString().
        Logger2.logError(TAG, "ErrorCode: " + String.format("0x%x", codeException.getCode()) + "; ErrorMsg: " + codeException.getMessage());
    }

}
