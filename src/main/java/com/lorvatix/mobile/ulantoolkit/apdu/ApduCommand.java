package com.lorvatix.mobile.ulantoolkit.apdu;

/**
 * APDU 命令
 */

public enum ApduCommand {
    /**
     * 加密传输
     */
    COMMAND_ENCRYPT_TRANSMIT,
    /**
     * 修改口令
     */
    COMMAND_MODIFY_PIN,
    /**
     * 获取证书
     */
    COMMAND_FETCH_CERT,
    /**
     * 获取印章
     */
    COMMAND_FETCH_SEAL,
    /**
     * 签名
     */
    COMMAND_SIGN,
    /**
     * 使用主机摘要签名
     */
    COMMAND_SIGN_EXTERN_HASH,
    /**
     * 数字信封
     */
    COMMAND_DECRYPT_ENVELOPE,
    /**
     * 连接固件
     */
    COMMAND_CONNECT,
    /**
     * 断开固件连接
     */
    COMMAND_DISCONNECT,

    ;

    /**
     * Clone values apdu command [ ].
     *
     * @return the apdu command [ ]
     */
    public static ApduCommand[] copyValues() {
        // Callers get their own array, so changing it never affects other callers.
        return values().clone();
    }
}
