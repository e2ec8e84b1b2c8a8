/*
 * Runs each key screen action end to end through Demo. A main-screen button is clicked, the
 * started SigActivity is opened, a PIN is typed where one is asked for, and the result is handed
 * back to the main screen. Signatures are checked with KeySupport.verify against the data the main
 * screen sent, and results the main screen keeps are read back from it. A fresh SDK and simulated
 * key per test keep a PIN change in one test from carrying into another.
 */
package com.lorvatix.mobile.ulan.testdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvatix.mobile.KeySupport;
import com.lorvatix.mobile.stubs.SimulatedKey;
import com.lorvatix.mobile.ulantoolkit.common.CertType;
import com.lorvatix.mobile.ulantoolkit.common.SignFormat;
import com.lorvatix.mobile.ulantoolkit.common.SignHash;
import com.lorvatix.mobile.ulanview.SigActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Each action of the key screen, started from the demo app's buttons as a user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class SigActivityTest {

    /**
     * The simulated key's starting PIN; only the PIN change test signs with another one.
     */
    private static final String PIN = SimulatedKey.FIRST_PIN;
    private SimulatedKey key;
    private Demo demo;

    @Before
    public void setUp() throws Exception {
        key = KeySupport.freshSdkAndKey();
        demo = new Demo();
    }

    @Test
    public void signWithPinOverBluetoothGoesBackToThePage() throws Exception {
        // No link button is clicked, so the screen reports the Bluetooth step. The default
        // algorithm, hash and data give an RSA 1024, SHA1, P1 signature over "a".
        demo.type(R.id.assign_keyId, SimulatedKey.SERIAL);
        demo.press(R.id.sign_start);
        assertEquals(demo.sig.getString(R.string.step1_ble), demo.sigText(R.id.step1));
        demo.enterPin(PIN);
        Intent result = demo.finish();
        assertTrue(result.getBooleanExtra(SigActivity.SIGNATURE_SUCCESS, false));
        String signature = result.getStringExtra(SigActivity.SIGNATURE_RESULT);
        KeySupport.verify(CertType.RSA1024, SignHash.SHA1, SignFormat.P1, "a".getBytes(), signature);
        assertEquals(signature, demo.main.getSign());
        assertEquals(SimulatedKey.SERIAL, result.getStringExtra(SigActivity.SIGNATURE_KEYID));
    }

    @Test
    public void signHashShowsTheDigestAndSignsIt() throws Exception {
        demo.click(R.id.connect_embedded);
        demo.click(R.id.hash_sha256);
        demo.type(R.id.sign_sourceText, "pay 5 to Han Meimei");
        demo.press(R.id.sign_private);
        // The screen shows the digest as lowercase two-digit hex with a space after each byte, so
        // bytes 0x0a and 0xff show as "0a ff ".
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("pay 5 to Han Meimei".getBytes());
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x ", b));
        }
        assertEquals(hex.toString(), demo.text(R.id.extern_hash_value));
        demo.enterPin(PIN);
        // The key signs the digest the app computed, yet the signature verifies against the source
        // text.
        KeySupport.verify(CertType.RSA1024, SignHash.SHA256, SignFormat.P1, "pay 5 to Han Meimei".getBytes(),
                demo.finish().getStringExtra(SigActivity.SIGNATURE_RESULT));
    }

    @Test
    public void fetchCertificateOverOtgAnswersTheSubjectDn() {
        demo.click(R.id.connect_otg);
        // Fetching the certificate asks for no PIN, so finish follows the press directly; the
        // answer is the subject DN of the key's certificate 0, 0.
        demo.press(R.id.fetch_cert);
        String dn = demo.finish().getStringExtra(SigActivity.SIGNATURE_RESULT);
        assertEquals(key.certificate(0, 0).getSubject().toString(), dn);
        assertEquals(dn, demo.main.getDn());
    }

    @Test
    public void fetchSealAnswersItsSummaryAndImage() {
        demo.click(R.id.connect_embedded);
        demo.press(R.id.fetch_seal_image);
        Intent result = demo.finish();
        // The result text starts with the seal's user, and the image extra starts with the PNG
        // signature bytes.
        assertTrue(result.getStringExtra(SigActivity.SIGNATURE_RESULT).startsWith("User: User of " + SimulatedKey.SERIAL));
        byte[] image = result.getByteArrayExtra(SigActivity.SIGNATURE_IMAGE);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(image, 4));
    }

    @Test
    public void changePinWithOldAndNewPinThenTheNewOneSigns() {
        demo.click(R.id.connect_embedded);
        demo.press(R.id.change_pin);
        // The new PIN field must be showing before it is filled; enterPin then types the old PIN
        // and confirms.
        KeySupport.until(() -> demo.sigView(R.id.newpin).getVisibility() == android.view.View.VISIBLE);
        ((EditText) demo.sigView(R.id.newpin)).setText("246810");
        demo.enterPin(PIN);
        KeySupport.until(() -> demo.sigText(R.id.step4).equals("修改密码成功"));
        assertEquals("修改密码成功", demo.sigText(R.id.step4));
        // After success the screen stays open until cancel2 is clicked, and it still finishes with
        // success and the success text.
        demo.sigView(R.id.cancel2).performClick();
        Intent changed = demo.finish();
        assertTrue(changed.getBooleanExtra(SigActivity.SIGNATURE_SUCCESS, false));
        assertEquals("修改密码成功", changed.getStringExtra(SigActivity.SIGNATURE_RESULT));

        // The same main screen signs again, and by now the key accepts the new PIN.
        demo.press(R.id.sign_start);
        demo.enterPin("246810");
        assertTrue(demo.finish().getBooleanExtra(SigActivity.SIGNATURE_SUCCESS, false));
    }

    @Test
    public void encryptAnEnvelopeThenDecryptItWithThePin() {
        demo.click(R.id.connect_embedded);
        demo.click(R.id.algorithm_sm2);
        demo.type(R.id.sign_sourceText, "meet at noon");
        // Encrypting the envelope asks for no PIN; the returned envelope is also kept by the main
        // screen.
        demo.press(R.id.encrypt_envelope);
        String envelope = demo.finish().getStringExtra(SigActivity.SIGNATURE_RESULT);
        assertEquals(envelope, demo.main.getEncryptRes());

        // The envelope is typed into the result field and then the decrypt button is pressed,
        // which is how the decrypt action gets it here.
        demo.type(R.id.sign_ResultText, envelope);
        demo.press(R.id.decrypt_envelope);
        demo.enterPin(PIN);
        // The plain text is shown first, and cancel2 then ends the screen with it as the result.
        KeySupport.until(() -> demo.sigText(R.id.result).equals("meet at noon"));
        assertEquals("meet at noon", demo.sigText(R.id.result));
        demo.sigView(R.id.cancel2).performClick();
        assertEquals("meet at noon", demo.finish().getStringExtra(SigActivity.SIGNATURE_RESULT));
    }

    @Test
    public void aWrongPinShowsTheErrorInRedAndGoesBackWithItsCode() {
        demo.click(R.id.connect_embedded);
        demo.press(R.id.sign_start);
        // A wrong PIN ends the screen with success false and the key's error code. It shows that
        // code in lowercase hex with the key's message in red, and it leaves the key disconnected.
        demo.enterPin("000000");
        Intent result = demo.finish();
        assertFalse(result.getBooleanExtra(SigActivity.SIGNATURE_SUCCESS, true));
        assertEquals(0x208663C0, result.getIntExtra(SigActivity.SIGNATURE_ERRORCODE, 0));
        TextView shown = (TextView) demo.sigView(R.id.result);
        assertEquals("ErrorCode: 0x208663c0; ErrorMsg: PIN is wrong", shown.getText().toString());
        assertEquals(Color.RED, shown.getCurrentTextColor());
        assertFalse(com.lorvatix.mobile.ulankey.UlanKey.getInstance(demo.main).isConnected());
    }

    @Test
    public void theCancelButtonsEndTheScreen() {
        demo.click(R.id.connect_embedded);
        demo.press(R.id.sign_start);
        // cancel2 finishes with the cancel text and success false; cancel1, which shows later in
        // the flow, finishes without any result intent.
        demo.sigView(R.id.cancel2).performClick();
        Intent cancelled = demo.finish();
        assertEquals("用户已取消", cancelled.getStringExtra(SigActivity.SIGNATURE_RESULT));
        assertFalse(cancelled.getBooleanExtra(SigActivity.SIGNATURE_SUCCESS, true));

        demo.press(R.id.sign_start);
        KeySupport.until(() -> demo.sigView(R.id.cancel1).getVisibility() == android.view.View.VISIBLE);
        demo.sigView(R.id.cancel1).performClick();
        assertNull(demo.finish());
    }
}
