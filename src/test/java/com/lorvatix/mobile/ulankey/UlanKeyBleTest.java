/*
 * Runs UlanKey's jobs over the BLE link, with KeyRadio standing in for the keys' radios and
 * SimulatedKey answering their commands. KeyRadio can drop a link or keep keys out of range. Time
 * is moved with KeySupport.pass to reach timeouts and reconnects. sent calls ConnectionManager
 * directly to show that odd frame sizes still return from send.
 */
package com.lorvatix.mobile.ulankey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvatix.mobile.KeySupport;
import com.lorvatix.mobile.KeySupport.Answer;
import com.lorvatix.mobile.stubs.KeyRadio;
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
import com.lorvatix.mobile.ulantoolkit.connection.ConnectionManager;
import com.lorvatix.mobile.ulantoolkit.seal.SealImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The key jobs over Bluetooth LE: the project's BLE classes on Android's Bluetooth classes, with
 * the keys' radios stood in.
 */
@RunWith(RobolectricTestRunner.class)
public class UlanKeyBleTest {

    private SimulatedKey key;
    private UlanKey ulanKey;

    @Before
    public void setUp() throws Exception {
        key = KeySupport.freshSdkAndKey();
        // freshSdkAndKey runs before getInstance, so the UlanKey used here works against that
        // test's key.
        ulanKey = UlanKey.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void connectByKeyIdPassesTheOtherKeyThenEveryJobRuns() throws Exception {
        Answer<ConnectionProps> connected = new Answer<>();
        // Connecting by serial must pass over the other key in range and answer with this key's
        // id.
        ulanKey.connect(SimulatedKey.SERIAL, ConnectType.BLE, connected);
        ConnectionProps props = connected.get();
        assertEquals(SimulatedKey.SERIAL, new String(props.getKeyId()));
        assertEquals(ConnectType.BLE, props.getConnectType());

        Answer<Certificate> certificate = new Answer<>();
        // The Encrypt usage comes back as usage value 1.
        ulanKey.fetchCertificate(CertType.SM2, CertUsage.Encrypt, certificate);
        assertEquals(1, certificate.get().getCertUsage());

        // A 600-byte payload, much longer than the short texts used elsewhere, so the sign command
        // carries more data across the link.
        byte[] data = new byte[600];
        java.util.Arrays.fill(data, (byte) 'b');
        Answer<String> signed = new Answer<>();
        ulanKey.sign(new SignParams(CertType.RSA2048, SignHash.SHA256, SimulatedKey.FIRST_PIN, data, SignFormat.P7_ATT, false), signed);
        KeySupport.verify(CertType.RSA2048, SignHash.SHA256, SignFormat.P7_ATT, data, signed.get());

        Answer<SealImage> seal = new Answer<>();
        ulanKey.fetchSealImage(seal);
        assertEquals("User of " + key.getSerial(), seal.get().getUser());

        Answer<Boolean> changed = new Answer<>();
        // After this change the envelope can only be opened with 777777, so the steps must stay in
        // this order.
        ulanKey.changePin(SimulatedKey.FIRST_PIN, "777777", changed);
        assertTrue(changed.get());

        // The envelope is made from the key's SM2 certificate of usage 1, and it is built without
        // a call across the link.
        String envelope = ulanKey.encryptEnvelope("over the air".getBytes(), CertType.SM2,
                key.certificate(CertType.SM2.getValue(), 1).getEncoded(), SymAlg.SM4);
        Answer<byte[]> opened = new Answer<>();
        ulanKey.decryptEnvelope(envelope, CertType.SM2, "777777", opened);
        assertArrayEquals("over the air".getBytes(), opened.get());

        Answer<Boolean> disconnected = new Answer<>();
        ulanKey.disconnect(disconnected);
        assertTrue(disconnected.get());
        assertFalse(ulanKey.isConnected());
    }

    @Test
    public void twoArgumentConnectWithNoKeyIdTakesBleAndTheFirstKey() {
        Answer<ConnectionProps> connected = new Answer<>();
        // An empty key id with the two-argument connect uses BLE and takes the first key found,
        // which is the other key.
        ulanKey.connect("", connected);
        ConnectionProps props = connected.get();
        assertEquals(ConnectType.BLE, props.getConnectType());
        assertEquals(SimulatedKey.OTHER_SERIAL, new String(props.getKeyId()));
    }

    @Test
    public void noKeyInRangeTimesOutAfter120Seconds() {
        // With no key in range nothing answers before 120 s: at 119 s the callback is still
        // waiting, and 2 s more gives error 0x20869001.
        KeyRadio.setInRange(false);
        Answer<ConnectionProps> connected = new Answer<>();
        ulanKey.connect(SimulatedKey.SERIAL, ConnectType.BLE, connected);
        KeySupport.pass(Duration.ofSeconds(119));
        assertFalse(connected.answered);
        KeySupport.pass(Duration.ofSeconds(2));
        assertEquals(0x20869001, connected.errorCode());
    }

    @Test
    public void framesUnderSixBytesOrOverNinePacketsAreSentWithoutHanging() {
        Answer<ConnectionProps> connected = new Answer<>();
        ulanKey.connect(SimulatedKey.SERIAL, ConnectType.BLE, connected);
        connected.get();
        // send must return both for a 3-byte frame and for a 200-byte frame whose byte 0 is 0xB0
        // and byte 5 is 194.
        assertTrue(sent(new byte[3]));
        byte[] close = new byte[200];
        close[0] = (byte) 0xB0;
        close[5] = (byte) 194;
        assertTrue(sent(close));
    }

    /** Sends from a thread of its own, since the writes' completions come on the main looper. */
    private static boolean sent(byte[] frame) {
        Thread sender = new Thread(() -> ConnectionManager.getInstance(null, null).send(frame));
        // The thread is a daemon so a send that never returns cannot keep the test JVM from
        // exiting; sent then returns false.
        sender.setDaemon(true);
        sender.start();
        KeySupport.until(() -> !sender.isAlive());
        return !sender.isAlive();
    }

    @Test
    public void aLinkThatFallsBeforeTheConnectFinishesIsMadeAgain() {
        // The first link drops before connect finishes; within 3 s the connect is made again and
        // answers the same key.
        KeyRadio.dropNextLink();
        Answer<ConnectionProps> connected = new Answer<>();
        ulanKey.connect(SimulatedKey.SERIAL, ConnectType.BLE, connected);
        KeySupport.pass(Duration.ofSeconds(3));
        assertEquals(SimulatedKey.SERIAL, new String(connected.get().getKeyId()));
        assertTrue(ulanKey.isConnected());
    }
}
