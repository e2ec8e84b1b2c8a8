package com.just.agentweb;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * Stand-in for the web-view library (it can't be had here): puts a WebView with the indicator
 * into the parent, sets the clients and loads the URL.
 */
public class AgentWeb implements WebCreator, UrlLoader {

    private final WebView webView;

    private AgentWeb(Builder builder) {
        webView = new WebView(builder.activity);
        LinearLayout column = new LinearLayout(builder.activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // The indicator is only placed above the page here and nothing ever calls its setProgress,
        // whereas the library moves it as pages load.
        if (builder.indicator != null) {
            column.addView(builder.indicator);
        }
        column.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        builder.parent.addView(column, builder.layoutParams);
        if (builder.chromeClient != null) {
            webView.setWebChromeClient(builder.chromeClient);
        }
        if (builder.viewClient != null) {
            webView.setWebViewClient(builder.viewClient);
        }
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public WebCreator getWebCreator() {
        return this;
    }

    public UrlLoader getUrlLoader() {
        return this;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public static class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private BaseIndicatorView indicator;
        private android.webkit.WebChromeClient chromeClient;
        private android.webkit.WebViewClient viewClient;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        public Builder setCustomIndicator(BaseIndicatorView indicator) {
            this.indicator = indicator;
            return this;
        }

        public Builder setWebChromeClient(android.webkit.WebChromeClient client) {
            this.chromeClient = client;
            return this;
        }

        public Builder setWebViewClient(android.webkit.WebViewClient client) {
            this.viewClient = client;
            return this;
        }

        /**
         * Unlike the library, whose createAgentWeb and ready build the view and apply its default
         * web settings, these two only return the builder; the view is made in go and keeps
         * Android's own settings.
         */
        public Builder createAgentWeb() {
            return this;
        }

        public Builder ready() {
            return this;
        }

        public AgentWeb go(String url) {
            AgentWeb agentWeb = new AgentWeb(this);
            agentWeb.loadUrl(url);
            return agentWeb;
        }
    }
}
