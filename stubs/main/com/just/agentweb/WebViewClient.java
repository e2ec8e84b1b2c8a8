package com.just.agentweb;

/**
 * Stand-in for the web-view library (it can't be had here): its view client.
 */
public class WebViewClient extends android.webkit.WebViewClient {
}
