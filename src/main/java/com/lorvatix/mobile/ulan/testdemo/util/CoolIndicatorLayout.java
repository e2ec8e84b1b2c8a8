/*
 * A horizontal ProgressBar with a range of 0 to 100 fills the width. setProgress both moves it and
 * hides the whole view once loading reaches 100.
 */
package com.lorvatix.mobile.ulan.testdemo.util;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.just.agentweb.BaseIndicatorView;

/**
 * The thin bar above the page that shows how far it has loaded.
 */
public class CoolIndicatorLayout extends BaseIndicatorView {

    private final ProgressBar progressBar;

    public CoolIndicatorLayout(Context context) {
        super(context);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // 3 dp is truncated to whole pixels: density 2.625 gives 7.875, so the bar is 7 px high.
        addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (3 * context.getResources().getDisplayMetrics().density)));
    }

    @Override
    public void setProgress(int newProgress) {
        progressBar.setProgress(newProgress);
        // GONE rather than INVISIBLE, so the bar gives its height back to the layout.
        setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }
}
