/*
 * Runs one command at a time against a connected key. The fields command, callback and processing
 * form a single slot that EngineCallback and TimeoutTask also read and write. The connect methods
 * store their callback and leave the rest to the connection manager. Each key operation fills an
 * ApduFormatter and goes through sendCommand. sendCommand starts the engine, sends the first APDU
 * and arms a 5 s timeout, and EngineCallback continues the exchange and answers the caller. The
 * engine is created only when a connection succeeds, so key operations need a completed connect.
 * encryptToEnvelope runs locally without the key.
 */
package com.lorvatix.mobile.ulantoolkit;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.lorvatix.mobile.ulantoolkit.connection.ConnectListener;
import com.lorvatix.mobile.ulantoolkit.connection.ConnectionManager;
import com.lorvatix.mobile.ulantoolkit.apdu.ApduCommand;
import com.lorvatix.mobile.ulantoolkit.apdu.ApduEngine;
import com.lorvatix.mobile.ulantoolkit.apdu.ApduFormatter;
import com.lorvatix.mobile.ulantoolkit.apdu.ApduResponse;
import com.lorvatix.mobile.ulantoolkit.certificate.Certificate;
import com.lorvatix.mobile.ulantoolkit.common.CertType;
import com.lorvatix.mobile.ulantoolkit.common.CertUsage;
import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.common.ConnectType;
import com.lorvatix.mobile.ulantoolkit.common.ConnectionProps;
import com.lorvatix.mobile.ulantoolkit.common.JniResult;
import com.lorvatix.mobile.ulantoolkit.common.SignParams;
import com.lorvatix.mobile.ulantoolkit.common.SymAlg;
import com.lorvatix.mobile.ulantoolkit.envelope.CMSEnvelope;
import com.lorvatix.mobile.ulantoolkit.seal.SealImage;
import com.lorvatix.mobile.ulantoolkit.util.Logger2;
import com.lorvatix.mobile.ulantoolkit.util.XMLParser;

/**
 * A class to interact with Ulan key.
 */
public class UlanToolkit {

    public static String TAG = UlanToolkit.class.getName();
    /**
     * Package-private fields are shared with EngineCallback and TimeoutTask, which update them
     * directly.
     */
    Context context;
    ConnectionManager connection;
    ApduEngine engine;
    ConnectType connectType;
    DisconnectListener disconnectListener;

    private static UlanToolkit instance;
    private XMLParser xmlParser = new XMLParser();


    /**
     * True from the first send until DONE, an error state, a transport error, a timeout or a
     * disconnect; while true, new commands fail with KEY_BUSY.
     */
    boolean processing = false;
    /**
     * Starts as an EmptyUlanCallback, so event handlers have a receiver before any caller
     * registers one.
     */
    UlanCallback callback;
    byte[] receivedData;
    ApduCommand command;
    /**
     * Handler() binds to the Looper of the thread that builds the singleton, so timeouts and
     * StartScanTask run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * One shared Runnable, so removeCallbacks in cancelReceiveTimeout can find and cancel the
     * pending instance.
     */
    private final Runnable timeoutTask = new TimeoutTask(this);

    private UlanToolkit(Context context, XMLParser xmlParser) {
        this.context = context.getApplicationContext();
        if (xmlParser != null) {
            this.xmlParser = xmlParser;
        }
        callback = new EmptyUlanCallback(this);
        // engineListener is initialized before this constructor body runs, because Java runs field
        // initializers first whatever their textual position.
        connection = ConnectionManager.getInstance(context, engineListener);
    }

    /**
     * 获取实例
     */
    public static UlanToolkit getInstance(Context context) {
        // Logger2 is initialized only on the call that creates the instance.
        if (instance == null) {
            instance = new UlanToolkit(context, null);
            Logger2.init(context);
        }
        return instance;
    }

    /**
     * 获取SDK版本
     */

    public static String getVersion() {
        return "4.0.0.5";
    }

    /**
     * 连接
     */

    public final void connect(String address, UlanCallback<ConnectionProps> callback) {
        CodeException e = null;
        // An existing connection yields ALREADY_CONNECTION without changing the stored command or
        // callback.
        if (!connection.isConnected()) {
            synchronized (this) {
                command = ApduCommand.COMMAND_CONNECT;
                this.callback = callback;
            }
            try {
                // A normal return means the attempt is under way; success arrives later through
                // EngineCallback.onConnected.
                connection.connect(address);
                return;
            } catch (CodeException exception) {
                e = exception;
                callback = this.callback;
            }
        } else {
            e = new CodeException(CodeException.CFCA_ERROR_ALREADY_CONNECTION, "connection is already established");
        }
        callback.onError(e);
    }

    /**
     * 连接
     */

    public final void connect(String address, ConnectType connectType, UlanCallback<ConnectionProps> callback) {
        // Replaces command and callback even while another command is pending.
        synchronized (this) {
            command = ApduCommand.COMMAND_CONNECT;
            this.callback = callback;
        }
        try {
            connection.connectWithType(address, connectType);
        } catch (CodeException exception) {
            this.callback.onError(exception);
        }
    }

    /**
     * 断开
     */

    public final void disconnect(UlanCallback<Boolean> callback) {
        // Cancelled first so a pending timer cannot report a timeout to the disconnect callback.
        cancelReceiveTimeout();
        synchronized (this) {
            command = ApduCommand.COMMAND_DISCONNECT;
            this.callback = callback;
        }
        // engine is null until a first connection succeeds.
        if (engine != null) {
            engine.clearSession();
        }
        if (connection.isConnected()) {
            Logger2.info(TAG, "send close apdu");
            // A fixed six-byte command, logged as the close APDU, is sent only while the transport
            // is connected.
            byte[] bytes = new byte[]{(byte) 0xB0, (byte) 0xF2, 0x00, 0x00, 0x00, 0x00};
            connection.send(bytes);
        }
        // StartScanTask is posted 100 ms later, whether or not the close bytes were sent.
        handler.postDelayed(new StartScanTask(this), 100);
    }

    /**
     * 修改PIN码
     */

    public final void changePin(String oldPin, String newPin, UlanCallback<Boolean> callback) {
        ApduFormatter formatter = new ApduFormatter();
        formatter.oldPin = oldPin;
        formatter.newPin = newPin;
        // A successful completion reports true.
        sendCommand(ApduCommand.COMMAND_MODIFY_PIN, formatter, callback);
    }

    /**
     * 获取证书
     */

    public final void fetchCertificate(CertType certType, CertUsage certUsage, UlanCallback<Certificate> callback) {
        ApduFormatter formatter = new ApduFormatter();
        formatter.certType = certType;
        formatter.certUsage = certUsage;
        sendCommand(ApduCommand.COMMAND_FETCH_CERT, formatter, callback);
    }

    /**
     * 签名
     */
    public final void sign(SignParams signParams, UlanCallback<String> callback) {
        ApduFormatter formatter = new ApduFormatter();
        formatter.pin = signParams.getPin();
        formatter.certType = signParams.getCertType();
        formatter.data = signParams.getData();
        formatter.signFormat = signParams.getSignFormat();
        formatter.signHash = signParams.getSignHash();
        // isExternHash also chooses between the extern-hash and plain sign commands.
        formatter.externHash = signParams.isExternHash();
        // needBase64 is set when xmlParser classifies the data to be signed as a transaction.
        formatter.needBase64 = xmlParser.isTransaction(signParams.getData());
        sendCommand(formatter.externHash ? ApduCommand.COMMAND_SIGN_EXTERN_HASH : ApduCommand.COMMAND_SIGN, formatter, callback);
    }

    /**
     * 获取印章数据
     */

    public final void fetchSealImage(UlanCallback<SealImage> callback) {
        ApduFormatter formatter = new ApduFormatter();
        sendCommand(ApduCommand.COMMAND_FETCH_SEAL, formatter, callback);
    }

    /**
     * 加密打包数字信封
     */

    public static String encryptToEnvelope(byte[] data, CertType certType, byte[] derCertData, SymAlg symAlg)
            throws CodeException {
        CodeException exception = null;
        // Checks run in order and only the first null is reported; with data and symAlg both null,
        // the message is "data is null".
        if (data == null) {
            exception = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER, "data is null");
        } else if (certType == null) {
            exception = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER, "certType is null");
        } else if (derCertData == null) {
            exception = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER, "derCertData is null");
        } else if (symAlg == null) {
            exception = new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER, "symAlg is null");
        }
        if (exception != null) {
            throw exception;
        }
        JniResult<byte[]> r = CMSEnvelope.encryptToEnvelope(data, certType.getValue(), derCertData, symAlg.getValue());
        // Any nonzero native result code is thrown as the exception code.
        if (r.getCode() != 0) {
            throw new CodeException(r.getCode(), "encrypt Envelope fail");
        }
        return Base64.encodeToString(r.getResult(), Base64.DEFAULT);
    }

    /**
     * 解密数字信封
     */

    public final void decryptEnvelope(String envelopeData, CertType certType, String pin, UlanCallback<byte[]> callback) {
        ApduFormatter formatter = new ApduFormatter();
        formatter.pin = pin;
        formatter.certType = certType;
        // A null envelope leaves envelopeData unset, and start decides how to handle that.
        if (envelopeData != null)
            formatter.envelopeData = Base64.decode(envelopeData, Base64.DEFAULT);
        sendCommand(ApduCommand.COMMAND_DECRYPT_ENVELOPE, formatter, callback);
    }

    /**
     * 获取是否已经连接
     */

    public final boolean isConnected() {
        return connection.isConnected();
    }

    /**
     * 设置Ulan key断开后的监听
     */

    public final void setDisconnectListener(DisconnectListener disconnectListener) {
        this.disconnectListener = disconnectListener;
    }

    /**
     * Each reply cancels this timer, and EngineCallback re-arms it only while more data is
     * expected, so it fires 5 s after the last send with no reply.
     */
    final void startReceiveTimeout() {
        handler.postDelayed(timeoutTask, 5000);
        Logger2.info(TAG, "set receiveTimeout callback");
    }

    final void cancelReceiveTimeout() {
        handler.removeCallbacks(timeoutTask);
        Logger2.info(TAG, "remove receiveTimeout callback");
    }

    void sendCommand(ApduCommand command, ApduFormatter formatter, UlanCallback callback) {
        synchronized (this) {
            // When busy, the new caller gets KEY_BUSY and the running command's callback and state
            // are left untouched.
            if (!processing) {
                try {
                    // start can throw before any state changes, so a rejected command leaves the
                    // previous command and callback in place.
                    engine.start(command, formatter);
                    // A null callback keeps the stored one; onConnected relies on this to keep the
                    // connect caller for the encrypt-transmit result.
                    if (callback != null) {
                        this.callback = callback;
                    }
                    this.command = command;
                } catch (CodeException exception) {
                    callback.onError(exception);
                    return;
                }
                processing = true;
                // Exchanging with no input makes the engine produce the first APDU of the command.
                ApduResponse response = engine.exchange(null);
                connection.send(response.getData());
                // The timeout is armed after the send, and onReceived cancels it on every
                // reply.
                startReceiveTimeout();
            } else {
                CodeException exception = new CodeException(CodeException.CFCA_ERROR_KEY_BUSY, "processing...");
                callback.onError(exception);
            }
        }
    }

    /**
     * The listener is handed to ConnectionManager in the constructor and keeps a reference back to
     * this toolkit.
     */
    private ConnectListener engineListener = new EngineCallback(this);
}
