package com.just.agentweb;

import android.webkit.WebView;

/**
 * Stand-in for the web-view library (it can't be had here): holds the page view it made.
 */
public interface WebCreator {

    WebView getWebView();
}
