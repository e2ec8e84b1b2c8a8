/*
 * Drives a native APDU session engine for the chosen ApduCommand. start checks the fields of an
 * ApduFormatter for that command and hands them to one native call. exchange is then called again
 * and again: first with null to get the first outgoing APDU, then with each reply from the device,
 * until it reports done or idle. One shared instance backs all calls, and the command and started
 * fields hold the Java side of the session state. clearSession resets the native side so that a
 * new start can follow.
 */
package com.lorvatix.mobile.ulantoolkit.apdu;

import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.common.JniResult;
import com.lorvatix.mobile.ulantoolkit.common.SignFormat;

/**
 * APDU通讯引擎
 */

public class ApduEngine {

    private static final String TAG = ApduEngine.class.getSimpleName();

    static {
        // The libraries load once, when the class is initialized and before any native method can
        // run; if one is missing, initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("cfcaMLog");
        System.loadLibrary("smkernel");
        System.loadLibrary("BLEKey");
    }

    /**
     * 获取引擎实例
     *
     * @param conf 配置
     * @return instance
     */
    public static ApduEngine getInstance(String conf) {
        // Creates the one shared engine on first use; conf only takes effect on the first call,
        // and later calls return the existing instance whatever conf they pass.
        if (instance == null) {
            instance = new ApduEngine(conf);
        }
        return instance;
    }

    /**
     * 初始化APDU通讯引擎
     *
     * @param conf 配置
     */
    private native void initialize(String conf);

    /**
     * 初始化APDU通讯引擎
     *
     * @param conf 配置
     */
    private ApduEngine(String conf) {
        // Native setup runs inside the constructor, so the engine is configured before getInstance
        // returns it.
        initialize(conf);
    }

    /**
     * 修改口令
     *
     * @param origin 源
     * @param target 目标
     * @return int
     */
    private native int modifyPin(String origin, String target);

    /**
     * 获取证书
     *
     * @param certType  证书类型
     * @param certUsage 证书用途
     * @return int
     */
    private native int fetchCert(int certType, int certUsage);

    /**
     * 获取私章
     *
     * @param interactType 交互类型
     * @return int
     */
    private native int fetchSeal(int interactType);

    /**
     * 原文签名
     *
     * @param content      签名原文
     * @param certType     证书类型
     * @param signFormat   签名格式
     * @param signHash     签名hash
     * @param isNeedBase64 是否需要Base64编码
     * @param pin          证书口令
     * @return int
     */
    private native int signContent(byte[] content, int certType, int signFormat, int signHash, boolean isNeedBase64, String pin);

    /**
     * hash值签名
     *
     * @param hash       签名hash
     * @param certType   证书类型
     * @param signFormat 签名格式
     * @param signHash   签名hash
     * @param pin        证书口令
     * @return int
     */
    private native int signExternHash(byte[] hash, int certType, int signFormat, int signHash, String pin);

    /**
     * 数字信封解密
     *
     * @param envelopeData 信封数据
     * @param certType     证书类型
     * @param pin          证书口令
     * @return int
     */
    private native int decryptEnvelope(byte[] envelopeData, int certType, String pin);

    /**
     * APDU加密传输（加密报文）
     *
     * @return int
     */
    private native int encryptTransmit();

    /**
     * 接收外部apdu
     *
     * @param data 数据
     * @return 状态
     */
    private native int received(byte[] data);

    /**
     * 重置
     *
     * @return 状态
     */
    private native int reset();

    /**
     * 获取当前状态
     *
     * @return 状态
     */
    private native int getState();

    /**
     * 获取下一步操作应答包
     *
     * @return byte[]
     */
    private native byte[] getNextApdu();

    /**
     * 获取最终执行结果,成功时返回byte[]
     *
     * @return 执行结果
     */
    private native JniResult<byte[]> getApduResult();

    /**
     * 根据错误码获取错误描述
     *
     * @param errCode 错误码
     * @return 错误描述
     */
    private native String getErrorMessage(int errCode);

    /**
     * Set by start and read by exchange to name the command in the success message, so start must
     * run before a session can complete.
     */
    private ApduCommand command;
    private static ApduEngine instance;
    /**
     * True only after start has passed both its checks and the native call; cleared by
     * clearSession.
     */
    private boolean started;

    /**
     * APDU引擎会话交互
     *
     * @param receivedApdu 接收到外部APDU指令，当receivedApdu为null时启动一次新的会话
     * @return APDUResponse 待发送外部apdu指令
     */
    public final ApduResponse exchange(byte[] receivedApdu) {
        ApduResponse apduResponse = new ApduResponse();
        int state;
        byte[] result;
        // A device reply is fed to the native engine first, and the state read afterwards decides
        // what is returned.
        if (receivedApdu != null) {
            received(receivedApdu);
            result = null;
            state = getState();
            if (state == ApduResponse.STATE_DONE) {//完成
                int code;
                JniResult<byte[]> apduResult = getApduResult();
                // A native result code of 0 maps to STATE_DONE (1) with the result bytes attached;
                // any other code replaces the state, so the caller gets the native error code and
                // a message from getErrorMessage instead of STATE_DONE.
                if (apduResult.getCode() == 0) {
                    code = ApduResponse.STATE_DONE;
                    result = apduResult.getResult();
                } else {
                    code = apduResult.getCode();
                }
                String message = command.name();
                if (code == ApduResponse.STATE_DONE) {
                    message += " success";
                } else {
                    message = getErrorMessage(code);
                }
                apduResponse.setMessage(message);
                state = code;
            } else if (state == ApduResponse.STATE_NEXT) {
                // The session is still mid-exchange, so the next APDU to send to the device is
                // returned with STATE_NEXT.
                result = getNextApdu();
            } else {
                // Any other native state is reported as STATE_IDLE with null data.
                state = ApduResponse.STATE_IDLE;
            }
        } else {
            // A null argument begins a session: nothing is fed in, the first outgoing APDU comes
            // straight from the native engine, and the state is reported as STATE_NEXT.
            state = ApduResponse.STATE_NEXT;
            result = getNextApdu();
        }
        apduResponse.setCode(state);
        apduResponse.setData(result);
        return apduResponse;
    }

    /**
     * 开始的APDU状态
     *
     * @param command   APDU开始的状态
     * @param formatter 数据格式化
     * @throws CodeException 异常
     */
    public final void start(ApduCommand command, ApduFormatter formatter)
            throws CodeException {
        // The command is recorded before the checks run, so it changes even if this call throws.
        this.command = command;
        CodeException exception = null;
        // This first pass only checks formatter fields, and nothing native runs until every check
        // for the command passes; COMMAND_ENCRYPT_TRANSMIT and COMMAND_FETCH_SEAL read no
        // formatter field, so formatter may be null for them.
        switch (command) {
            case COMMAND_MODIFY_PIN:
                // Both PINs must be non-null and non-empty.
                if (formatter.oldPin == null || formatter.oldPin.length() == 0 ||  //(1)若oldPin为Empty
                        formatter.newPin == null || formatter.newPin.length() == 0) {//(1)若newPin为Empty
                    exception = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER,
                            "Invalid Parameter");
                }

                break;
            case COMMAND_ENCRYPT_TRANSMIT:
                break;
            case COMMAND_FETCH_CERT:
                if (formatter.certType == null) {
                    exception = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER,
                            "certType is null");
                } else if (formatter.certUsage == null) {
                    exception = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER,
                            "certUsage is null");
                }
                break;
            case COMMAND_FETCH_SEAL:
                break;
            case COMMAND_SIGN_EXTERN_HASH:
                // Extern-hash signing rejects P7_ATT, then falls through into the COMMAND_SIGN
                // checks, so it needs the same fields; if a later check fails, that exception
                // replaces this one.
                if (formatter.signFormat == SignFormat.P7_ATT) {
                    exception = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER,
                            "signFormat is not supported");
                }
            case COMMAND_SIGN:
                // The checks run in order and only the first failing field is reported; for
                // example, a null certType together with a null pin gives "certType is null".
                if (formatter.certType == null) {
                    exception = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER,
                            "certType is null");
                } else if (formatter.signHash == null) {
                    exception = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER,
                            "signHash is null");
                } else if (formatter.pin == null || formatter.pin.length() == 0) {
                    exception = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER,
                            "pin is null");
                } else if (formatter.data == null || formatter.data.length == 0) {
                    exception = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER,
                            "data is invalid");
                } else if (formatter.signFormat == null) {
                    exception = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER,
                            "signFormat is null");
                }

                break;
            case COMMAND_DECRYPT_ENVELOPE:
                if (formatter.certType == null) {
                    exception = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER,
                            "certType is null");
                } else if (formatter.pin == null || formatter.pin.length() == 0) {
                    exception = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER,
                            "pin is null");
                } else if (formatter.envelopeData == null) {
                    exception = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER,
                            "envelopeData is null");
                }

                break;
            default:
                break;
        }

        if (exception != null) {
            throw exception;//异常
        }
        int ret = 0;
        switch (command) {
            case COMMAND_ENCRYPT_TRANSMIT:
                ret = encryptTransmit();
                break;
            case COMMAND_MODIFY_PIN:
                ret = modifyPin(formatter.oldPin, formatter.newPin);
                break;
            case COMMAND_FETCH_CERT:
                // Enum fields are passed as their int values, which is why the checks above must
                // rule out null.
                ret = fetchCert(formatter.certType.getValue(), formatter.certUsage.getValue());
                break;
            case COMMAND_FETCH_SEAL:
                // The seal is always fetched with interaction type 0.
                ret = fetchSeal(0);
                break;
            case COMMAND_SIGN:
                ret = signContent(formatter.data, formatter.certType.getValue(),
                        formatter.signFormat.getValue(), formatter.signHash.getValue(),
                        formatter.needBase64, formatter.pin);

                break;
            case COMMAND_SIGN_EXTERN_HASH:
                ret = signExternHash(formatter.data, formatter.certType.getValue(),
                        formatter.signFormat.getValue(), formatter.signHash.getValue(),
                        formatter.pin);
                break;
            case COMMAND_DECRYPT_ENVELOPE:
                ret = decryptEnvelope(formatter.envelopeData, formatter.certType.getValue(), formatter.pin);
                break;
            // COMMAND_CONNECT and COMMAND_DISCONNECT have no checks above and no native call here,
            // so ret stays 0 and the engine is marked started.
            default:
                break;
        }

        //把error返回给调用层
        if (ret != 0) {
            // A non-zero native return aborts start with that code carried in the exception, and
            // started is left unchanged.
            throw new CodeException(ret, command.name() + " start fail");
        }
        started = true;
    }

    public final boolean isStarted() {
        return started;
    }

    public final void clearSession() {
        // Resets the native session and clears started; command keeps its last value.
        reset();
        started = false;
    }


}
