/*
 * Test screen that drives the signing component through SigActivity and hosts a web page that can
 * call back into the app. Radio groups set the shared selection fields (connection, cert type,
 * hash, format, symmetric algorithm, auto-test count) through one listener, and each button packs
 * those fields plus data and a key id into an Intent started for result. onActivityResult routes
 * each result by its echoed action: auto-test results update counters and repost autoRunnable,
 * while manual results are stored in string fields the page reads through the getters after a
 * javascript call. renderView must run its default checks before any button is used, because the
 * handlers call getValue on the selection fields.
 */
package com.lorvatix.mobile.ulan.testdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.esa.topesa.CertApiException;
import cn.esa.topesa.TCA;

import com.lorvatix.mobile.ulan.testdemo.util.AlgorithmProvider;
import com.lorvatix.mobile.ulan.testdemo.util.CoolIndicatorLayout;
import com.lorvatix.mobile.ulantoolkit.common.CertType;
import com.lorvatix.mobile.ulantoolkit.common.ConnectType;
import com.lorvatix.mobile.ulantoolkit.common.SignFormat;
import com.lorvatix.mobile.ulantoolkit.common.SignHash;
import com.lorvatix.mobile.ulantoolkit.common.SymAlg;
import com.lorvatix.mobile.ulanview.SigActivity;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;

public class MainActivity extends Activity {

    /**
     * Holds UNAME and UPASS; read once in onCreate and rewritten by setUname and setUpass.
     */
    public SharedPreferences sp;
    /**
     * Group holding the one/two generate buttons; despite its lookup id, it only swaps the sample
     * text in the source field.
     */
    private RadioGroup signTypeRadioGroup;

    private RadioGroup connectTypeRadioGroup;

    private RadioButton oneGenerateRB;
    private RadioButton twoGenerateRB;
    private RadioButton bleRB;
    private RadioButton otgRB;
    private RadioButton  embeddedRB;

    private RadioGroup signAlgorithmRadioGroup;

    private RadioButton rB_rsa1024;
    private RadioButton rB_rsa2048;
    private RadioButton rB_sm2;

    private RadioGroup hashAlgorithmRadioGroup;

    private RadioButton rB_sha1;
    private RadioButton rB_sha256;
    private RadioButton rB_sm3;

    private RadioGroup signFormatRadioGroup;
    private RadioButton rB_P1;
    private RadioButton rB_P7Att;
    private RadioButton rB_P7Dtt;

    private RadioGroup autoTestRadioGroup;
    private RadioButton rB_100;
    private RadioButton rB_500;
    private RadioButton rB_10000;

    private RadioGroup synAlgNameGroup;
    private RadioButton alg_rc4;
    private RadioButton alg_3des;
    private RadioButton alg_sm4;

    private EditText signSourceEditText;
    private EditText externHashEditText;

    /**
     * Shows auto-test statistics, and its text is also what decryptWithEnvelope sends as the
     * envelope to decrypt.
     */
    private EditText signResultEditText;
    /**
     * Key id sent with every request; setResultText overwrites it with the key id returned by each
     * auto-test result.
     */
    private EditText assignKeyId;

    private Button signStartButton;
    private Button signPrivateButton;
    private Button fetchButton;
    private Button fetchImageButton;
    private Button changePin;
    private Button autoTestButton;
    private Button getVersionButton;

    private Button decryptWithEnvelope;
    private Button encryptToEnvelope;

    /**
     * Schedules autoRunnable, both the first run and each delayed rerun; onDestroy clears pending
     * posts.
     */
    private static final Handler handler = new Handler();

    /**
     * Put into the source field when the first generate option is checked.
     */
    private final String oneGenerateText = "a";
    private final String twoGenerateText = "";

    /**
     * The five selection fields stay null until renderView's default setChecked calls reach
     * radioListener; autoRunnable and updateRadioState also rewrite them.
     */
    private CertType certType;
    private SignHash signHash;
    private SymAlg symAlg;
    private ConnectType connectType;
    private SignFormat signFormat;

    private Boolean ballowrotate = false;

    /**
     * When this permission request is granted, onRequestPermissionsResult runs renderView again.
     */
    public static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 100;

    public static final String tag = MainActivity.class.toString();

    public static boolean isBack = false;

    /**
     * Counts auto-test failures keyed by the error code in lowercase hex; cleared whenever the
     * auto test starts.
     */
    private Map<String,Integer>errorMap = new HashMap<>();
    /**
     * Filled in pairs by updateAutoTest: the envelope is pushed first, then the cert type name, so
     * a pop yields the name and a second pop yields the matching envelope.
     */
    private Stack<String> envelopeDataCache = new Stack<>();
    private String url = "";
    /**
     * Auto-test run limit set by the count radios: 100, 500 or Integer.MAX_VALUE.
     */
    private int maxCounter = 0;
    /**
     * Incremented at the start of each auto run, before the result is known; compared with
     * maxCounter after each result.
     */
    private int totalCounter = 0;
    private int successCounter =0;

    /**
     * Results kept for the page; the getters return "0" while one is empty, and the call methods
     * clear the matching field before each new request.
     */
    private String strjsdatares = "";
    private String strjsdnres = "";
    private String strjssignres = "";

    public int isLandScape = 0;
    public  String uname = "";
    public  String upass = "";


    /**
     * Bridge object exposed to page script as "Android"; created in initWebView, so it is null
     * until renderView has run.
     */
    private Contact contact;

    /**
     * Runs one random auto-test step: it picks a sign, encrypt or decrypt action, a cert type,
     * hash, symmetric algorithm and format, then starts SigActivity. onActivityResult reposts it
     * until totalCounter reaches maxCounter.
     */
    private final Runnable autoRunnable = new Runnable() {
        @Override
        public void run() {

            CertType certTypes[] = new CertType[]{CertType.SM2, CertType.RSA2048};
            SignFormat signFormats[] = new SignFormat[]{SignFormat.P1, SignFormat.P7_ATT, SignFormat.P7_DTT};
            SymAlg symAlgs[] = new SymAlg[]{SymAlg.DES_EDE3_CBC, SymAlg.RC4};
            int actions[] = new int[]{SigActivity.ACTION_AUTO_TEST_SIGN, SigActivity.ACTION_AUTO_TEST_ENC_ENVELOPE,
                    SigActivity.ACTION_AUTO_TEST_DEC_ENVELOPE};
            Random random = new Random();
            // Index 0 signs, 1 encrypts and 2 decrypts an envelope from an earlier successful
            // encryption.
            int actionIndex = random.nextInt(3);
            // Random text shown in the source field and used as the data for sign and encrypt.
            String text = getRandomString();
            signSourceEditText.setText(text);
            totalCounter++;

            Intent intent = new Intent();
            intent.setClass(MainActivity.this, SigActivity.class);
            intent.putExtra(SigActivity.SIGNATURE_CONNECT_TYPE, connectType.getValue());

            // A decrypt needs a cached envelope; with an empty stack the step becomes an encrypt
            // instead.
            if (actionIndex == 2) {
                if (envelopeDataCache.empty()) {
                    actionIndex = 1;
                } else {
                    // The first pop is the cert type name pushed last by updateAutoTest, and it
                    // selects the key type the envelope was made for.
                    String encKeyType = envelopeDataCache.pop();
                    if (encKeyType.equals(CertType.RSA1024.name())) {
                        certType = CertType.RSA1024;
                    } else if (encKeyType.equals(CertType.RSA2048.name())) {
                        certType = CertType.RSA2048;
                    } else {
                        certType = CertType.SM2;
                    }

                    // The second pop is the envelope itself, which replaces the random text as the
                    // data.
                    text = envelopeDataCache.pop();
                }
            }

            // The action and data are put before actionIndex is reused below as a cert index.
            intent.putExtra(SigActivity.SIGNATURE_ACTION, actions[actionIndex]);
            intent.putExtra(SigActivity.SIGNATURE_DATA, text.getBytes());

            // For sign and encrypt, actionIndex is redrawn as 0 or 1 to pick SM2 or RSA2048; a
            // decrypt keeps the popped cert type and index 2.
            if(actionIndex != 2){
                actionIndex = random.nextInt(2);
                certType = certTypes[actionIndex];

            }

            intent.putExtra(SigActivity.SIGNATURE_CERT_TYPE, certType.getValue());
            // With index 2 (decrypt), the else branch applies whatever cert type was popped,
            // giving SHA1 and a random 3DES or RC4.
            if (actionIndex == 0) {    // SM2 pairs with SM3 and SM4
                signHash = SignHash.SM3;
                symAlg = SymAlg.SM4;
            } else {
                int i = random.nextInt(2);
                signHash = SignHash.SHA1;
                symAlg = symAlgs[i];
            }

            intent.putExtra(SigActivity.SIGNATURE_HASH, signHash.getValue());
            intent.putExtra(SigActivity.SYN_ALG_NAME, symAlg.getValue());
            String assignkey = assignKeyId.getText().toString();
            intent.putExtra(SigActivity.SIGNATURE_KEYID, assignkey);

            // The format index is drawn from three values, so all three formats are possible on
            // every action.
            int i = random.nextInt(3);
            signFormat = signFormats[i];
            intent.putExtra(SigActivity.SIGNATURE_FORMAT, signFormat.getValue());

            // The extras already hold this run's values, so any listener cascade started by
            // re-checking radios (a cert change rechecks default hash and symmetric radios via
            // updateRadioState) changes only the fields and the screen, not this request.
            updateButtonState();

            // Request code 0; onActivityResult finds this as an auto-test result by the action
            // echoed in the returned Intent.
            startActivityForResult(intent, 0);

        }
    };

    /**
     * One listener serves every radio group: it compares checkedId with each button's id and sets
     * the matching field. A cert type choice also calls updateRadioState, which checks other
     * radios and so calls this listener again.
     */
    private RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == oneGenerateRB.getId()) {
                signSourceEditText.setText(oneGenerateText);
            }

            if (checkedId == twoGenerateRB.getId()) {
                signSourceEditText.setText(twoGenerateText);
            }

            if (checkedId == bleRB.getId()) {
                connectType = ConnectType.BLE;
            }

            if (checkedId == otgRB.getId()) {
                connectType = ConnectType.OTG;
            }

            if (checkedId == embeddedRB.getId()) {
                connectType = ConnectType.EMBEDDED_DEVICE;
            }

            if (checkedId == rB_rsa1024.getId()) {
                certType = CertType.RSA1024;
                // setSelected only changes the group's selected view state; it checks no button.
                signAlgorithmRadioGroup.setSelected(true);
                updateRadioState(false);
            }
            if (checkedId == rB_rsa2048.getId()) {
                certType = CertType.RSA2048;
                signAlgorithmRadioGroup.setSelected(true);
                updateRadioState(false);
            }

            if (checkedId == rB_sm2.getId()) {
                certType = CertType.SM2;
                signAlgorithmRadioGroup.setSelected(true);
                // SM2 leaves only SM3 and SM4 enabled and checks them, which reenters this
                // listener and sets signHash to SM3 and symAlg to SM4.
                updateRadioState(true);
            }
            if (checkedId == rB_sha1.getId()) {
                signHash = SignHash.SHA1;
            }

            if (checkedId == rB_sha256.getId()) {
                signHash = SignHash.SHA256;
            }
            if (checkedId == rB_sm3.getId()) {
                signHash = SignHash.SM3;
            }

            if (checkedId == rB_P1.getId()) {
                signFormat = SignFormat.P1;
                signFormatRadioGroup.setSelected(true);
            }
            if (checkedId == rB_P7Att.getId()) {
                signFormat = SignFormat.P7_ATT;
                signFormatRadioGroup.setSelected(true);
            }
            if (checkedId == rB_P7Dtt.getId()) {
                signFormat = SignFormat.P7_DTT;
                signFormatRadioGroup.setSelected(true);
            }

            if (checkedId == rB_100.getId()) {
                maxCounter = 100;
            }

            if (checkedId == rB_500.getId()) {
                maxCounter = 500;
            }

            if (checkedId == rB_10000.getId()) {
                // Integer.MAX_VALUE makes the totalCounter < maxCounter test stay true for any
                // reachable count.
                maxCounter = Integer.MAX_VALUE;
            }

            // An else-if chain is enough here because a checkedId can match at most one of these
            // buttons.
            if (checkedId == alg_rc4.getId()) {
                symAlg = SymAlg.RC4;
            } else if (checkedId == alg_3des.getId()) {
                symAlg = SymAlg.DES_EDE3_CBC;
            } else if (checkedId == alg_sm4.getId()) {
                symAlg = SymAlg.SM4;
            }
        }
    };

    protected WebView mWebView;
    private AgentWeb mAgentWeb;

    LinearLayout ll;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_AppCompat_DayNight_NoActionBar);
        setContentView(R.layout.activity_main);
        sp = getSharedPreferences("Site", MODE_PRIVATE);
        SharedPreferences sh = getSharedPreferences("appMainUrl", MODE_PRIVATE);

        String savedUrl = sh.getString("appMainUrl", "");


        // An empty or missing saved value falls back to the built-in address; any other saved
        // value is used unchanged.
        if (savedUrl.equals("")) {
            url = "https://portal.example:8081/UAPURL/index.html";

        } else {
            url = savedUrl;
        }
        // Stored credentials are loaded into the fields the page reads through getUname and
        // getUpass.
        uname = sp.getString("UNAME", "");
        upass = sp.getString("UPASS", "");
        renderView();

        try {
            // TCA.config runs after the UI exists; a CertApiException is only printed and the
            // screen stays usable.
            TCA.config("{\"license\":\"YOUR_LICENSE_HERE\"}", this);
        } catch (CertApiException e) {
            e.printStackTrace();
        }
    }


    /**
     * Pending automatic test runs are cancelled before the activity finishes.
     */
    @Override
    protected void onDestroy() {
        // The automatic test's next run waits on the static handler; it goes with this screen.
        handler.removeCallbacks(autoRunnable);
        super.onDestroy();
    }

    /**
     * Shows a plain dialog with the given title and message and no buttons.
     */
    private void showMsgBox(String title, String msg) {
        AlertDialog.Builder msgBox = new AlertDialog.Builder(MainActivity.this);
        msgBox.setTitle(title);
        msgBox.setMessage(msg);
        msgBox.show();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Same as showMsgBox but with a fixed title and the builder's create().show() path.
     */
    protected void dialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setTitle("提示");
        builder.create().show();
    }

    /**
     * Builds the AgentWeb view inside llwebview with the custom progress indicator and the client
     * from getWebviewClient, and starts loading url. The settings, user agent and bridge are then
     * applied to that same WebView.
     */
    public void initWebView() {
        ll = findViewById(R.id.llwebview);
        mAgentWeb = AgentWeb.with(this).setAgentWebParent(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .setCustomIndicator(new CoolIndicatorLayout(this))
                .setWebChromeClient(new WebChromeClient())
                .setWebViewClient(getWebviewClient())
                .createAgentWeb()
                .ready()
                .go(url);
        WebSettings webSettings = mAgentWeb.getWebCreator().getWebView().getSettings(); // get the settings
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true); // set file access
        webSettings.setDomStorageEnabled(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setAllowFileAccessFromFileURLs(true); // Can be accessed from files
        webSettings.setAllowUniversalAccessFromFileURLs(true); // Can be accessed from all domains
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true); // allow setJavaScript to be run
        webSettings.setAppCacheEnabled(true);
        String ua = webSettings.getUserAgentString();
        // The marker is appended with no separator, so a user agent ending in "Safari/537.36"
        // becomes "...Safari/537.36tcsp".
        webSettings.setUserAgentString( ua + "tcsp");

        // The page reaches the native bridge, so it loads over HTTPS and never with HTTP content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        mWebView = mAgentWeb.getWebCreator().getWebView();
        mWebView.setDrawingCacheEnabled(true);
        // Page script reaches contact as window.Android; contact also gets this activity and the
        // WebView so it can call back into both.
        contact = new Contact(this, mWebView);
        mWebView.addJavascriptInterface(contact, "Android");

        /**
         * 打开Chrome浏览器调试
         * 在Chrome网页浏览器中键入地址：chrome://inspect，即可打开调试界面
         */
        WebView.setWebContentsDebuggingEnabled(true);
    }

    /**
     * Any TLS certificate error cancels the load, so a page with a certificate that fails
     * validation is not shown.
     */
    private WebViewClient getWebviewClient() {
        return new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        };
    }

    WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }
    };

    WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    };


    /**
     * Binds every widget, attaches the shared listener, builds the web view and wires the buttons.
     * The setChecked calls at the end fire radioListener and so fill the selection fields; each
     * handler below depends on them being set.
     */
    private void renderView() {
        signTypeRadioGroup = findViewById(R.id.signFormat);
        oneGenerateRB = findViewById(R.id.one_generate_sign);
        twoGenerateRB = findViewById(R.id.two_generate_sign);

        signTypeRadioGroup.setOnCheckedChangeListener(radioListener);

        connectTypeRadioGroup = findViewById(R.id.connect_type);
        bleRB = findViewById(R.id.connect_ble);
        otgRB = findViewById(R.id.connect_otg);
        embeddedRB = findViewById(R.id.connect_embedded);

        connectTypeRadioGroup.setOnCheckedChangeListener(radioListener);

        signAlgorithmRadioGroup = findViewById(R.id.signAlgorithm);
        rB_rsa1024 = findViewById(R.id.algorithm_rsa_1024);
        rB_rsa2048 = findViewById(R.id.algorithm_rsa_2048);
        rB_sm2 = findViewById(R.id.algorithm_sm2);
        signAlgorithmRadioGroup.setOnCheckedChangeListener(radioListener);

        hashAlgorithmRadioGroup = findViewById(R.id.hashType);
        rB_sha1 = findViewById(R.id.hash_sha1);
        rB_sha256 = findViewById(R.id.hash_sha256);
        rB_sm3 = findViewById(R.id.hash_sm3);
        hashAlgorithmRadioGroup.setOnCheckedChangeListener(radioListener);

        signFormatRadioGroup = findViewById(R.id.signFormatt);
        rB_P1 = findViewById(R.id.P1);
        rB_P7Att = findViewById(R.id.P7Att);
        rB_P7Dtt = findViewById(R.id.P7Dtt);
        signFormatRadioGroup.setOnCheckedChangeListener(radioListener);

        autoTestRadioGroup = findViewById(R.id.auto_test_count);
        rB_100 = findViewById(R.id.count_100);
        rB_500 = findViewById(R.id.count_500);
        rB_10000 = findViewById(R.id.count_10000);
        autoTestRadioGroup.setOnCheckedChangeListener(radioListener);

        synAlgNameGroup = findViewById(R.id.synalg_name);
        alg_rc4 = findViewById(R.id.alg_rc4);
        alg_3des = findViewById(R.id.alg_3des_cbc);
        alg_sm4 = findViewById(R.id.alg_sm4);
        synAlgNameGroup.setOnCheckedChangeListener(radioListener);

        signSourceEditText = findViewById(R.id.sign_sourceText);
        externHashEditText = findViewById(R.id.extern_hash_value);
        signResultEditText = findViewById(R.id.sign_ResultText);

        assignKeyId = findViewById(R.id.assign_keyId);

        signStartButton = findViewById(R.id.sign_start);

        initWebView();

        // Starts a manual sign of the source text; an empty field sends null data rather than an
        // empty array.
        signStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                byte[] signatureData = null;
                if (signSourceEditText.length() > 0) {
                    signatureData = signSourceEditText.getText().toString().getBytes();
                }
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SigActivity.class);
                intent.putExtra(SigActivity.SIGNATURE_CONNECT_TYPE, connectType.getValue());
                intent.putExtra(SigActivity.SIGNATURE_ACTION, SigActivity.ACTION_SIGN_MANUAL);
                intent.putExtra(SigActivity.SIGNATURE_CERT_TYPE, certType.getValue());
                intent.putExtra(SigActivity.SIGNATURE_HASH, signHash.getValue());
                intent.putExtra(SigActivity.SIGNATURE_DATA, signatureData);
                intent.putExtra(SigActivity.SIGNATURE_KEYID, assignKeyId.getText().toString());
                intent.putExtra(SigActivity.SIGNATURE_FORMAT, signFormat.getValue());
                startActivityForResult(intent, 0);
            }
        });
        // Hashes the source text locally with the selected hash, shows the digest as hex, then
        // asks SigActivity to sign that digest as an external hash.
        signPrivateButton = findViewById(R.id.sign_private);
        signPrivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] hash = null;
                if (signHash == SignHash.SHA1) {
                    hash = AlgorithmProvider.digest(signSourceEditText.getText().toString(), "SHA1");
                } else if (signHash == SignHash.SHA256) {
                    hash = AlgorithmProvider.digest(signSourceEditText.getText().toString(), "SHA256");
                } else if (signHash == SignHash.SM3) {
                    hash = AlgorithmProvider.digest(signSourceEditText.getText().toString(), "SM3");
                } else {
                    Log.e(tag, "ERROR HASH");
                    return;
                }

                // The hex view is only refreshed for a non-null digest, but the request is started
                // in either case.
                if (hash != null) {
                    setHashValue(getHexString(hash));
                }

                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SigActivity.class);
                intent.putExtra(SigActivity.SIGNATURE_CONNECT_TYPE, connectType.getValue());
                intent.putExtra(SigActivity.SIGNATURE_CERT_TYPE, certType.getValue());
                intent.putExtra(SigActivity.SIGNATURE_HASH, signHash.getValue());
                intent.putExtra(SigActivity.SIGNATURE_ACTION, SigActivity.ACTION_SIGN_EXTERN_HASH);
                intent.putExtra(SigActivity.SIGNATURE_DATA, hash);
                intent.putExtra(SigActivity.SIGNATURE_KEYID, assignKeyId.getText().toString());
                intent.putExtra(SigActivity.SIGNATURE_FORMAT, signFormat.getValue());
                startActivityForResult(intent, 0);
            }
        });

        // Asks SigActivity for the certificate of the selected type; the result is stored by the
        // fetch branch of onActivityResult.
        fetchButton = findViewById(R.id.fetch_cert);
        fetchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SigActivity.class);
                intent.putExtra(SigActivity.SIGNATURE_CONNECT_TYPE, connectType.getValue());
                intent.putExtra(SigActivity.SIGNATURE_CERT_TYPE, certType.getValue());
                intent.putExtra(SigActivity.SIGNATURE_ACTION, SigActivity.ACTION_FETCH_CERT);
                intent.putExtra(SigActivity.SIGNATURE_KEYID, assignKeyId.getText().toString());
                startActivityForResult(intent, 0);
            }
        });

        // Reads the seal picture; only the connection type and key id are sent.
        fetchImageButton = findViewById(R.id.fetch_seal_image);

        fetchImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SigActivity.class);
                intent.putExtra(SigActivity.SIGNATURE_CONNECT_TYPE, connectType.getValue());
                intent.putExtra(SigActivity.SIGNATURE_ACTION, SigActivity.ACTION_READ_PIC);
                intent.putExtra(SigActivity.SIGNATURE_KEYID, assignKeyId.getText().toString());
                startActivityForResult(intent, 0);
            }
        });


        // Starts the PIN change flow with the current connection and key id.
        changePin = findViewById(R.id.change_pin);

        changePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SigActivity.class);
                intent.putExtra(SigActivity.SIGNATURE_CONNECT_TYPE, connectType.getValue());
                intent.putExtra(SigActivity.SIGNATURE_ACTION, SigActivity.ACTION_CHANGE_PIN);
                intent.putExtra(SigActivity.SIGNATURE_KEYID, assignKeyId.getText().toString());
                startActivityForResult(intent, 0);
            }
        });

        // Resets the counters and error map but keeps envelopeDataCache, so envelopes from an
        // earlier run can still be decrypted; the first run is posted at once and later runs come
        // from onActivityResult.
        autoTestButton = findViewById(R.id.auto_test);
        autoTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                totalCounter = 0;
                successCounter = 0;
                errorMap.clear();
                handler.post(autoRunnable);
            }
        });

        encryptToEnvelope = findViewById(R.id.encrypt_envelope);
        encryptToEnvelope.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only certType is checked here; connectType and symAlg are dereferenced without a
                // check.
                if (certType == null) {
                    Toast.makeText(MainActivity.this, "请指定证书类型", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SigActivity.class);
                intent.putExtra(SigActivity.SIGNATURE_CONNECT_TYPE, connectType.getValue());
                intent.putExtra(SigActivity.SIGNATURE_CERT_TYPE, certType.getValue());
                intent.putExtra(SigActivity.SYN_ALG_NAME, symAlg.getValue());
                intent.putExtra(SigActivity.SIGNATURE_DATA, signSourceEditText.getText().toString().getBytes());
                intent.putExtra(SigActivity.SIGNATURE_ACTION, SigActivity.ACTION_ENCRYPT_ENVELOPE);
                intent.putExtra(SigActivity.SIGNATURE_KEYID, assignKeyId.getText().toString());
                startActivityForResult(intent, 0);
            }
        });

        // Decrypts whatever text the result field holds, for example an envelope pasted or shown
        // there.
        decryptWithEnvelope = findViewById(R.id.decrypt_envelope);
        decryptWithEnvelope.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SigActivity.class);
                intent.putExtra(SigActivity.SIGNATURE_CONNECT_TYPE, connectType.getValue());
                intent.putExtra(SigActivity.SIGNATURE_CERT_TYPE, certType.getValue());
                intent.putExtra(SigActivity.SIGNATURE_DATA, signResultEditText.getText().toString().getBytes());
                intent.putExtra(SigActivity.SIGNATURE_ACTION, SigActivity.ACTION_DECRYPT_ENVELOPE);
                intent.putExtra(SigActivity.SIGNATURE_KEYID, assignKeyId.getText().toString());
                startActivityForResult(intent, 0);
            }
        });

        // Started without a result request, so onActivityResult never sees this action.
        getVersionButton = findViewById(R.id.get_version);
        getVersionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SigActivity.class);
                intent.putExtra(SigActivity.SIGNATURE_ACTION, SigActivity.ACTION_SHOW_VERSION);
                startActivity(intent);
            }
        });

        imageView = findViewById(R.id.seal);

        // Default selections; each fires radioListener. Checking RSA1024 runs
        // updateRadioState(false), which rechecks RC4 and SHA1 before the explicit calls below.
        oneGenerateRB.setChecked(true);
        bleRB.setChecked(true);
        rB_sha1.setChecked(true);

        rB_rsa1024.setChecked(true);
        alg_rc4.setChecked(true);
        rB_P1.setChecked(true);

        rB_100.setChecked(true);
    }

    /**
     * Takes the text after the last dot as the extension and asks MimeTypeMap for its type, for
     * example "doc/a.pdf" gives "pdf" and then "application/pdf". A url without a dot is passed
     * whole, and an unknown extension yields null.
     */
    private String getMimeType(String url) {
        Log.e("url", url);
        String[] split = url.split("\\.");
        String s = split[split.length - 1];
        Log.e("test", s);
        String type = null;
        if (s != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(s);
        }
        return type;
    }

    ImageView imageView;

    /**
     * Mirrors the selection fields onto the radio buttons; a null field or a value with no branch
     * here, such as SM4, leaves that group as it is.
     */
    private void updateButtonState() {
        if (certType != null) {
            if (certType == CertType.RSA1024) {
                rB_rsa1024.setChecked(true);
            } else if (certType == CertType.RSA2048) {
                rB_rsa2048.setChecked(true);
            } else if (certType == CertType.SM2) {
                rB_sm2.setChecked(true);
            }
        }

        if (signHash != null) {
            if (signHash == SignHash.SHA1) {
                rB_sha1.setChecked(true);
            } else if (signHash == SignHash.SHA256) {
                rB_sha256.setChecked(true);
            } else if (signHash == SignHash.SM3) {
                rB_sm3.setChecked(true);
            }
        }

        if (signFormat != null) {
            if (signFormat == SignFormat.P1) {
                rB_P1.setChecked(true);
            } else if (signFormat == SignFormat.P7_ATT) {
                rB_P7Att.setChecked(true);
            } else if (signFormat == SignFormat.P7_DTT) {
                rB_P7Dtt.setChecked(true);
            }
        }

        if (symAlg != null) {
            if (symAlg == SymAlg.DES_EDE3_CBC) {
                alg_3des.setChecked(true);
            } else if (symAlg == SymAlg.RC4) {
                alg_rc4.setChecked(true);
            }
        }
    }

    /**
     * The first switch handles request codes 6, 1005 and 1006, which are issued outside this file;
     * every result that carries data then goes through the action-based routing below as well.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 6:
                if (resultCode == RESULT_OK) {
                    // JSONObject.quote turns the scan text into a JavaScript string literal, so
                    // abc"d becomes "abc\"d" and cannot break the call.
                    final String result = data.getStringExtra("sn");
                    // Posted to the WebView so loadUrl runs on its thread.
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl("javascript:setOpenCameraQRcode(" + JSONObject.quote(result) + ")");
                        }
                    });
                }
                break;

            case 1005:
                if (resultCode == RESULT_OK) {
                    Log.e("MainAty", "设置完PIN码的回调 -->getPassword()");
                    contact.getPassword();

                }
                break;

            case 1006:
                if (resultCode == RESULT_OK) {
                    Log.e("MainAty", "验证完PIN码的回调 -->getPassword()");
                    final String signedData = data.getStringExtra("password");
                    final String newRandom = data.getStringExtra("random");

                    contact.setSignMethod(signedData, newRandom, false);
                }
            default:
                break;
        }

        // A result without an Intent, such as a plain cancel, stops here.
        if (data == null) {
            return;
        }

        // SigActivity echoes the action back; a missing extra gives -1, which matches none of the
        // branches below.
        final int action = data.getIntExtra(SigActivity.SIGNATURE_ACTION, -1);

        if (action == SigActivity.ACTION_AUTO_TEST_SIGN || action == SigActivity.ACTION_AUTO_TEST_ENC_ENVELOPE
                || action == SigActivity.ACTION_AUTO_TEST_DEC_ENVELOPE) {
            boolean success = data.getBooleanExtra(SigActivity.SIGNATURE_SUCCESS, false);
            updateAutoTest(data, success, action);

            String testResult = getStatisticalData(data);
            String keyid = data.getStringExtra(SigActivity.SIGNATURE_KEYID);

            setResultText(testResult, keyid);

            // totalCounter counts started runs, so with maxCounter 100 the hundredth result posts
            // no further run; each rerun waits 1.5 seconds.
            if (totalCounter < maxCounter) {
                handler.postDelayed(autoRunnable, 1500);
            }

            // Returns so an auto-test result never reaches the manual handlers.
            return;
        }

        if (action == SigActivity.ACTION_SIGN_MANUAL) {
            String result = data.getStringExtra(SigActivity.SIGNATURE_RESULT);

            // A result containing "ErrorCode" leaves the stored signature empty, so getSign
            // answers "0".
            if (result.contains("ErrorCode")) {
                strjssignres = "";
            } else strjssignres = data.getStringExtra(SigActivity.SIGNATURE_RESULT);

            // From here on url holds this script rather than the page address.
            url = "javascript:SetSign();";
            // evaluateJavascript exists from API 19; older devices run the same script through
            // loadUrl.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//android 4.4及以上才能执行evaluateJavascript
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.evaluateJavascript(url, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                            }
                        });
                    }
                });
            } else {//低版本可以使用loadUrl执行js
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl(url);
                    }
                });

            }

        }


        // Stored for getDn, then the page function SetDn is called directly rather than posted.
        if (action == SigActivity.ACTION_FETCH_CERT) {
            strjsdnres = data.getStringExtra(SigActivity.SIGNATURE_RESULT);
            mWebView.loadUrl("javascript:SetDn();");

        } else if (action == SigActivity.ACTION_ENCRYPT_ENVELOPE) {
            strjsdatares = data.getStringExtra(SigActivity.SIGNATURE_RESULT);
            mWebView.loadUrl("javascript:SetEncryptData();");

        }

    }

    /**
     * Writes on the UI thread; the returned key id replaces the field, so the next auto run sends
     * it.
     */
    private void setResultText(final String text, String keyid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                signResultEditText.setText(text);
                assignKeyId.setText(keyid);
            }
        });
    }

    /**
     * Shows the digest hex on the UI thread.
     */
    private void setHashValue(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                externHashEditText.setText(text);
            }
        });
    }

    /**
     * Each request code maps to one flow; an empty grantResults array, as on a cancelled request,
     * counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_ACCESS_COARSE_LOCATION) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                renderView();
            }
        }
        if (requestCode == 617) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                contact.openCameraQRcode();
            } else {
                Toast.makeText(this, "无相机调用权限，扫一扫功能无法使用，", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == 1111) {
            // The loading dialog is removed before the grant check, so it closes whether or not
            // permission was given.
            contact.removeLoadDialog();
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                contact.setDoBiometricsResult();
            } else {
                Toast.makeText(this, "权限不足，功能无法使用，", Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == 11111) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On grant, the pending business message stored in contact.cfcaJson is signed.
                contact.removeLoadDialog();
                contact.signMessageWithBusinessMessage(contact.cfcaJson);
            } else {
                contact.removeLoadDialog();
                Toast.makeText(this, "权限不足，功能无法使用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Success adds to successCounter, and a successful encryption also caches its envelope and the
     * cert type for a later decrypt. A failure counts its error code in hex, for example 4097
     * becomes "1001", -1 becomes "ffffffff" and a missing code becomes "0".
     */
    private void updateAutoTest(Intent data, boolean success, int action) {

        if (success) {
            successCounter++;
            if (action == SigActivity.ACTION_AUTO_TEST_ENC_ENVELOPE) {
                String result = data.getStringExtra(SigActivity.SIGNATURE_RESULT);
                envelopeDataCache.push(result);
                // The name is pushed after the envelope, matching the two pops in autoRunnable.
                envelopeDataCache.push(certType.name());
            }
        } else {
            int errorCode = data.getIntExtra(SigActivity.SIGNATURE_ERRORCODE, 0);
            String code = Integer.toHexString(errorCode);
            if (errorMap.containsKey(code)) {
                int count = errorMap.get(code);
                errorMap.put(code, count + 1);
            } else {
                errorMap.put(code, 1);
            }
        }
    }

    /**
     * Builds the summary text, for example "总次数: 5 成功次数: 4" followed by one line per error code;
     * HashMap gives no fixed order for those lines.
     */
    private String getStatisticalData(Intent data) {
        StringBuilder builder = new StringBuilder();

        builder.append("总次数: ").append(totalCounter).append(" 成功次数: ").append(successCounter);

        Set<String> keys = errorMap.keySet();

        for (String key : keys) {
            builder.append("\n").append("ErrorCode: ").append(key).append(" 次数: ").append(errorMap.get(key));
        }
        return builder.toString();
    }

    /**
     * Formats each byte as two lowercase hex digits plus a space, so {0x0a, -1} gives "0a ff "
     * with a trailing space.
     */
    private String getHexString(byte[] input) {
        StringBuilder builder = new StringBuilder();
        for (byte b : input) {
            builder.append(String.format("%02x", b)).append(" ");
        }
        return builder.toString();
    }

    /**
     * Asks before leaving; confirming kills the whole process, and cancelling only closes the
     * dialog.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(MainActivity.this).setTitle("退出程序").setMessage("是否退出程序").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    /**
     * Called from the page: clears the stored DN, then fetches the certificate with the raw cert
     * type value 1 instead of the selected certType; the result reaches the fetch branch of
     * onActivityResult.
     */
    public void calldn() {

        strjsdnres = "";
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, SigActivity.class);
        intent.putExtra(SigActivity.SIGNATURE_CONNECT_TYPE, connectType.getValue());
        intent.putExtra(SigActivity.SIGNATURE_CERT_TYPE, 1);
        intent.putExtra(SigActivity.SIGNATURE_ACTION, SigActivity.ACTION_FETCH_CERT);
        String assignkey = assignKeyId.getText().toString();
        intent.putExtra(SigActivity.SIGNATURE_KEYID, assignkey);

        startActivityForResult(intent, 0);
    }


    /**
     * Requests an orientation only when the currently requested one differs, so repeated calls set
     * nothing new.
     */
    public void SetLandScape(final String jsondata) {
        isLandScape = 0;
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && isLandScape == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//设置横屏
        }
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && isLandScape == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//设置竖屏
        }
    }


    /**
     * Signs text passed from the page with the raw values 1, 0 and 1 for cert type, hash and
     * format instead of the selection fields; the result is handled by the manual sign branch.
     */
    public void callsign(String plaintext) {
        strjssignres = "";
        byte[] signatureData = plaintext.getBytes();
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, SigActivity.class);
        intent.putExtra(SigActivity.SIGNATURE_CONNECT_TYPE, connectType.getValue());
        intent.putExtra(SigActivity.SIGNATURE_ACTION, SigActivity.ACTION_SIGN_MANUAL);
        intent.putExtra(SigActivity.SIGNATURE_CERT_TYPE, 1);
        intent.putExtra(SigActivity.SIGNATURE_HASH, 0);
        intent.putExtra(SigActivity.SIGNATURE_DATA, signatureData);
        String assignkey = assignKeyId.getText().toString();
        intent.putExtra(SigActivity.SIGNATURE_KEYID, assignkey);
        intent.putExtra(SigActivity.SIGNATURE_FORMAT, 1);
        startActivityForResult(intent, 0);


    }

    /**
     * Encrypts page text with raw cert type and symmetric values of 1; the envelope comes back
     * through the encrypt branch into strjsdatares.
     */
    public void callencrypt(String plainText) {
        strjsdatares = "";
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, SigActivity.class);
        intent.putExtra(SigActivity.SIGNATURE_CONNECT_TYPE, connectType.getValue());
        intent.putExtra(SigActivity.SIGNATURE_CERT_TYPE, 1);
        intent.putExtra(SigActivity.SYN_ALG_NAME, 1);
        intent.putExtra(SigActivity.SIGNATURE_DATA, plainText.getBytes());
        intent.putExtra(SigActivity.SIGNATURE_ACTION, SigActivity.ACTION_ENCRYPT_ENVELOPE);
        String assignkey = assignKeyId.getText().toString();
        intent.putExtra(SigActivity.SIGNATURE_KEYID, assignkey);
        startActivityForResult(intent, 0);

    }

    /**
     * "0" is the reply while no DN is stored, including right after calldn has cleared it.
     */
    public String getDn() {
        if (strjsdnres.length() > 0) return strjsdnres;
        else return "0";
    }

    /**
     * Returns the screen size in pixels as width+height, for example "1080+2340".
     */
    public String getWH() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;
        return screenWidth + "+" + screenHeight;

    }

   /**
    * "0" stands for no signature yet, or a result that contained an error code.
    */
   public String getSign() {
        if (strjssignres.length() > 0) return strjssignres;
        else return "0";
    }

   /**
    * Returns the name loaded from preferences in onCreate or set last by setUname.
    */
   public String getUname(){
        return uname;
   }
   public String getUpass() {
        return upass;
   }

    /**
     * Keeps the value in memory and writes it with commit, which blocks until the write completes.
     */
    public void setUname(String uname) {
        this.uname = uname;
        SharedPreferences.Editor editor = sp.edit();//获取编辑器
        editor.putString("UNAME", this.uname);
        editor.commit();//提交修改
    }

    /**
     * Same pattern as setUname for the stored UPASS value.
     */
    public void setUpass(String upass) {
        this.upass = upass;
        SharedPreferences.Editor editor = sp.edit();//获取编辑器
        editor.putString("UPASS", this.upass);
        editor.commit();//提交修改
    }

    /**
     * "0" is the reply while no envelope is stored.
     */
    public String getEncryptRes() {
        if (strjsdatares.length() > 0) return strjsdatares;
        else return "0";
    }

    /**
     * n is 0 to 99 and the loop runs while j <= n, so the text holds 1 to 100 characters drawn
     * from the pool.
     */
    private String getRandomString() {
        Random r = new Random();
        StringBuffer sb = new StringBuffer();
        int n = r.nextInt(100);
        String tempStr = "abcdefghijklmnopqrstuvwxyzABCDEFGHIGKLMNBOPQRSTUVWXYZ0123456789";
        for (int j = 0; j <= n; j++) {
            sb.append(tempStr.charAt(r.nextInt(tempStr.length())));
        }

        return sb.toString();
    }

    /**
     * Limits the hash and symmetric choices to the family of the cert type and checks a default in
     * each group. Each setChecked reaches radioListener, so signHash and symAlg follow the checked
     * buttons.
     */
    private void updateRadioState(boolean sm) {
        if (sm) {
            alg_rc4.setEnabled(false);
            alg_3des.setEnabled(false);
            alg_sm4.setEnabled(true);
            alg_sm4.setChecked(true);

            rB_sha1.setEnabled(false);
            rB_sha256.setEnabled(false);
            rB_sm3.setEnabled(true);
            rB_sm3.setChecked(true);
        } else {
            alg_rc4.setEnabled(true);
            alg_3des.setEnabled(true);
            alg_sm4.setEnabled(false);
            alg_rc4.setChecked(true);

            rB_sha1.setEnabled(true);
            rB_sha256.setEnabled(true);
            rB_sm3.setEnabled(false);
            rB_sha1.setChecked(true);
        }
    }

    /**
     * Loads a fixed page into the same AgentWeb view, replacing the current page.
     */
    public void ivClick(View view) {
        mAgentWeb.getUrlLoader().loadUrl("https://203.0.113.10/WebSite1/HtmlPage.html");
    }


    /**
     * Delegates to contact, which is only set once initWebView has run.
     */
    public void setDoBiometricsResult() {
        contact.setDoBiometricsResult();
    }

    /**
     * Delegates to contact, which is only set once initWebView has run.
     */
    public void otherTxtMethord() {
        contact.otherTxtMethord();
    }
}
