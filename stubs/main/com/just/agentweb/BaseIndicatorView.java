package com.just.agentweb;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the web-view library (it can't be had here): the page-load indicator's base.
 */
public abstract class BaseIndicatorView extends FrameLayout {

    public BaseIndicatorView(Context context) {
        super(context);
    }

    public abstract void setProgress(int newProgress);
}
