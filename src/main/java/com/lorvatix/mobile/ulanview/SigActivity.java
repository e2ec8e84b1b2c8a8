/*
 * Runs one operation on a connected key, chosen by an integer action code in the launching
 * intent's extras, and sends the outcome back to the caller. The operations are signing, reading a
 * certificate or seal image, changing the PIN, encrypting or decrypting a digital envelope, or
 * showing the library version. onCreate loads the extras through initialize() and connects the
 * key; the connect callback passes control to handleCommand, which either runs the action at once
 * or shows a PIN prompt that the confirm handler completes. The step views are switched on the UI
 * thread by the update methods. Every path reports through setResultToCaller, where each call
 * replaces the previous reply, and ends in finishSignature, which disconnects before finish().
 */
package com.lorvatix.mobile.ulanview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatix.mobile.ulankey.UlanKey;
import com.lorvatix.mobile.ulantoolkit.DisconnectListener;
import com.lorvatix.mobile.ulantoolkit.UlanCallback;
import com.lorvatix.mobile.ulantoolkit.certificate.Certificate;
import com.lorvatix.mobile.ulantoolkit.common.CertType;
import com.lorvatix.mobile.ulantoolkit.common.CertUsage;
import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.common.ConnectType;
import com.lorvatix.mobile.ulantoolkit.common.ConnectionProps;
import com.lorvatix.mobile.ulantoolkit.common.SignFormat;
import com.lorvatix.mobile.ulantoolkit.common.SignHash;
import com.lorvatix.mobile.ulantoolkit.common.SignParams;
import com.lorvatix.mobile.ulantoolkit.common.SymAlg;
import com.lorvatix.mobile.ulantoolkit.seal.SealImage;
import com.lorvatix.mobile.ulantoolkit.util.XMLParser;

import java.util.Date;

/**
 * Screen layout: steps 1 to 4 and the connected line are shown in turn, with the current step in
 * white and finished steps turned gray.
 */
public class SigActivity extends Activity
{
    public static final String TAG = SigActivity.class.getName();

    public static final String SIGNATURE_ACTION = "UlanSignature.SigActivity.Action";

    /**
     * Keys read from the launching intent by initialize() are connect type, data, key id, format,
     * cert type, hash, action and the symmetric-algorithm key. getIntent writes action, success,
     * error code, result, image and key id into the reply.
     */
    public static final String SIGNATURE_CONNECT_TYPE = "UlanSignature.SigActivity.ConnectType";
    public static final String SIGNATURE_DATA = "UlanSignature.SigActivity.SignatureData";
    public static final String SIGNATURE_HASH = "UlanSignature.SigActivity.HashAlgorithm";
    public static final String SIGNATURE_CERT_TYPE = "UlanSignature.SigActivity.CertType";
    public static final String SIGNATURE_RESULT = "UlanSignature.SigActivity.SignatureResult";
    public static final String SIGNATURE_ERRORCODE = "UlanSignature.SigActivity.ERRORCODE";
    public static final String SIGNATURE_SUCCESS = "UlanSignature.SigActivity.SUCCESS";
    public static final String SIGNATURE_IMAGE = "UlanSignature.SigActivity.ImageData";
    public static final String SIGNATURE_KEYID = "UlanSignature.SigActivity.SignatureKeyID";
    public static final String SIGNATURE_FORMAT = "UlanSignature.SigActivity.SignatureFormat";
    public static final String SEAL_DATA = "UlanSignature.SigActivity.SealData";
    public static final String SIGNATURE_COSTTIME = "UlanSignature.SigActivity.COSTTIME";
    public static final String SYN_ALG_NAME = "UlanSignature.SigActivity.aynAlgName";

    /**
     * handleCommand runs the fetch-cert, read-pic, change-PIN, envelope-encrypt and three
     * auto-test codes directly. Any other value, including 0, 1, 2 and 9, falls through to the PIN
     * prompt. ACTION_SHOW_VERSION is handled in onCreate before any connection.
     */
    public static final int ACTION_SIGN_AUTO = 0;   // 签名
    public static final int ACTION_SIGN_MANUAL = 1; // 签名（需输入密码）
    public static final int ACTION_SIGN_EXTERN_HASH = 2;        // 签名已计算好的外部hash，需输入密码
    public static final int ACTION_FETCH_CERT = 3;              // 读证书
    public static final int ACTION_READ_PIC = 4;                // 读印章
    public static final int ACTION_AUTO_TEST = 5;
    public static final int ACTION_AUTO_FETCH_SEAL = 6;
    public static final int ACTION_CHANGE_PIN = 7;              //改密码
    public static final int ACTION_ENCRYPT_ENVELOPE = 8;        //数字信封加密
    public static final int ACTION_DECRYPT_ENVELOPE = 9;        //数字信封解密 使用pin
    public static final int ACTION_SHOW_VERSION = 10;        //显示版本号
    public static final int ACTION_AUTO_TEST_SIGN = 11;        //自动测试签名
    public static final int ACTION_AUTO_TEST_ENC_ENVELOPE = 12;        //自动测试数字信封加密
    public static final int ACTION_AUTO_TEST_DEC_ENVELOPE = 13;        //自动测试数字信封解密 使用默认pin

    /**
     * Used in place of a typed PIN by the auto-test sign and auto-test decrypt branches.
     */
    public static final String DEFAULT_PIN = "123456";
    /**
     * Set once by initialize(). Bundle.getInt returns 0 for a missing key, so an intent with no
     * action behaves as ACTION_SIGN_AUTO.
     */
    private int signAction;
    /**
     * Starts as the type from the extras and is replaced by the type the connection reports.
     */
    private ConnectType connectType;
    /**
     * Payload for signing or encrypting. The decrypt paths turn it into a String with the platform
     * default charset.
     */
    private byte[] data;
    private SignHash signHash;
    private SignFormat signFormat;
    private CertType certType;
    private TextView step1TextView;
    private TextView step2TextView;
    private TextView step3TextView;
    private TextView step4TextView;
    private TextView resultTextView;
    private TextView stepConnectedTextView;
    private EditText pinEditText;
    private Button confirmButton;
    private Button cancelButton;
    private Button cancelOrDoneButton;
    /**
     * Stays null for the version action and is set back to null after a failed disconnect.
     */
    private UlanKey mUlanKey;
    /**
     * Comes from the extras, then is replaced on connect by the reported key id, or by "" when
     * none is reported. It is echoed in every reply.
     */
    private String keyid;
    /**
     * Set by predictionIsXML(). It only decides which processing text the confirm handler shows.
     */
    private boolean isXML;
    /**
     * Shown only by updateChangePinStep. The confirm handler tests its visibility to tell a PIN
     * change apart from signing or decrypting.
     */
    private EditText newpinEditText;//新密码
    private SymAlg symAlg;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature);

        step1TextView = findViewById(R.id.step1);
        step2TextView = findViewById(R.id.step2);
        step3TextView = findViewById(R.id.step3);
        step4TextView = findViewById(R.id.step4);
        resultTextView = findViewById(R.id.result);
        stepConnectedTextView = findViewById(R.id.connect_step);
        pinEditText = findViewById(R.id.pin);
        newpinEditText = findViewById(R.id.newpin);
        confirmButton = findViewById(R.id.confirm);
        cancelButton = findViewById(R.id.cancel1);
        cancelOrDoneButton = findViewById(R.id.cancel2);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Read before any step view changes. updateRawStep3 hides the field but keeps its
                // text.
                final String pinValue = pinEditText.getText().toString();
                // PIN change: the old and new PINs go to the key, and the method returns before
                // the sign and decrypt code below.
                if (newpinEditText.isShown()) {
                    String newpinValue = newpinEditText.getText().toString();
                    mUlanKey.changePin(pinValue, newpinValue, new UlanCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean aBoolean) {
                            // The boolean only picks the message text; updateChangeStep4 sends
                            // that text back with code 0 either way.
                            updateChangeStep4("修改密码" + (aBoolean ? "成功" : "失败"));
                        }

                        @Override
                        public void onError(CodeException e) {
                            showException(e);
                        }
                    });
                    SigActivity.this.updateRawStep3();
                    return;
                } else if (isXML) {
                    // Data that XMLParser takes as a transaction gets the step3 text and no cancel
                    // button. Other data gets the generic processing text with a cancel button.
                    SigActivity.this.updateStep3();
                } else {
                    SigActivity.this.updateRawStep3();
                }

                //判断是解密还是签名 ACTION_DECRYPT_ENVELOPE为解密
                if (signAction == ACTION_DECRYPT_ENVELOPE) {
                    // Decrypts with the typed PIN and shows the bytes as default-charset text.
                    // updateStep4 stores the reply. Unlike the auto-test branch, it does not
                    // finish, so the result stays on screen until the done button.
                    mUlanKey.decryptEnvelope(new String(data), certType, pinValue, new UlanCallback<byte[]>() {
                        @Override
                        public void onResult(byte[] bytes) {
                            String result = new String(bytes);
                            updateStep4(result);
                        }

                        @Override
                        public void onError(CodeException e) {
                            showException(e);
                        }
                    });
                } else {                    //否则为签名以及其他
                    // Only ACTION_SIGN_EXTERN_HASH sets this flag, which tells SignParams that
                    // data already holds a hash.
                    final boolean signExternHash = signAction == ACTION_SIGN_EXTERN_HASH;
                    // Elapsed time is end minus start in milliseconds, for example 1350 minus 1000
                    // gives 350. It is only logged.
                    final Long startTime = new Date().getTime();
                    Log.e("SignTime Start----->", startTime+"");
                    mUlanKey.sign(new SignParams(certType, signHash, pinValue, data, signFormat, signExternHash),
                            new UlanCallback<String>() {
                        public void onResult(String signature)
                        {
                            Long endTime = new Date().getTime();
                            Log.e("SignTime End----->", endTime+"");
                            Log.e("SignTime Spended----->", (endTime-startTime)+"");
                            SigActivity.this.updateStep4(signature);
                            setResultToCaller(0, signature, null);

                            Log.e("result:", signature);
                            // Disconnects, then finishes right after the signature is shown, so
                            // the stored reply with code 0 is the one returned.
                            SigActivity.this.finishSignature();
                        }

                        public void onError(CodeException e)
                        {
                            showException(e);
                        }
                    });
                }
            }

        });

        // Ends the PIN prompt without setting a reply of its own. If none was set before, the
        // caller gets the platform default RESULT_CANCELED with no data.
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SigActivity.this.finishSignature();
            }
        });

        cancelOrDoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Once a result or an error is shown the button reads "done" and that reply stays;
                // before then it cancels, which goes back as a failure.
                if (!getString(R.string.done).contentEquals(cancelOrDoneButton.getText())) {
                    // -1 is non-zero, so getIntent marks the reply as failed and stores -1 as the
                    // error code.
                    setResultToCaller(-1, "用户已取消", null);
                }
                SigActivity.this.finishSignature();
            }
        });

        // A touch outside the window does not end the activity, so it normally ends through
        // finishSignature and its disconnect.
        setFinishOnTouchOutside(false);
        // Must run before the action check below, because it sets signAction and the other fields
        // read from the extras.
        initialize();
        if (signAction == ACTION_SHOW_VERSION) {
            step1TextView.setTextColor(Color.WHITE);
            step1TextView.setVisibility(View.VISIBLE);
            // No reply is set on this path, so the caller gets the platform default result when
            // the user leaves.
            step1TextView.setText("版本号为:" + UlanKey.getVersion());
            // This returns before a key instance is created, so mUlanKey stays null for this
            // action and finishSignature() only finishes.
            return;
        }
        // Uses connectType from the extras, because the connection has not yet reported its own.
        this.updateStep1();

        mUlanKey = UlanKey.getInstance(this);
        // Connects with the key id and type from the extras. On success, control moves to
        // handleCommand.
        mUlanKey.connect(keyid, connectType, new UlanCallback<ConnectionProps>() {
            @Override
            public void onResult(ConnectionProps connectionProps) {
                handleCommand(connectionProps);
            }

            @Override
            public void onError(CodeException e) {
                // The error goes back with its code; showException then stores it as shown.
                setResultToCaller(e.getCode(), e.getMessage(), null);
                showException(e);
            }
        });
        // A disconnect is only logged; the screen and the reply do not change.
        mUlanKey.setDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnected() {
                Log.i("SigActivity", "onDisconnected");
            }
        });
    }

    /**
     * Dispatches on signAction after a connection succeeds, first taking the reported type and key
     * id. Direct actions call the key and finish from their callbacks. PIN actions only change the
     * screen and wait for the confirm button.
     */
    private void handleCommand(ConnectionProps connectionProps) {
        connectType = connectionProps.getConnectType();
        // The key id bytes become a String with the platform default charset.
        keyid = (connectionProps.getKeyId() != null) ? new String(connectionProps.getKeyId()) : "";
        // The text says Bluetooth only for BLE. Every other type, EMBEDDED_DEVICE included, is
        // described as USB OTG.
        updateConnectedStep(connectType);
        if (signAction == ACTION_FETCH_CERT) {
            this.updateFetchStep(R.string.processing);
            mUlanKey.fetchCertificate(certType, CertUsage.Sign, new UlanCallback<Certificate>() {
                @Override
                public void onResult(Certificate certificate) {
                    // Only the signing certificate's subject DN goes back. Nothing is shown in
                    // step 4 before finishing.
                    setResultToCaller(0, certificate.getSubjectDN(), null);
                    finishSignature();
                }

                @Override
                public void onError(CodeException e) {
                    showException(e);
                }
            });
            return;
        } else if (signAction == ACTION_READ_PIC) {
            updateFetchStep(R.string.processing_seal_image);
            mUlanKey.fetchSealImage(new UlanCallback<SealImage>() {
                @Override
                public void onResult(SealImage sealImage) {
                    // updateSealStep4 stores a reply that includes the seal image bytes.
                    updateSealStep4(sealImage);
                    finishSignature();
                }

                @Override
                public void onError(CodeException e) {
                    showException(e);
                }
            });
        } else if (signAction == ACTION_CHANGE_PIN) {
            // Only shows the old- and new-PIN fields. The confirm handler does the change.
            updateChangePinStep();
        } else if (signAction == ACTION_AUTO_TEST_SIGN) {
            updateFetchStep(R.string.processing);
            // Signs with DEFAULT_PIN and never as an external hash. updateStep4 stores the
            // signature as the reply.
            mUlanKey.sign(new SignParams(certType, signHash, DEFAULT_PIN, data, signFormat, false),
                    new UlanCallback<String>() {
                public void onResult(String signature)
                {
                    SigActivity.this.updateStep4(signature);
                    finishSignature();
                }

                public void onError(CodeException e)
                {
                    showException(e);
                }
            });
        } else if (signAction == ACTION_AUTO_TEST_ENC_ENVELOPE) {
            // Unlike ACTION_ENCRYPT_ENVELOPE, this branch shows no processing step before fetching
            // the certificate.
            mUlanKey.fetchCertificate(certType, CertUsage.Encrypt, new UlanCallback<Certificate>() {
                @Override
                public void onResult(Certificate certificate) {
                    try {
                        // The certificate's encoding arrives as Base64 text and is decoded to DER
                        // bytes for encryptEnvelope.
                        byte[] certDer = Base64.decode(certificate.getCertEncode().getBytes(), Base64.DEFAULT);
                        // encryptEnvelope returns directly and reports failure by throwing
                        // CodeException, which goes to the same error path as a failed fetch.
                        String result = mUlanKey.encryptEnvelope(data, certType, certDer, symAlg);
                        updateStep4(result);
                        finishSignature();
                    } catch (CodeException e) {
                        showException(e);
                    }
                }

                @Override
                public void onError(CodeException e) {
                    showException(e);
                }
            });
        } else if (signAction == ACTION_AUTO_TEST_DEC_ENVELOPE) {
            updateFetchStep(R.string.processing);
            // Decrypts with DEFAULT_PIN, shows the plaintext, then finishes.
            mUlanKey.decryptEnvelope(new String(data), certType, DEFAULT_PIN, new UlanCallback<byte[]>() {
                @Override
                public void onResult(byte[] bytes) {
                    String result = new String(bytes);
                    updateStep4(result);
                    finishSignature();
                }

                @Override
                public void onError(CodeException e) {
                    showException(e);
                }
            });
        } else if (signAction == ACTION_ENCRYPT_ENVELOPE) {
            this.updateFetchStep(R.string.processing);
            mUlanKey.fetchCertificate(certType, CertUsage.Encrypt, new UlanCallback<Certificate>() {
                @Override
                public void onResult(Certificate certificate) {
                    try {
                        byte[] certDer = Base64.decode(certificate.getCertEncode().getBytes(), Base64.DEFAULT);
                        final String result = mUlanKey.encryptEnvelope(data, certType, certDer, symAlg);
                        updateStep4(result);
                        setResultToCaller(0, result, null);
                        finishSignature();
                    } catch (CodeException e) {
                        showException(e);
                    }
                }

                @Override
                public void onError(CodeException e) {
                    showException(e);
                }
            });
        } else {
            // The remaining actions need a typed PIN, so the prompt is shown.
            this.updateStep2();
        }
    }

    /**
     * Formats the code in hex; for example, 26 gives "ErrorCode: 0x1a" and -1 gives "0xffffffff".
     * updateErrorMessage then stores the failure as the reply and finishes.
     */
    private void showException(CodeException e) {
        final int code = e.getCode();
        final String errorMsg = "ErrorCode: " + String.format("0x%x", code) + "; ErrorMsg: " + e.getMessage();
        updateErrorMessage(code, errorMsg);
        Log.e("Error Message-->", "ErrorCode: " + String.format("0x%x", code) + "; ErrorMsg: " + e.getMessage());
    }

    /**
     * BLE and EMBEDDED_DEVICE share one prompt text, OTG has its own, and any other type gets the
     * generic text.
     */
    public void updateStep1()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (connectType == ConnectType.BLE || connectType == ConnectType.EMBEDDED_DEVICE) {
                    step1TextView.setText(R.string.step1_ble);
                } else if (connectType == ConnectType.OTG) {
                    step1TextView.setText(R.string.step1_otg);
                } else {
                    step1TextView.setText(R.string.step1);
                }
                step1TextView.setTextColor(Color.WHITE);
                step1TextView.setVisibility(View.VISIBLE);
                cancelOrDoneButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The parameter hides the field of the same name, so the text follows the type that was passed
     * in.
     */
    public void updateConnectedStep(final ConnectType connectType)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.i(TAG, "updateConnectedStep");
                pinEditText.getText().clear();
                step1TextView.setTextColor(Color.GRAY);
                stepConnectedTextView.setTextColor(Color.WHITE);
                String connectInfo = "已通过" + (connectType == ConnectType.BLE ? "蓝牙" : "USB OTG") + "连接到蓝牙盾，正在进行安全认证";
                stepConnectedTextView.setText(connectInfo);
                stepConnectedTextView.setVisibility(View.VISIBLE);
                Log.i(TAG, "update updateConnectedStep end");
            }
        });
    }

    /**
     * The PIN prompt swaps the cancel-or-done button for confirm and cancel, and clears any
     * earlier PIN.
     */
    public void updateStep2()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.i(TAG, "updateStep2");
                pinEditText.getText().clear();
                stepConnectedTextView.setTextColor(Color.GRAY);
                step2TextView.setText(R.string.step2);
                step2TextView.setTextColor(Color.WHITE);
                step2TextView.setVisibility(View.VISIBLE);
                pinEditText.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelOrDoneButton.setVisibility(View.INVISIBLE);
                Log.i(TAG, "update step2 end");
            }
        });
    }

    /**
     * Unlike updateStep2, it does not clear the PIN field. It also shows the new-PIN field, which
     * is what routes the next confirm to changePin.
     */
    public void updateChangePinStep() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "updateChangePinStep");
                stepConnectedTextView.setTextColor(Color.GRAY);
                step2TextView.setText("请修改密码");
                step2TextView.setTextColor(Color.WHITE);
                step2TextView.setVisibility(View.VISIBLE);
                pinEditText.setVisibility(View.VISIBLE);
                newpinEditText.setVisibility(View.VISIBLE);//显示新密码
                confirmButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelOrDoneButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The cancel-or-done button stays visible during processing. Its text is not "done" yet, so a
     * tap sends the -1 cancel reply.
     */
    public void updateRawStep3()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                stepConnectedTextView.setTextColor(Color.GRAY);
                step2TextView.setTextColor(Color.GRAY);
                step3TextView.setTextColor(Color.WHITE);
                step3TextView.setVisibility(View.VISIBLE);
                step3TextView.setText(R.string.processing);
                pinEditText.setVisibility(View.INVISIBLE);
                newpinEditText.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                cancelOrDoneButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * All buttons are hidden, so XML signing cannot be cancelled from the screen. The new-PIN
     * field is not touched, because this path is reached only when that field is hidden.
     */
    public void updateStep3()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                stepConnectedTextView.setTextColor(Color.GRAY);
                step2TextView.setTextColor(Color.GRAY);
                step3TextView.setTextColor(Color.WHITE);
                step3TextView.setVisibility(View.VISIBLE);
                step3TextView.setText(R.string.step3);
                pinEditText.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                cancelOrDoneButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The view changes are posted to the UI thread, while the reply is stored at once on the
     * calling thread. Setting the button text to "done" keeps the cancel handler from overwriting
     * this reply.
     */
    public void updateStep4(final String value)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                stepConnectedTextView.setTextColor(Color.GRAY);
                step2TextView.setTextColor(Color.GRAY);
                step3TextView.setTextColor(Color.GRAY);
                pinEditText.setVisibility(View.INVISIBLE);
                newpinEditText.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                step4TextView.setVisibility(View.VISIBLE);
                step4TextView.setTextColor(Color.WHITE);
                resultTextView.setVisibility(View.VISIBLE);
                cancelOrDoneButton.setVisibility(View.VISIBLE);
                resultTextView.setText(value);
                cancelOrDoneButton.setText(R.string.done);
            }
        });
        setResultToCaller(0, value, null);
    }

    /**
     * The result text goes into step4TextView itself rather than resultTextView.
     */
    public void updateChangeStep4(final String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stepConnectedTextView.setTextColor(Color.GRAY);
                step2TextView.setTextColor(Color.GRAY);
                step3TextView.setTextColor(Color.GRAY);
                pinEditText.setVisibility(View.INVISIBLE);
                newpinEditText.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                step4TextView.setText(result);
                step4TextView.setVisibility(View.VISIBLE);
                step4TextView.setTextColor(Color.WHITE);
                cancelOrDoneButton.setVisibility(View.VISIBLE);
                cancelOrDoneButton.setText(R.string.done);
            }
        });
        setResultToCaller(0, result, null);
    }

    public void updateSealStep4(SealImage sealData)
    {
        // The text is built on the calling thread before the UI update is posted, and the same
        // string becomes the reply.
        String resultInfo = "User: " + sealData.getUser() + "\nOrganization: " + sealData.getOrganization() + "\nSubject"
                + sealData.getSubject() + "\n" + sealData.getDescription() + "\nDateFrom: " + sealData.getDateFrom().toString()
                + "\nDateTo: " + sealData.getDateTo().toString() + "\n";
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                step3TextView.setTextColor(Color.GRAY);
                pinEditText.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                step4TextView.setVisibility(View.VISIBLE);
                step4TextView.setTextColor(Color.WHITE);
                resultTextView.setVisibility(View.VISIBLE);
                cancelOrDoneButton.setVisibility(View.VISIBLE);
                resultTextView.setText(resultInfo);
                cancelOrDoneButton.setText(R.string.done);
            }
        });
        // With code 0 and non-null image bytes, getIntent adds them under SIGNATURE_IMAGE.
        setResultToCaller(0, resultInfo, sealData.getImageData());
    }

    // 用于设置结果返回信息
    void setResultToCaller(int errorCode, String result, byte[] sealData)
    {
        Intent intent = getIntent(errorCode, result, sealData);
        this.setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Shows the error in red and then finishes through finishSignature. The message is visible
     * only until the disconnect callback reaches finish().
     */
    public void updateErrorMessage(final int code, final String errorMessage)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                step3TextView.setTextColor(Color.GRAY);
                resultTextView.setText(errorMessage);
                resultTextView.setTextColor(Color.RED);
                resultTextView.setVisibility(View.VISIBLE);
                pinEditText.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                cancelOrDoneButton.setVisibility(View.VISIBLE);
                cancelOrDoneButton.setText(R.string.done);
                // The reply carries the raw code, while the message text repeats the code in hex.
                setResultToCaller(code, errorMessage, null);
                finishSignature();
            }
        });
    }

    /**
     * Returns to the PIN prompt with a cleared field and shows the message as a long toast,
     * without setting a reply.
     */
    public void updatePinErrorMessage(final String errorMessage)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                pinEditText.getText().clear();
                stepConnectedTextView.setTextColor(Color.GRAY);
                step2TextView.setTextColor(Color.WHITE);
                step2TextView.setVisibility(View.VISIBLE);
                step3TextView.setVisibility(View.INVISIBLE);
                pinEditText.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelOrDoneButton.setVisibility(View.INVISIBLE);
                Toast.makeText(SigActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Hides every button, so the user cannot cancel while a certificate or seal is being fetched.
     */
    public void updateFetchStep(final int resId)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                stepConnectedTextView.setTextColor(Color.GRAY);
                step3TextView.setText(resId);
                step3TextView.setVisibility(View.VISIBLE);
                pinEditText.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                cancelOrDoneButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void finishSignature()
    {
        // finish() runs after disconnect reports a result, or at once with no key instance. A
        // disconnect error drops the key instance and goes to showException(), whose call here
        // then finishes instead of disconnecting again.
        if (mUlanKey != null) {
            mUlanKey.disconnect(new UlanCallback<Boolean>() {
                @Override
                public void onResult(Boolean aBoolean) {
                    // Finishes whatever boolean the disconnect reports.
                    SigActivity.this.finish();
                    Log.i(aBoolean.toString(), "close ulan key");
                }

                @Override
                public void onError(CodeException e) {
                    mUlanKey = null;
                    showException(e);
                }
            });
        } else {
            finish();
        }
    }

    /**
     * The launching intent must carry extras, because getExtras() returning null would make the
     * first getInt throw.
     */
    private void initialize()
    {
        Bundle bundle = this.getIntent().getExtras();
        // The connect type defaults to -1 when absent; the other integer extras default to 0.
        connectType = ConnectType.withValue(bundle.getInt(SigActivity.SIGNATURE_CONNECT_TYPE, -1));
        data = bundle.getByteArray(SigActivity.SIGNATURE_DATA);
        keyid = bundle.getString(SigActivity.SIGNATURE_KEYID);
        signFormat = SignFormat.withValue(bundle.getInt(SIGNATURE_FORMAT));
        certType = CertType.withValue(bundle.getInt(SigActivity.SIGNATURE_CERT_TYPE));
        signHash = SignHash.withValue(bundle.getInt(SigActivity.SIGNATURE_HASH));
        signAction = bundle.getInt(SigActivity.SIGNATURE_ACTION);
        symAlg = SymAlg.withValue(bundle.getInt(SYN_ALG_NAME));
        // Must follow the data load, because the check reads data.
        predictionIsXML();
    }

    private void predictionIsXML()
    {
        XMLParser xmlParser=new XMLParser();
        // XMLParser.isTransaction alone decides the flag.
        isXML=xmlParser.isTransaction(data);
    }

    /**
     * This overloads Activity.getIntent(); initialize() calls the no-argument form, which returns
     * the launching intent, while this one builds a new reply. The reply always carries the
     * action, the result text and the key id. SIGNATURE_ERRORCODE is added only when errorCode is
     * non-zero, and SIGNATURE_IMAGE only on success with non-null seal bytes.
     */
    private Intent getIntent(int errorCode, String result, byte[] sealData)
    {
        Intent intent = new Intent();
        intent.putExtra(SIGNATURE_ACTION, signAction);
        if (errorCode == 0)
        {
            intent.putExtra(SIGNATURE_SUCCESS, true);
            if (sealData != null)
            {
                intent.putExtra(SIGNATURE_IMAGE, sealData);
            }
        }
        else
        {
            intent.putExtra(SIGNATURE_SUCCESS, false);
            intent.putExtra(SIGNATURE_ERRORCODE, errorCode);
        }
        intent.putExtra(SIGNATURE_RESULT, result);
        // After a connection, this is the id the connection reported, not the one from the extras.
        intent.putExtra(SIGNATURE_KEYID, keyid);
        return intent;
    }
}
