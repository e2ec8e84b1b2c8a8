/*
 * Test helpers built around Robolectric's paused main looper. freshSdkAndKey nulls the SDK's
 * cached singletons by reflection, then calls KeyRadio.reset and returns what SimulatedKey.replace
 * gives. pass and until advance the looper's clock. Answer gathers a callback's outcome across
 * threads, and verify checks signatures with Bouncy Castle.
 */
package com.lorvatix.mobile;

import android.os.Looper;
import android.util.Base64;

import com.lorvatix.mobile.stubs.SimulatedKey;
import com.lorvatix.mobile.ulantoolkit.UlanCallback;
import com.lorvatix.mobile.ulantoolkit.common.CertType;
import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.common.SignFormat;
import com.lorvatix.mobile.ulantoolkit.common.SignHash;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.security.Provider;
import java.security.Signature;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: a fresh SDK and key for each test (Robolectric keeps static fields from
 * one test to the next, but gives each test a new application), the main looper's clock, and a
 * callback that remembers its answer.
 */
public final class KeySupport {

    /**
     * Pairs of class name and static field name. A renamed class or field makes every test fail
     * with ClassNotFoundException or a reflection error.
     */
    private static final String[][] SINGLETONS = {
            {"com.lorvatix.mobile.ulankey.UlanKey", "instance"},
            {"com.lorvatix.mobile.ulantoolkit.UlanToolkit", "instance"},
            {"com.lorvatix.mobile.ulantoolkit.connection.ConnectionManager", "instance"},
            {"com.lorvatix.mobile.ulantoolkit.apdu.ApduEngine", "instance"},
            {"com.lorvatix.mobile.ulantoolkit.ble.BluetoothGattManager", "instance"},
            {"com.lorvatix.mobile.ulantoolkit.otg.OtgDevice", "instance"},
            {"com.lorvatix.mobile.ulan.wear.UlanDevices", "instance"}};

    /**
     * One provider instance, passed explicitly to each call, so no Security.addProvider is needed.
     */
    static final Provider BC = new BouncyCastleProvider();

    private KeySupport() {
    }

    public static SimulatedKey freshSdkAndKey() throws Exception {
        for (String[] singleton : SINGLETONS) {
            ReflectionHelpers.setStaticField(Class.forName(singleton[0]), singleton[1], null);
        }
        com.lorvatix.mobile.stubs.KeyRadio.reset();
        return SimulatedKey.replace();
    }

    public static void pass(Duration time) {
        ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
        // idleFor moves the looper's clock forward by time and runs every task due within it.
        looper.idleFor(time);
    }

    /**
     * Runs the main looper until done, two seconds of its clock at the most; the USB link answers
     * from its own thread, in real time.
     */
    public static void until(BooleanSupplier done) {
        ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
        // At most 400 rounds of 5 ms of looper time, which makes the two seconds. Each unfinished
        // round also sleeps 10 ms of real time so the USB thread can answer, up to about four
        // seconds in all.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            looper.idleFor(Duration.ofMillis(5));
            if (!done.getAsBoolean()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag. Later sleeps then throw at once, so the loop
                    // goes on without real waiting.
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Runs whatever is due now, whether the loop ended on done or ran out of rounds.
        looper.idle();
    }

    public static class Answer<T> implements UlanCallback<T> {
        /**
         * volatile, because the answer may be written on another thread, such as the USB link's,
         * while the test thread polls answered.
         */
        public volatile T result;
        public volatile CodeException error;
        public volatile boolean answered;

        @Override
        public void onResult(T result) {
            this.result = result;
            answered = true;
        }

        @Override
        public void onError(CodeException e) {
            this.error = e;
            answered = true;
        }

        /** The result, after the looper has run; fails with the error the SDK answered. */
        public T get() {
            until(() -> answered);
            // The error is checked first, so an error answer fails with its code in hex, with 255
            // shown as 0xff. A null result from onResult is returned as is.
            if (error != null) {
                throw new AssertionError("error 0x" + Integer.toHexString(error.getCode()) + " " + error.getMessage());
            }
            if (!answered) {
                throw new AssertionError("no answer");
            }
            return result;
        }

        /** The error's code, after the looper has run. */
        public int errorCode() {
            until(() -> answered);
            if (error == null) {
                throw new AssertionError("no error, answered " + result);
            }
            return error.getCode();
        }
    }

    /** Checks the Base64 signature against the key's signing certificate of that type. */
    public static void verify(CertType type, SignHash hash, SignFormat format, byte[] data, String base64) throws Exception {
        byte[] signature = Base64.decode(base64, Base64.DEFAULT);
        X509CertificateHolder certificate = SimulatedKey.get().certificate(type.getValue(), 0);
        if (format == SignFormat.P1) {
            // The algorithm name is built from the enum name: a hash named SHA256 with an RSA type
            // gives "SHA256withRSA". SignHash names must therefore match the provider's digest
            // names.
            Signature verifier = Signature.getInstance(hash.name() + "with" + (type == CertType.SM2 ? "SM2" : "RSA"), BC);
            verifier.initVerify(new JcaX509CertificateConverter().setProvider(BC).getCertificate(certificate));
            verifier.update(data);
            org.junit.Assert.assertTrue(verifier.verify(signature));
            return;
        }
        // P7_ATT carries the content inside the signature, so it is parsed alone and its content
        // must equal data. Any other format is treated as detached, and data is supplied.
        CMSSignedData signedData = format == SignFormat.P7_ATT ? new CMSSignedData(signature)
                : new CMSSignedData(new CMSProcessableByteArray(data), signature);
        if (format == SignFormat.P7_ATT) {
            org.junit.Assert.assertArrayEquals(data, (byte[]) signedData.getSignedContent().getContent());
        }
        // Only the first signer is checked; an empty signer set throws NoSuchElementException.
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        org.junit.Assert.assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(certificate)));
    }
}
