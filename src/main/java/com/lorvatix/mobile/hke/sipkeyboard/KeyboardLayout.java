package com.lorvatix.mobile.hke.sipkeyboard;

/**
 * Parallel per-key arrays: index i in each one describes the same key. keyCodes is the static
 * array from KeyboardLayoutData itself, so writing to it affects every layout of the same type.
 */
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
     * Private, so the factories below are the only way to pair a keyboard type with its data.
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
     * X positions and widths are scaled by densityScale, while Y positions and heights are scaled
     * by displayWidth. Icon ids are looked up with densityScale and text ids with displayWidth.
     * Swapping the arguments moves keys across both axes.
     */
    static KeyboardLayout createQwertyLayout(int densityScale, int displayWidth) {
        return new KeyboardLayout(
                SIPKeyboardType.QWERT_KEYBOARD,
                com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.QwertyLayout.keyCodes,
                KeyboardLayoutData.scale(densityScale, com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.QwertyLayout.keyXs),
                KeyboardLayoutData.scale(displayWidth, com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.QwertyLayout.keyYs),
                KeyboardLayoutData.scale(densityScale, com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.QwertyLayout.keyWidths),
                KeyboardLayoutData.scale(displayWidth, com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.QwertyLayout.keyHeights),
                com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.QwertyLayout.iconResIds(densityScale),
                com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.QwertyLayout.textResIds(displayWidth)
        );
    }

    /**
     * Icon and text resource ids are always looked up with 0, so unlike the other layouts they do
     * not vary with densityScale or displayWidth.
     */
    static KeyboardLayout createNumberLayout(int densityScale, int displayWidth) {
        return new KeyboardLayout(
                SIPKeyboardType.NUMBER_KEYBOARD,
                com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.NumberLayout.keyCodes,
                KeyboardLayoutData.scale(densityScale, com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.NumberLayout.keyXs),
                KeyboardLayoutData.scale(displayWidth, com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.NumberLayout.keyYs),
                KeyboardLayoutData.scale(densityScale, com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.NumberLayout.keyWidths),
                KeyboardLayoutData.scale(displayWidth, com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.NumberLayout.keyHeights),
                com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.NumberLayout.iconResIds(0),
                com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.NumberLayout.textResIds(0)
        );
    }

    /**
     * Follows the same argument pattern as createQwertyLayout, with only the data source and
     * keyboard type changed.
     */
    static KeyboardLayout createSymbolLayout(int densityScale, int displayWidth) {
        return new KeyboardLayout(
                SIPKeyboardType.SYMBOL_KEYBOARD,
                com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.SymbolLayout.keyCodes,
                KeyboardLayoutData.scale(densityScale, com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.SymbolLayout.keyXs),
                KeyboardLayoutData.scale(displayWidth, com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.SymbolLayout.keyYs),
                KeyboardLayoutData.scale(densityScale, com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.SymbolLayout.keyWidths),
                KeyboardLayoutData.scale(displayWidth, com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.SymbolLayout.keyHeights),
                com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.SymbolLayout.iconResIds(densityScale),
                com.lorvatix.mobile.hke.sipkeyboard.KeyboardLayoutData.SymbolLayout.textResIds(displayWidth)
        );
    }
}
