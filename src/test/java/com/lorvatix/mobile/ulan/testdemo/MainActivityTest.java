/*
 * Tests the demo app's main screen apart from the key jobs: the algorithm radio buttons, the
 * automatic test loop, the JavaScript bridge named Android on its WebView, camera permission for
 * QR codes and the back key. Each test gets a fresh SDK and simulated key from KeySupport and a
 * new Demo. KeySupport.pass moves the clock so that delayed work on the main screen runs. Each
 * bridge call is followed by a short pass before anything it starts is looked at.
 */
package com.lorvatix.mobile.ulan.testdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.widget.RadioButton;

import com.lorvatix.mobile.KeySupport;
import com.lorvatix.mobile.stubs.SimulatedKey;
import com.lorvatix.mobile.ulanview.SigActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/**
 * The demo app's own choices, its automatic test, the page's bridge and the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SimulatedKey key;
    private Demo demo;

    @Before
    public void setUp() throws Exception {
        key = KeySupport.freshSdkAndKey();
        demo = new Demo();
    }

    private RadioButton radio(int id) {
        return demo.main.findViewById(id);
    }

    @Test
    public void sm2EnablesOnlySm3AndSm4AndRsaTheOthers() {
        demo.click(R.id.algorithm_sm2);
        assertTrue(radio(R.id.hash_sm3).isChecked() && radio(R.id.alg_sm4).isChecked());
        assertFalse(radio(R.id.hash_sha1).isEnabled() || radio(R.id.hash_sha256).isEnabled());
        assertFalse(radio(R.id.alg_rc4).isEnabled() || radio(R.id.alg_3des_cbc).isEnabled());

        demo.click(R.id.algorithm_rsa_2048);
        assertTrue(radio(R.id.hash_sha1).isChecked() && radio(R.id.alg_rc4).isChecked());
        assertFalse(radio(R.id.hash_sm3).isEnabled() || radio(R.id.alg_sm4).isEnabled());
    }

    @Test
    public void autoTestRunsRandomActionsAndCountsSuccessesAndErrors() {
        // The auto test is given a link and a key id first, and the id field is expected to still
        // hold the serial after the rounds.
        demo.click(R.id.connect_embedded);
        demo.type(R.id.assign_keyId, SimulatedKey.SERIAL);
        demo.click(R.id.auto_test);
        // Four rounds: each waits 1.6 s for the next key screen, the key answers in rounds 0 to 2
        // and stays silent in round 3, and 6 s are passed so that round's command fails. The
        // result line then counts 4 runs, 3 successes and one error code seen once.
        for (int i = 0; i < 4; i++) {
            KeySupport.pass(Duration.ofMillis(1600));
            key.setAnswering(i < 3);
            int action = demo.openStarted().getIntent().getIntExtra(SigActivity.SIGNATURE_ACTION, 0);
            // Each round's action is one of 11, 12 or 13, drawn by the auto test.
            assertTrue(action >= 11 && action <= 13);
            KeySupport.pass(Duration.ofSeconds(6));
            demo.finish();
        }
        assertEquals("总次数: 4 成功次数: 3\nErrorCode: 20869004 次数: 1", demo.text(R.id.sign_ResultText));
        assertEquals(SimulatedKey.SERIAL, demo.text(R.id.assign_keyId));
        // The loop keeps going after the counted rounds, so another key screen is started 1.6 s
        // later.
        KeySupport.pass(Duration.ofMillis(1600));
        assertNotNull(shadowOf(demo.main).getNextStartedActivity());
    }

    @Test
    public void thePageSignsReadsTheDnAndEncryptsThroughItsBridge() {
        demo.click(R.id.connect_embedded);
        // The page is loaded over https and its settings never allow mixed content.
        ShadowWebView page = shadowOf(demo.main.mWebView);
        assertTrue(page.getLastLoadedUrl().startsWith("https://"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, demo.main.mWebView.getSettings().getMixedContentMode());
        Contact bridge = (Contact) page.getJavascriptInterface("Android");

        // A signature of the page's text goes through the key screen into the bridge, and the page
        // is told by evaluating SetSign.
        bridge.callsign("page text");
        KeySupport.pass(Duration.ofMillis(10));
        demo.openStarted();
        demo.enterPin(SimulatedKey.FIRST_PIN);
        String signature = demo.finish().getStringExtra(SigActivity.SIGNATURE_RESULT);
        KeySupport.pass(Duration.ofMillis(10));
        assertEquals(signature, bridge.getSign());
        assertEquals("javascript:SetSign();", page.getLastEvaluatedJavascript());

        // The DN comes back the same way, but the page is told through loadUrl, so it shows as the
        // last loaded URL rather than the last evaluated script.
        bridge.calldn();
        KeySupport.pass(Duration.ofMillis(10));
        demo.openStarted();
        assertEquals(demo.finish().getStringExtra(SigActivity.SIGNATURE_RESULT), bridge.getDn());
        assertEquals("javascript:SetDn();", page.getLastLoadedUrl());

        bridge.callencrypt("page secret");
        KeySupport.pass(Duration.ofMillis(10));
        demo.openStarted();
        assertEquals(demo.finish().getStringExtra(SigActivity.SIGNATURE_RESULT), bridge.getEncryptRes());
    }

    @Test
    public void theBridgeRemembersTheUserAndAnswersScreenAndOrientation() {
        Contact bridge = (Contact) shadowOf(demo.main.mWebView).getJavascriptInterface("Android");
        // The name and password outlive the activity: a second MainActivity reads the same values
        // back.
        bridge.setUname("lilei");
        bridge.setUpass("secret");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("lilei", again.getUname());
        assertEquals("secret", again.getUpass());

        DisplayMetrics metrics = demo.main.getResources().getDisplayMetrics();
        // The size answer is the width and height in pixels joined by a plus sign, for example
        // 1080+1920.
        assertEquals(metrics.widthPixels + "+" + metrics.heightPixels, bridge.getWH());
        // The orientation request only takes effect after a pass, and the orientation it leaves is
        // portrait.
        bridge.SetLandScape("{}");
        KeySupport.pass(Duration.ofMillis(10));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, demo.main.getRequestedOrientation());
    }

    @Test
    public void theQrRequestAsksForTheCameraFirst() {
        Contact bridge = (Contact) shadowOf(demo.main.mWebView).getJavascriptInterface("Android");
        // With the camera denied, the bridge asks for it with request code 617; once the camera is
        // granted, the same call runs the page's openCameraQRcode.
        shadowOf(demo.main.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        bridge.openCameraQRcode();
        assertEquals(617, shadowOf(demo.main).getLastRequestedPermission().requestCode);

        shadowOf(demo.main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge.openCameraQRcode();
        KeySupport.pass(Duration.ofMillis(10));
        assertEquals("javascript:openCameraQRcode();", shadowOf(demo.main.mWebView).getLastEvaluatedJavascript());

        // A result for request 6 carries the scanned text in the sn extra, which goes into the
        // page's script in double quotes; an apostrophe in it passes through unchanged.
        demo.main.onActivityResult(6, Activity.RESULT_OK, new Intent().putExtra("sn", "Li's key 7"));
        KeySupport.pass(Duration.ofMillis(10));
        assertEquals("javascript:setOpenCameraQRcode(\"Li's key 7\")", shadowOf(demo.main.mWebView).getLastLoadedUrl());
    }

    @Test
    public void theBackKeyAsksBeforeLeaving() {
        // Back does not leave at once; it shows a dialog with the exit title.
        demo.main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("退出程序", shadowOf(dialog).getTitle().toString());
    }
}
