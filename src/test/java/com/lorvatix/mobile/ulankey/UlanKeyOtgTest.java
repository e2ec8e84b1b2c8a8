/*
 * Drives UlanKey over an OTG connection under Robolectric and reads each callback's outcome from
 * an Answer through get, answered or errorCode. Every test begins with a fresh SDK and simulated
 * key from KeySupport, plus the UlanKey instance for the Robolectric application. Tests that need
 * no key, or a different one, first edit the USB manager's device list through Robolectric
 * shadows. KeyUsb then sends the attach and detach broadcasts that the connection must react to.
 */
package com.lorvatix.mobile.ulankey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;

import com.lorvatix.mobile.KeySupport;
import com.lorvatix.mobile.KeySupport.Answer;
import com.lorvatix.mobile.stubs.KeyUsb;
import com.lorvatix.mobile.stubs.SimulatedKey;
import com.lorvatix.mobile.ulantoolkit.certificate.Certificate;
import com.lorvatix.mobile.ulantoolkit.common.CertType;
import com.lorvatix.mobile.ulantoolkit.common.CertUsage;
import com.lorvatix.mobile.ulantoolkit.common.ConnectType;
import com.lorvatix.mobile.ulantoolkit.common.ConnectionProps;
import com.lorvatix.mobile.ulantoolkit.common.SignFormat;
import com.lorvatix.mobile.ulantoolkit.common.SignHash;
import com.lorvatix.mobile.ulantoolkit.common.SignParams;
import com.lorvatix.mobile.ulantoolkit.common.SymAlg;
import com.lorvatix.mobile.ulantoolkit.seal.SealImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

/**
 * The key jobs over USB OTG: the project's OTG classes on Android's USB classes, with the USB key
 * stood in.
 */
@RunWith(RobolectricTestRunner.class)
public class UlanKeyOtgTest {

    private SimulatedKey key;
    private Application app;
    private UlanKey ulanKey;

    /**
     * Runs before every test, so no connection or key state carries from one test to the next; the
     * simulated key is kept for its certificates.
     */
    @Before
    public void setUp() throws Exception {
        key = KeySupport.freshSdkAndKey();
        app = RuntimeEnvironment.getApplication();
        ulanKey = UlanKey.getInstance(app);
    }

    /**
     * Connects over OTG with a null address and returns what the connect callback answered; tests
     * that expect a failure call connect themselves so they can read errorCode instead.
     */
    private ConnectionProps connectOtg() {
        Answer<ConnectionProps> connected = new Answer<>();
        ulanKey.connect(null, ConnectType.OTG, connected);
        return connected.get();
    }

    @Test
    public void connectOverOtgThenEveryJobRuns() throws Exception {
        assertEquals(ConnectType.OTG, connectOtg().getConnectType());

        Answer<Certificate> certificate = new Answer<>();
        ulanKey.fetchCertificate(CertType.RSA1024, CertUsage.Sign, certificate);
        // The certificate fetched for RSA1024 must report type number 0.
        assertEquals(0, certificate.get().getCertType());

        // Signs 400 bytes of 'u' with the SM2 certificate, the SM3 hash, the P7_DTT format and the
        // key's first PIN. KeySupport.verify then checks the signature against the same settings
        // and data.
        byte[] data = new byte[400];
        java.util.Arrays.fill(data, (byte) 'u');
        Answer<String> signed = new Answer<>();
        ulanKey.sign(new SignParams(CertType.SM2, SignHash.SM3, SimulatedKey.FIRST_PIN, data, SignFormat.P7_DTT, false), signed);
        KeySupport.verify(CertType.SM2, SignHash.SM3, SignFormat.P7_DTT, data, signed.get());

        Answer<SealImage> seal = new Answer<>();
        ulanKey.fetchSealImage(seal);
        assertEquals("Lorvatix Test Organization", seal.get().getOrganization());

        Answer<Boolean> changed = new Answer<>();
        // From here on the PIN is 888888, so this step must come before decryptEnvelope, which
        // passes that PIN.
        ulanKey.changePin(SimulatedKey.FIRST_PIN, "888888", changed);
        assertTrue(changed.get());

        // The envelope is made for the certificate the simulated key gives for RSA1024 at index 1,
        // so opening it on the same key must return the plain bytes.
        String envelope = ulanKey.encryptEnvelope("by cable".getBytes(), CertType.RSA1024,
                key.certificate(CertType.RSA1024.getValue(), 1).getEncoded(), SymAlg.DES_EDE3_CBC);
        Answer<byte[]> opened = new Answer<>();
        ulanKey.decryptEnvelope(envelope, CertType.RSA1024, "888888", opened);
        assertArrayEquals("by cable".getBytes(), opened.get());

        Answer<Boolean> disconnected = new Answer<>();
        ulanKey.disconnect(disconnected);
        // Disconnect must answer true, and afterwards isConnected must read false.
        assertTrue(disconnected.get());
        assertFalse(ulanKey.isConnected());
    }

    @Test
    public void twoArgumentConnectTakesOtgWithoutBluetoothLe() {
        // With the Bluetooth LE feature switched off, the two-argument connect with an empty
        // address must pick OTG.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Answer<ConnectionProps> connected = new Answer<>();
        ulanKey.connect("", connected);
        assertEquals(ConnectType.OTG, connected.get().getConnectType());
    }

    @Test
    public void aKeyPluggedInAfterTheScanStartsOpensAndPullingItOutIsHeard() {
        // The key is first taken off the USB list, so the connect still has no answer after a
        // second. plugIn lists the key and broadcasts the attach, and that alone must complete the
        // pending connect.
        Shadows.shadowOf(app.getSystemService(android.hardware.usb.UsbManager.class)).removeUsbDevice(KeyUsb.device());
        Answer<ConnectionProps> connected = new Answer<>();
        ulanKey.connect(null, ConnectType.OTG, connected);
        KeySupport.pass(Duration.ofSeconds(1));
        assertFalse(connected.answered);

        KeyUsb.plugIn(app);
        assertEquals(ConnectType.OTG, connected.get().getConnectType());

        // A one-element array, because the lambda cannot assign a local variable but can change an
        // array's contents; pulling the key out must reach the listener within 100 ms.
        boolean[] heard = new boolean[1];
        ulanKey.setDisconnectListener(() -> heard[0] = true);
        KeyUsb.pullOut(app);
        KeySupport.pass(Duration.ofMillis(100));
        assertTrue(heard[0]);
    }

    @Test
    public void aKeyWithoutBulkEndpointsFailsToConnectAndStaysDisconnected() {
        // Swaps the key for one whose two endpoints are interrupt rather than bulk, still listed
        // with permission. Connecting must then fail with 0x2086C001 and leave the SDK
        // disconnected.
        android.hardware.usb.UsbManager usb = app.getSystemService(android.hardware.usb.UsbManager.class);
        Shadows.shadowOf(usb).removeUsbDevice(KeyUsb.device());
        Shadows.shadowOf(usb).addOrUpdateUsbDevice(KeyUsb.device(UsbConstants.USB_ENDPOINT_XFER_INT), true);
        Answer<ConnectionProps> connected = new Answer<>();
        ulanKey.connect(null, ConnectType.OTG, connected);
        assertEquals(0x2086C001, connected.errorCode());
        assertFalse(ulanKey.isConnected());

        // Disconnect still answers true after a connect that failed.
        Answer<Boolean> disconnected = new Answer<>();
        ulanKey.disconnect(disconnected);
        assertTrue(disconnected.get());
    }

    @Test
    public void noKeyWithin120SecondsTimesOut() {
        // With no key listed and none plugged in, letting 121 seconds pass must end the connect
        // with error code 0x20869001.
        Shadows.shadowOf(app.getSystemService(android.hardware.usb.UsbManager.class)).removeUsbDevice(KeyUsb.device());
        Answer<ConnectionProps> connected = new Answer<>();
        ulanKey.connect(null, ConnectType.OTG, connected);
        KeySupport.pass(Duration.ofSeconds(121));
        assertEquals(0x20869001, connected.errorCode());
    }
}
