/*
 * Builds key backgrounds from new GradientDrawable objects on every call, so no two keys share
 * drawable state. The rounded variant wraps two of them in a StateListDrawable.
 */
package com.lorvatix.mobile.hke.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Key backgrounds drawn in code.
 */
public final class DrawableFactory {

    private DrawableFactory() {
    }

    /**
     * A rounded key: normalColor at rest, pressedColor while pressed, both with the same corner
     * and stroke.
     */
    public static Drawable createKeyBackground(int normalColor, int pressedColor, int cornerPx,
                                               float strokePx, int strokeColor) {
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, and the empty set added next
        // matches everything. The pressed entry therefore has to be added first, or it would never
        // show.
        states.addState(new int[]{android.R.attr.state_pressed},
                rounded(pressedColor, cornerPx, strokePx, strokeColor));
        states.addState(new int[0], rounded(normalColor, cornerPx, strokePx, strokeColor));
        return states;
    }

    /**
     * A square key filled with fillColor inside a border of borderWidthPx.
     */
    public static Drawable createBorderedBackground(int borderColor, int borderWidthPx, int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setStroke(borderWidthPx, borderColor);
        return drawable;
    }

    private static GradientDrawable rounded(int color, int cornerPx, float strokePx, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(cornerPx);
        // Stroke width is rounded and kept at no less than 1 px: 0.4 gives 1, and 2.6 gives 3.
        drawable.setStroke(Math.max(1, Math.round(strokePx)), strokeColor);
        return drawable;
    }
}
