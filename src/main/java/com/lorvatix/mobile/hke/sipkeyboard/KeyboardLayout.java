/*
 * Holds one keyboard's per-key data as parallel arrays indexed by key, plus the keyboard type that
 * KeyListBuilder branches on. Instances come only from the three static factories, because the
 * constructor is private. Each factory pairs a type with one KeyboardLayoutData table and scales
 * positions and sizes by the keyboard dimensions. The keyCodes field is the static array from
 * KeyboardLayoutData itself, so every layout of one kind shares that array object.
 */
package com.lorvatix.mobile.hke.sipkeyboard;

class KeyboardLayout {
    final int[] keyCodes;
    final float[] keyXs;
    final float[] keyYs;
    final float[] keyWidths;
    final float[] keyHeights;
    final int[] iconResIds;
    final int[] textResIds;
    final SIPKeyboardType keyboardType;

    /**
     * Stores the given references as they are. Index i in every array describes the same key, and
     * every array must be at least as long as keyCodes.
     */
    private KeyboardLayout(SIPKeyboardType keyboardType, int[] keyCodes, float[] keyXs, float[] keyYs, float[] keyWidths, float[] keyHeights, int[] iconResIds, int[] textResIds) {
        this.keyboardType = keyboardType;
        this.keyCodes = keyCodes;
        this.keyXs = keyXs;
        this.keyYs = keyYs;
        this.keyWidths = keyWidths;
        this.keyHeights = keyHeights;
        this.iconResIds = iconResIds;
        this.textResIds = textResIds;
    }

    /**
     * X positions and widths are scaled by keyboardWidth, while Y positions and heights are
     * scaled by keyboardHeight. Icon ids are looked up with keyboardWidth and text ids with
     * keyboardHeight. Swapping the arguments moves keys across both axes.
     */
    static KeyboardLayout createQwertyLayout(int keyboardWidth, int keyboardHeight) {
        return new KeyboardLayout(
                SIPKeyboardType.QWERT_KEYBOARD,
                KeyboardLayoutData.QwertyLayout.keyCodes,
                KeyboardLayoutData.scale(keyboardWidth, KeyboardLayoutData.QwertyLayout.keyXs),
                KeyboardLayoutData.scale(keyboardHeight, KeyboardLayoutData.QwertyLayout.keyYs),
                KeyboardLayoutData.scale(keyboardWidth, KeyboardLayoutData.QwertyLayout.keyWidths),
                KeyboardLayoutData.scale(keyboardHeight, KeyboardLayoutData.QwertyLayout.keyHeights),
                KeyboardLayoutData.QwertyLayout.iconResIds(keyboardWidth),
                KeyboardLayoutData.QwertyLayout.textResIds(keyboardHeight)
        );
    }

    /**
     * Icon and text resource ids are always looked up with 0, so unlike the other layouts they do
     * not vary with keyboardWidth or keyboardHeight.
     */
    static KeyboardLayout createNumberLayout(int keyboardWidth, int keyboardHeight) {
        return new KeyboardLayout(
                SIPKeyboardType.NUMBER_KEYBOARD,
                KeyboardLayoutData.NumberLayout.keyCodes,
                KeyboardLayoutData.scale(keyboardWidth, KeyboardLayoutData.NumberLayout.keyXs),
                KeyboardLayoutData.scale(keyboardHeight, KeyboardLayoutData.NumberLayout.keyYs),
                KeyboardLayoutData.scale(keyboardWidth, KeyboardLayoutData.NumberLayout.keyWidths),
                KeyboardLayoutData.scale(keyboardHeight, KeyboardLayoutData.NumberLayout.keyHeights),
                KeyboardLayoutData.NumberLayout.iconResIds(0),
                KeyboardLayoutData.NumberLayout.textResIds(0)
        );
    }

    /**
     * Uses the same width and height pairing as the QWERT factory, with every table drawn from
     * SymbolLayout. KeyListBuilder tests only for NUMBER_KEYBOARD, so keys from this layout go
     * through its general branches, just as QWERT keys do.
     */
    static KeyboardLayout createSymbolLayout(int keyboardWidth, int keyboardHeight) {
        return new KeyboardLayout(
                SIPKeyboardType.SYMBOL_KEYBOARD,
                KeyboardLayoutData.SymbolLayout.keyCodes,
                KeyboardLayoutData.scale(keyboardWidth, KeyboardLayoutData.SymbolLayout.keyXs),
                KeyboardLayoutData.scale(keyboardHeight, KeyboardLayoutData.SymbolLayout.keyYs),
                KeyboardLayoutData.scale(keyboardWidth, KeyboardLayoutData.SymbolLayout.keyWidths),
                KeyboardLayoutData.scale(keyboardHeight, KeyboardLayoutData.SymbolLayout.keyHeights),
                KeyboardLayoutData.SymbolLayout.iconResIds(keyboardWidth),
                KeyboardLayoutData.SymbolLayout.textResIds(keyboardHeight)
        );
    }
}
