package com.just.agentweb;

/**
 * Stand-in for the web-view library (it can't be had here): its chrome client.
 */
public class WebChromeClient extends android.webkit.WebChromeClient {
}
