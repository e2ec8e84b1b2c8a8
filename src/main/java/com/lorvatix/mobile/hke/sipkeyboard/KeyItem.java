/*
 * Value holder for one drawn key, filled once through a constructor that takes its arguments in
 * field order. Callers read the fields directly, since there are no getters.
 */
package com.lorvatix.mobile.hke.sipkeyboard;

import android.graphics.drawable.Drawable;

/**
 * One key as the keyboard draws it: its place and size, its resources and labels, its text
 * style, its code and its two backgrounds (normal, pressed).
 */
class KeyItem {
    final float x;
    final float y;
    final float width;
    final float height;
    final int iconResId;
    final int textResId;
    final String label;
    final String primaryLabel;
    final String secondaryLabel;
    final int textSize;
    final int textColor;
    final int hintColor;
    final int keyCode;
    /**
     * Index 0 is the normal background and index 1 the pressed one. This class never checks the
     * array's length.
     */
    final Drawable[] backgrounds;

    KeyItem(float x, float y, float width, float height, int iconResId, int textResId, String label,
            String primaryLabel, String secondaryLabel, int textSize, int textColor, int hintColor,
            int keyCode, Drawable[] backgrounds) {
        // The backgrounds array is kept by reference, so later writes into the caller's array show
        // through this key.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.iconResId = iconResId;
        this.textResId = textResId;
        this.label = label;
        this.primaryLabel = primaryLabel;
        this.secondaryLabel = secondaryLabel;
        this.textSize = textSize;
        this.textColor = textColor;
        this.hintColor = hintColor;
        this.keyCode = keyCode;
        this.backgrounds = backgrounds;
    }
}
