/*
 * Bridges a WebView page and MainActivity in both directions. The page's calls arrive on the
 * WebView's bridge thread. The void ones move to the UI thread, while the getters and setters call
 * the activity directly and return to the page at once. The other public methods start from Java
 * and reach the page through callPage.
 */
package com.lorvatix.mobile.ulan.testdemo;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * The page's "Android" object: its calls go to MainActivity, and the answers that MainActivity
 * hands back go to the page as JavaScript calls of the same name.
 */
public class Contact {

    private final MainActivity activity;
    private final WebView webView;
    private Dialog loadDialog;
    /**
     * The business message that signMessageWithBusinessMessage was last given.
     */
    public String cfcaJson;

    public Contact(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void callsign(final String plaintext) {
        // The page's call returns at once, and activity.callsign runs later on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.callsign(plaintext);
            }
        });
    }

    @JavascriptInterface
    public void calldn() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.calldn();
            }
        });
    }

    @JavascriptInterface
    public void callencrypt(final String plainText) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.callencrypt(plainText);
            }
        });
    }

    @JavascriptInterface
    public String getSign() {
        return activity.getSign();
    }

    @JavascriptInterface
    public String getDn() {
        return activity.getDn();
    }

    @JavascriptInterface
    public String getEncryptRes() {
        return activity.getEncryptRes();
    }

    @JavascriptInterface
    public String getWH() {
        return activity.getWH();
    }

    @JavascriptInterface
    public String getUname() {
        return activity.getUname();
    }

    @JavascriptInterface
    public String getUpass() {
        return activity.getUpass();
    }

    @JavascriptInterface
    public void setUname(String uname) {
        activity.setUname(uname);
    }

    @JavascriptInterface
    public void setUpass(String upass) {
        activity.setUpass(upass);
    }

    @JavascriptInterface
    public void SetLandScape(final String jsondata) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.SetLandScape(jsondata);
            }
        });
    }

    public void signMessageWithBusinessMessage(String json) {
        // cfcaJson is set before activity.callsign starts. Unlike the bridge method callsign, this
        // calls the activity on the caller's own thread.
        cfcaJson = json;
        activity.callsign(json);
    }

    public void getPassword() {
        callPage("getPassword()");
    }

    public void setSignMethod(String data, String random, boolean flag) {
        // JSONObject.quote turns each string into a quoted literal, so data a"b becomes "a\"b" and
        // cannot end the call early. flag is written as true or false.
        callPage("setSignMethod(" + JSONObject.quote(data) + "," + JSONObject.quote(random) + "," + flag + ")");
    }

    public void setDoBiometricsResult() {
        callPage("setDoBiometricsResult()");
    }

    public void otherTxtMethord() {
        callPage("otherTxtMethord()");
    }

    public void openCameraQRcode() {
        // Without camera permission, only the request is made and the page is not called.
        // checkSelfPermission needs API 23.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 617);
        } else {
            callPage("openCameraQRcode()");
        }
    }

    public void removeLoadDialog() {
        // Does nothing when no dialog is set or it is already hidden.
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.dismiss();
        }
    }

    private void callPage(final String call) {
        // evaluateJavascript has to run on the UI thread, so the call is posted to the WebView.
        // callPage returns before the script runs, and the null callback discards its result.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("javascript:" + call + ";", null);
            }
        });
    }
}
