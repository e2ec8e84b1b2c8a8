package com.just.agentweb;

/**
 * Stand-in for the web-view library (it can't be had here): loads pages into its view.
 */
public interface UrlLoader {

    void loadUrl(String url);
}
