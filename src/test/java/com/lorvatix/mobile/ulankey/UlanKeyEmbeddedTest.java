/*
 * Exercises every UlanKey job over the embedded-device link, the way an app calls them. It covers
 * connect, certificates of each type and usage, signatures in each format, the seal image, PIN
 * change, envelopes, disconnect, and the refusal of bad input. Each call takes an Answer as its
 * callback, which the test reads with get, errorCode or error. A fresh SDK and simulated key per
 * test keep the PIN and the connection from leaking between tests, and KeySupport.pass moves the
 * clock where a timeout is wanted.
 */
package com.lorvatix.mobile.ulankey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorvatix.mobile.KeySupport;
import com.lorvatix.mobile.KeySupport.Answer;
import static com.lorvatix.mobile.KeySupport.verify;
import com.lorvatix.mobile.stubs.SimulatedKey;
import com.lorvatix.mobile.ulantoolkit.certificate.Certificate;
import com.lorvatix.mobile.ulantoolkit.certificate.CertificateImpl;
import com.lorvatix.mobile.ulantoolkit.common.CodeException;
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

import java.time.Duration;
import java.util.Arrays;

/**
 * Every key job through UlanKey, as an app calls it, over the embedded-device link.
 */
@RunWith(RobolectricTestRunner.class)
public class UlanKeyEmbeddedTest {

    /**
     * Error codes the tests expect. INVALID_PARAMETER is given both for empty data and for P7
     * attached with an extern hash.
     */
    static final String PIN = SimulatedKey.FIRST_PIN;
    static final int INVALID_PARAMETER = 545685505;
    static final int WRONG_PIN = 0x208663C0;

    private SimulatedKey key;
    private UlanKey ulanKey;

    @Before
    public void setUp() throws Exception {
        key = KeySupport.freshSdkAndKey();
        Application app = RuntimeEnvironment.getApplication();
        ulanKey = UlanKey.getInstance(app);
    }

    /**
     * Connects by the key's serial over the embedded link and returns the props from the answer;
     * most tests call this first.
     */
    private ConnectionProps connect() {
        Answer<ConnectionProps> connected = new Answer<>();
        ulanKey.connect(key.getSerial(), ConnectType.EMBEDDED_DEVICE, connected);
        return connected.get();
    }

    /**
     * Wraps sign with a fresh Answer and returns the signature string; with externHash true, the
     * callers pass a digest as data.
     */
    private String sign(CertType type, SignHash hash, SignFormat format, byte[] data, String pin, boolean externHash) {
        Answer<String> signed = new Answer<>();
        ulanKey.sign(new SignParams(type, hash, pin, data, format, externHash), signed);
        return signed.get();
    }

    @Test
    public void connectAnswersTheKeyAfterTheHandshakeAndASecondConnectIsRefused() {
        ConnectionProps props = connect();
        assertEquals(key.getSerial(), new String(props.getKeyId()));
        assertEquals(ConnectType.EMBEDDED_DEVICE, props.getConnectType());
        assertTrue(ulanKey.isConnected());

        Answer<ConnectionProps> again = new Answer<>();
        // While a link is up, the two-argument connect is refused with its own code instead of
        // replacing the link.
        ulanKey.connect(key.getSerial(), again);
        assertEquals(545689602, again.error.getCode());
    }

    @Test
    public void fetchCertificateForEachTypeAndUsage() {
        connect();
        // Every type is paired with every usage. The subject CN must start with the serial, a
        // space and the type's name; for SM2, that is the serial followed by " SM2".
        for (CertType type : CertType.values()) {
            for (CertUsage usage : CertUsage.values()) {
                Answer<Certificate> fetched = new Answer<>();
                ulanKey.fetchCertificate(type, usage, fetched);
                Certificate certificate = fetched.get();
                assertEquals(type.getValue(), certificate.getCertType());
                assertEquals(usage.getValue(), certificate.getCertUsage());
                assertTrue(certificate.getSubjectCN().startsWith(key.getSerial() + " " + type.name()));
                assertTrue(certificate.getNotAfter().after(certificate.getNotBefore()));
            }
        }
    }

    @Test
    public void signVerifiesForEachTypeAndFormat() throws Exception {
        connect();
        byte[] longData = new byte[700];
        Arrays.fill(longData, (byte) 'x');
        for (CertType type : CertType.values()) {
            // SM2 signs only with SM3 and each RSA type with SHA1 and SHA256, so each RSA type is
            // tried with two hashes times every format.
            SignHash[] hashes = type == CertType.SM2 ? new SignHash[]{SignHash.SM3} : new SignHash[]{SignHash.SHA1, SignHash.SHA256};
            for (SignHash hash : hashes) {
                for (SignFormat format : SignFormat.values()) {
                    // The attached format gets 700 bytes, so the data it carries is much longer
                    // than the short text the other formats sign.
                    byte[] data = format == SignFormat.P7_ATT ? longData : "pay 100 to Li Lei".getBytes();
                    verify(type, hash, format, data, sign(type, hash, format, data, PIN, false));
                }
            }
        }
    }

    @Test
    public void signOfAnExternHashVerifiesAndP7AttachedIsRefused() throws Exception {
        connect();
        byte[] data = "pay 100 to Li Lei".getBytes();
        byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(data);
        // The key signs a SHA-256 digest with externHash true, and both P1 and P7 detached verify
        // against the original data.
        verify(CertType.RSA2048, SignHash.SHA256, SignFormat.P1, data,
                sign(CertType.RSA2048, SignHash.SHA256, SignFormat.P1, digest, PIN, true));
        verify(CertType.RSA2048, SignHash.SHA256, SignFormat.P7_DTT, data,
                sign(CertType.RSA2048, SignHash.SHA256, SignFormat.P7_DTT, digest, PIN, true));

        Answer<String> refused = new Answer<>();
        // With an extern hash, P7 attached is refused with INVALID_PARAMETER and a message naming
        // the sign format.
        ulanKey.sign(new SignParams(CertType.RSA2048, SignHash.SHA256, PIN, digest, SignFormat.P7_ATT, true), refused);
        assertEquals(INVALID_PARAMETER, refused.errorCode());
        assertEquals("signFormat is not supported", refused.error.getMessage());
    }

    @Test
    public void fetchSealImage() {
        connect();
        Answer<SealImage> fetched = new Answer<>();
        ulanKey.fetchSealImage(fetched);
        SealImage seal = fetched.get();
        assertEquals("User of " + key.getSerial(), seal.getUser());
        // The user is built from the serial, the organization is fixed, the image starts with the
        // PNG signature and the validity ends after it starts.
        assertEquals("Lorvatix Test Organization", seal.getOrganization());
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(seal.getImageData(), 4));
        assertTrue(seal.getDateTo().after(seal.getDateFrom()));
    }

    @Test
    public void changePinThenTheNewPinSignsAndTheOldOneFails() throws Exception {
        connect();
        Answer<Boolean> changed = new Answer<>();
        // Right after the change the new PIN signs and the old PIN gets WRONG_PIN on the same
        // connection.
        ulanKey.changePin(PIN, "654321", changed);
        assertTrue(changed.get());
        byte[] data = "after the change".getBytes();
        verify(CertType.SM2, SignHash.SM3, SignFormat.P1, data,
                sign(CertType.SM2, SignHash.SM3, SignFormat.P1, data, "654321", false));
        Answer<String> old = new Answer<>();
        ulanKey.sign(new SignParams(CertType.SM2, SignHash.SM3, PIN, data, SignFormat.P1, false), old);
        assertEquals(WRONG_PIN, old.errorCode());
    }

    @Test
    public void encryptEnvelopeWithoutAConnectionThenDecryptItOnTheKey() throws Exception {
        byte[] data = "the envelope's secret".getBytes();
        // One envelope per type and symmetric algorithm, stored in loop order. Decryption walks
        // the same nested loops, so index i pairs each envelope with the type it was made for.
        String[] envelopes = new String[CertType.values().length * SymAlg.values().length];
        int i = 0;
        for (CertType type : CertType.values()) {
            for (SymAlg symAlg : SymAlg.values()) {
                // Encryption uses only the certificate's encoded bytes, so it runs before any
                // connect, as the check that follows confirms.
                envelopes[i++] = ulanKey.encryptEnvelope(data, type, key.certificate(type.getValue(), 1).getEncoded(), symAlg);
            }
        }
        assertTrue(!ulanKey.isConnected());
        connect();
        i = 0;
        for (CertType type : CertType.values()) {
            for (SymAlg symAlg : SymAlg.values()) {
                Answer<byte[]> opened = new Answer<>();
                // Each envelope is opened with the PIN and its own type; the algorithm name labels
                // a failing comparison.
                ulanKey.decryptEnvelope(envelopes[i++], type, PIN, opened);
                assertArrayEquals(symAlg.name(), data, opened.get());
            }
        }
    }

    @Test
    public void encryptEnvelopeRefusesAMissingArgumentAndBytesThatAreNoCertificate() {
        try {
            // A null certificate and bytes that are not a certificate make encryptEnvelope throw
            // CodeException directly, each with its own message.
            ulanKey.encryptEnvelope("x".getBytes(), CertType.SM2, null, SymAlg.SM4);
            throw new AssertionError("no error");
        } catch (CodeException e) {
            assertEquals("derCertData is null", e.getMessage());
        }
        try {
            ulanKey.encryptEnvelope("x".getBytes(), CertType.SM2, "no certificate".getBytes(), SymAlg.SM4);
            throw new AssertionError("no error");
        } catch (CodeException e) {
            assertEquals("encrypt Envelope fail", e.getMessage());
        }
        try {
            // Parsing such bytes directly gives the internal runtime code.
            CertificateImpl.getInstance("no certificate".getBytes());
            throw new AssertionError("no error");
        } catch (CodeException e) {
            assertEquals(CodeException.CFCA_ERROR_INTERNAL_RUNTIME, e.getCode());
        }
    }

    @Test
    public void disconnectAnswersTrueAndTheListenerHearsIt() {
        connect();
        boolean[] heard = new boolean[1];
        // The listener is set after connect, and it has been called by the time disconnect's
        // answer is read.
        ulanKey.setDisconnectListener(() -> heard[0] = true);
        Answer<Boolean> disconnected = new Answer<>();
        ulanKey.disconnect(disconnected);
        assertTrue(disconnected.get());
        assertTrue(heard[0]);
        assertTrue(!ulanKey.isConnected());
    }

    @Test
    public void wrongOrEmptyPinAndEmptyDataAreRefused() {
        connect();
        byte[] data = "data".getBytes();
        Answer<String> wrong = new Answer<>();
        // A wrong PIN reaches the key and comes back as WRONG_PIN with the key's message. An empty
        // PIN and empty data are refused with their own messages, and empty data also carries
        // INVALID_PARAMETER.
        ulanKey.sign(new SignParams(CertType.RSA1024, SignHash.SHA1, "000000", data, SignFormat.P1, false), wrong);
        assertEquals(WRONG_PIN, wrong.errorCode());
        assertEquals("PIN is wrong", wrong.error.getMessage());

        Answer<String> emptyPin = new Answer<>();
        ulanKey.sign(new SignParams(CertType.RSA1024, SignHash.SHA1, "", data, SignFormat.P1, false), emptyPin);
        assertEquals("pin is null", emptyPin.error.getMessage());

        Answer<String> emptyData = new Answer<>();
        ulanKey.sign(new SignParams(CertType.RSA1024, SignHash.SHA1, PIN, new byte[0], SignFormat.P1, false), emptyData);
        assertEquals("data is invalid", emptyData.error.getMessage());
        assertEquals(INVALID_PARAMETER, emptyData.error.getCode());
    }

    @Test
    public void aKeyThatStopsAnsweringTimesOutAndTheNextCommandRuns() {
        connect();
        // With the key silent, the fetch fails after 6 s with 0x20869004; once the key answers
        // again the next fetch goes through, so a timeout does not block later commands.
        key.setAnswering(false);
        Answer<Certificate> fetched = new Answer<>();
        ulanKey.fetchCertificate(CertType.RSA2048, CertUsage.Sign, fetched);
        KeySupport.pass(Duration.ofSeconds(6));
        assertEquals(0x20869004, fetched.errorCode());

        key.setAnswering(true);
        Answer<Certificate> again = new Answer<>();
        ulanKey.fetchCertificate(CertType.RSA2048, CertUsage.Encrypt, again);
        // Asking for Encrypt rather than Sign tells this answer apart from the fetch that timed
        // out.
        assertEquals(CertUsage.Encrypt.getValue(), again.get().getCertUsage());
    }
}
