/*
 * Drives the demo app as a test user would: a MainActivity built once, a SigActivity built from
 * the intent the main screen last started, and that screen's result fed back to the main screen.
 * openStarted must run before sigView, enterPin and finish, because it sets both sig and the
 * started intent that finish passes to receiveResult.
 */
package com.lorvatix.mobile.ulan.testdemo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvatix.mobile.KeySupport;
import com.lorvatix.mobile.ulanview.SigActivity;

import org.robolectric.Robolectric;

/**
 * The demo app as a user runs it: buttons clicked on the main screen, the key screen it starts
 * run with the intent it sent, a PIN typed, and the key screen's result handed back.
 */
final class Demo {

    final MainActivity main;
    SigActivity sig;
    /**
     * The intent openStarted took; finish hands it back together with the result so the main
     * screen can match it to its request.
     */
    private Intent started;

    Demo() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void click(int id) {
        main.findViewById(id).performClick();
    }

    void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Clicks a button of the main screen and opens the key screen it starts. */
    SigActivity press(int button) {
        click(button);
        return openStarted();
    }

    SigActivity openStarted() {
        started = shadowOf(main).getNextStartedActivity();
        // setup runs the key screen through create, start and resume, so it begins its work as
        // soon as it is built.
        sig = Robolectric.buildActivity(SigActivity.class, started).setup().get();
        return sig;
    }

    View sigView(int id) {
        return sig.findViewById(id);
    }

    String sigText(int id) {
        return ((TextView) sigView(id)).getText().toString();
    }

    /** Waits for the key screen to ask for the PIN, types it and confirms. */
    void enterPin(String pin) {
        KeySupport.until(() -> sigView(R.id.confirm).getVisibility() == View.VISIBLE);
        ((EditText) sigView(R.id.pin)).setText(pin);
        sigView(R.id.confirm).performClick();
    }

    /** Waits for the key screen to finish and hands its result to the main screen. */
    Intent finish() {
        KeySupport.until(() -> sig.isFinishing());
        // The check is repeated after the wait so that a screen that never finishes fails here,
        // with the text it shows, rather than in a later assertion.
        if (!sig.isFinishing()) {
            throw new AssertionError("the key screen did not finish; it shows " + sigText(R.id.result));
        }
        Intent result = shadowOf(sig).getResultIntent();
        // The result code and intent go to the main screen as if the key screen had returned
        // normally; a null result intent is passed on unchanged.
        shadowOf(main).receiveResult(started, shadowOf(sig).getResultCode(), result);
        return result;
    }
}
