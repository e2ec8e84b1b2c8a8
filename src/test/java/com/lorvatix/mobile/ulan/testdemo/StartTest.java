/*
 * Opens the demo app's screens under Robolectric with native graphics and a 400 by 900 dp screen.
 * Each test checks one thing on a screen and draws its window to a PNG under target. The main
 * screen is checked for a WebView inside its page holder and the version screen for its text. The
 * sign screen is captured twice: with the PIN typed and after a signature is shown.
 */
package com.lorvatix.mobile.ulan.testdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.widget.EditText;

import com.lorvatix.mobile.KeySupport;
import com.lorvatix.mobile.stubs.SimulatedKey;
import com.lorvatix.mobile.ulanview.SigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the demo app under Robolectric and writes what it shows to target/: the main
 * screen, the version screen, and the key screen at PIN entry and with a signature shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
public class StartTest {

    @Test
    public void mainScreenComesUpWithThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView may sit at any depth under this layout, so hasWebView searches its whole
        // tree.
        LinearLayout web = activity.findViewById(R.id.llwebview);
        assertTrue(hasWebView(web));
        screenshot(activity.getWindow().getDecorView(), "main-screen.png");
    }

    @Test
    public void getVersionOpensTheVersionScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.get_version).performClick();
        SigActivity sig = Robolectric.buildActivity(SigActivity.class,
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        // The version screen is reached without setting up a simulated key, and it shows its text
        // at once.
        assertEquals("版本号为:4.0.0.5", ((TextView) sig.findViewById(R.id.step1)).getText().toString());
        screenshot(sig.getWindow().getDecorView(), "version-screen.png");
    }

    @Test
    public void signScreenAtPinEntryAndWithTheSignature() throws Exception {
        KeySupport.freshSdkAndKey();
        Demo demo = new Demo();
        demo.press(R.id.sign_start);
        // The PIN is typed but not yet confirmed for the first capture, so the picture shows the
        // entry state.
        KeySupport.until(() -> demo.sigView(R.id.confirm).getVisibility() == View.VISIBLE);
        ((EditText) demo.sigView(R.id.pin)).setText(SimulatedKey.FIRST_PIN);
        screenshot(demo.sig.getWindow().getDecorView(), "sign-pin-screen.png");
        demo.sigView(R.id.confirm).performClick();
        KeySupport.until(() -> demo.sigText(R.id.result).length() > 0);
        // A result longer than 100 characters is taken to be a signature rather than an error
        // text.
        assertTrue(demo.sigText(R.id.result).length() > 100);
        screenshot(demo.sig.getWindow().getDecorView(), "sign-result-screen.png");
    }

    /**
     * Depth-first search that returns true at the first WebView it finds; a view that is not a
     * ViewGroup ends its branch.
     */
    private static boolean hasWebView(View view) {
        if (view instanceof WebView) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasWebView(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    static void screenshot(View view, String name) throws Exception {
        // The bitmap takes the view's laid-out size, so the view must already be measured; a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        File out = new File("target", name);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 is ignored for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
