package com.lorvatix.mobile;

import android.os.Looper;

import com.lorvatix.mobile.stubs.SimulatedKey;
import com.lorvatix.mobile.ulantoolkit.UlanCallback;
import com.lorvatix.mobile.ulantoolkit.common.CodeException;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * What the tests share: a fresh SDK and key for each test (Robolectric keeps static fields from
 * one test to the next, but gives each test a new application), the main looper's clock, and a
 * callback that remembers its answer.
 */
public final class KeySupport {

    private static final String[][] SINGLETONS = {
            {"com.lorvatix.mobile.ulankey.UlanKey", "instance"},
            {"com.lorvatix.mobile.ulantoolkit.UlanToolkit", "instance"},
            {"com.lorvatix.mobile.ulantoolkit.connection.ConnectionManager", "instance"},
            {"com.lorvatix.mobile.ulantoolkit.apdu.ApduEngine", "instance"},
            {"com.lorvatix.mobile.ulantoolkit.ble.BluetoothGattManager", "instance"},
            {"com.lorvatix.mobile.ulantoolkit.otg.OtgDevice", "instance"},
            {"com.lorvatix.mobile.ulan.wear.UlanDevices", "instance"}};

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
        looper.idleFor(time);
    }

    /**
     * Runs the main looper until the answer comes, a second of its clock at the most; the USB link
     * answers from its own thread, in real time.
     */
    public static void await(Answer<?> answer) {
        ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 200 && !answer.answered; i++) {
            looper.idleFor(Duration.ofMillis(5));
            if (!answer.answered) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        looper.idle();
    }

    public static class Answer<T> implements UlanCallback<T> {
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
            await(this);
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
            await(this);
            if (error == null) {
                throw new AssertionError("no error, answered " + result);
            }
            return error.getCode();
        }
    }
}
