/*
 * Presents the key's operations as one singleton wrapper over the shared UlanToolkit singleton, so
 * both objects keep the Context from the first getInstance call. Each instance method forwards to
 * the toolkit. The device's answer comes back later through the given UlanCallback rather than as
 * a return value. The two-argument connect is the only method that adds logic, a guard against
 * reconnecting. encryptEnvelope is the one synchronous call, and it works without a connected key.
 */
package com.lorvatix.mobile.ulankey;

import android.content.Context;

import com.lorvatix.mobile.ulantoolkit.DisconnectListener;
import com.lorvatix.mobile.ulantoolkit.UlanCallback;
import com.lorvatix.mobile.ulantoolkit.UlanToolkit;
import com.lorvatix.mobile.ulantoolkit.certificate.Certificate;
import com.lorvatix.mobile.ulantoolkit.common.CertType;
import com.lorvatix.mobile.ulantoolkit.common.CertUsage;
import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.common.ConnectType;
import com.lorvatix.mobile.ulantoolkit.common.ConnectionProps;
import com.lorvatix.mobile.ulantoolkit.common.SignParams;
import com.lorvatix.mobile.ulantoolkit.common.SymAlg;
import com.lorvatix.mobile.ulantoolkit.seal.SealImage;

/**
 * A class to interact with Ulan key.
 */
public class UlanKey {

    /**
     * Created by the first getInstance call; a Context passed to later calls is ignored.
     */
    private static UlanKey instance;
    private UlanToolkit toolkit;

    private UlanKey(Context context) {
        // The toolkit is itself a singleton, so every UlanKey shares the same connection and
        // command state.
        toolkit = UlanToolkit.getInstance(context);
    }

    /**
     * 获取实例
     */

    public static UlanKey getInstance(Context context) {
        // There is no locking, so the first Context passed in fixes the wrapper and its toolkit
        // for the life of the process.
        if (instance == null) {
            instance = new UlanKey(context);
        }
        return instance;
    }

    /**
     * 获取SDK版本
     */

    public static String getVersion() {
        return UlanToolkit.getVersion();
    }

    /**
     * 连接
     */

    public void connect(String address, UlanCallback<ConnectionProps> callback) {
        // Rejects a second connect through the callback before the toolkit is touched, so the
        // toolkit's stored command and callback stay as they were.
        if (isConnected()) {
            CodeException exception = new CodeException(CodeException.CFCA_ERROR_ALREADY_CONNECTION, "connection is already established");
            callback.onError(exception);
            return;
        }
        toolkit.connect(address, callback);
    }

    /**
     * 连接
     */

    public void connect(String address, ConnectType connectType, UlanCallback<ConnectionProps> callback) {
        // This overload has no already-connected guard here and leaves any such check to the
        // toolkit.
        toolkit.connect(address, connectType, callback);
    }

    /**
     * 断开
     */

    public void disconnect(UlanCallback<Boolean> callback) {
        // The true result is delivered by the disconnect event, not by a reply from the key.
        toolkit.disconnect(callback);
    }

    /**
     * 获取证书
     */

    public void fetchCertificate(CertType certType, CertUsage certUsage, UlanCallback<Certificate> callback) {
        // The callback gets a Certificate parsed from the key's final response, or the parse
        // error.
        toolkit.fetchCertificate(certType, certUsage, callback);
    }

    /**
     * 获取印章数据
     */

    public void fetchSealImage(UlanCallback<SealImage> callback) {
        toolkit.fetchSealImage(callback);
    }

    /**
     * 修改PIN码
     */

    public void changePin(String oldPin, String newPin, UlanCallback<Boolean> callback) {
        toolkit.changePin(oldPin, newPin, callback);
    }

    /**
     * 签名
     */
    public void sign(SignParams signParams, UlanCallback<String> callback) {
        // The callback receives the signature as a Base64 string.
        toolkit.sign(signParams, callback);
    }

    /**
     * 加密打包数字信封
     */

    public String encryptEnvelope(byte[] data, CertType certType, byte[] derCertData, SymAlg symAlg) throws CodeException {
        // Runs immediately through the toolkit's static method and throws on bad input or a
        // nonzero native result; the key is not involved.
        return UlanToolkit.encryptToEnvelope(data, certType, derCertData, symAlg);
    }

    /**
     * 解密数字信封
     */
    public void decryptEnvelope(String envelopeData, CertType certType, String pin, UlanCallback<byte[]> callback) {
        // The callback receives the raw decrypted bytes.
        toolkit.decryptEnvelope(envelopeData, certType, pin, callback);
    }


    /**
     * 设置Ulan key断开后的监听
     */
    public void setDisconnectListener(DisconnectListener disconnectListener) {
        // Called after the toolkit's own callback handling on every disconnect, whether requested
        // or not.
        toolkit.setDisconnectListener(disconnectListener);
    }

    /**
     * 获取是否已经连接
     */

    public boolean isConnected() {
        // Reflects only the transport state of the connection manager.
        return toolkit.isConnected();
    }
}
