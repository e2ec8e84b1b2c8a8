package com.lorvatix.mobile.ulantoolkit.common;

/**
 * 签名参数类
 */
public class SignParams {
    private CertType certType;      // 算法类型
    private SignHash signHash;      // 签名算法
    private String pin;             // 用户PIN
    private byte[] data;            // 原文
    private SignFormat signFormat;  // 签名的格式
    private boolean isExternHash;   // 是否外部hash

    /**
     * 构造方法
     *
     * @param certType   算法类型
     * @param signHash   签名算法
     * @param pin        用户pin
     * @param data       原文
     * @param signFormat 签名格式
     * @param isExternHash 是否外部hash
     */
    public SignParams(CertType certType, SignHash signHash, String pin, byte[] data, SignFormat signFormat,
                      boolean isExternHash) {
        // No checks are made here. The array and PIN are kept as given, and validity is left to
        // isValid.
        this.certType = certType;
        this.signHash = signHash;
        this.pin = pin;
        this.data = data;
        this.signFormat = signFormat;
        this.isExternHash = isExternHash;
    }


    /**
     * 获取算法类型
     * @return CertType certType
     */
    public CertType getCertType() {
        return certType;
    }

    /**
     * 获取签名原文
     * @return byte[] data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * 获取用户pin
     * @return String pin
     */
    public String getPin() {
        return pin;
    }


    /**
     * 获取签名格式
     * @return SignFormat signFormat
     */
    public SignFormat getSignFormat() {
        return signFormat;
    }

    /**
     * 获取签名算法
     * @return SignHash signHash
     */
    public SignHash getSignHash() {
        return signHash;
    }

    /**
     * 是否外部hash
     * @return boolean
     */
    public boolean isExternHash() {
        return isExternHash;
    }

    /**
     * 验证SignParams是否合法
     * @return CodeException
     */
    public CodeException isValid() {
        // Returns the first failure instead of throwing, and null when all checks pass. Check
        // order decides the message: with both pin and data empty, only "pin is null" is reported.
        // An empty pin or empty data counts as null. isExternHash is not checked. Each failure
        // builds a CodeException, which logs itself at once even if the caller ignores the result.
        CodeException codeException = null;
        if (certType == null) {
            codeException = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER, "certType is null");
        } else if (signHash == null) {
            codeException = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER, "signHash is null");
        } else if (pin == null || pin.length() == 0) {
            codeException = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER, "pin is null");
        } else if (data == null || data.length == 0) {
            codeException = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER, "data is null");
        } else if (signFormat == null) {
            codeException = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER, "signFormat is null");
        }
        return codeException;
    }

    /**
     * 设置算法类型
     * @param certType certType
     * @return SignParams
     */
    public SignParams setCertType(CertType certType) {
        // Setters return this for chaining and skip validation, so isValid must be called again
        // after changing fields.
        this.certType = certType;
        return this;
    }

    /**
     * 设置原文
     * @param data data
     * @return SignParams
     */
    public SignParams setData(byte[] data) {
        this.data = data;
        return this;
    }

    /**
     * 设置是否外部hash
     * @param externHash externHash
     * @return SignParams
     */
    public SignParams setIsExternHash(boolean externHash) {
        isExternHash = externHash;
        return this;
    }

    /**
     * 设置用户pin
     * @param pin pin
     * @return SignParams
     */
    public SignParams setPin(String pin) {
        this.pin = pin;
        return this;
    }

    /**
     * 设置签名格式
     * @param signFormat signFormat
     * @return SignParams
     */
    public SignParams setSignFormat(SignFormat signFormat) {
        this.signFormat = signFormat;
        return this;
    }

    /**
     * 设置签名算法
     * @param signHash signHash
     * @return SignParams
     */
    public SignParams setSignHash(SignHash signHash) {
        this.signHash = signHash;
        return this;
    }
}
