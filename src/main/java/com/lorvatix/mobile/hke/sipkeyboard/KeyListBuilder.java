/*
 * Turns a KeyboardLayout into KeyItem objects, one per entry of its keyCodes array and in the same
 * order. Geometry and resource ids come from the layout's parallel arrays at the key's index.
 * Backgrounds, labels, text size and colours are picked from KeyboardResources or fixed values,
 * chosen by the key code and the layout's keyboardType. The builder keeps only its two references
 * and writes to neither, so buildKeys can be called repeatedly.
 */
package com.lorvatix.mobile.hke.sipkeyboard;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

class KeyListBuilder {

    private final KeyboardLayout layout;
    private final KeyboardResources resources;

    KeyListBuilder(KeyboardLayout layout, KeyboardResources resources) {
        this.layout = layout;
        this.resources = resources;
    }

    /**
     * Number keyboards have two sets: codes -3 and 10 get numberFunctionBackgrounds, and every
     * other code gets numberKeyBackgrounds. Other keyboard types switch on the code. For example,
     * -2 gives actionKeyBackgrounds, -3 and -1 both give functionKeyBackgrounds, and unlisted
     * codes fall through to keyBackgrounds.
     */
    private Drawable[] pickBackground(int i) {
        if (layout.keyboardType == SIPKeyboardType.NUMBER_KEYBOARD) {
            int code = keyCode(i);
            if (code == -3 || code == 10) {
                return resources.numberFunctionBackgrounds;
            }
            return resources.numberKeyBackgrounds;
        }
        int code = keyCode(i);
        switch (code) {
            case 32:
                return resources.spaceKeyBackgrounds;
            case 10:
            case -4:
            case -2:
                return resources.actionKeyBackgrounds;
            case -3:
                return resources.functionKeyBackgrounds;
            case -1:
                return resources.functionKeyBackgrounds;
            default:
                return resources.keyBackgrounds;
        }
    }

    /**
     * These accessors index the layout arrays directly, so each array must be at least as long as
     * keyCodes or buildKeys throws ArrayIndexOutOfBoundsException.
     */
    private int keyCode(int i) {
        return layout.keyCodes[i];
    }

    private float keyX(int i) {
        return layout.keyXs[i];
    }

    private float keyY(int i) {
        return layout.keyYs[i];
    }

    private float keyWidth(int i) {
        return layout.keyWidths[i];
    }

    private float keyHeight(int i) {
        return layout.keyHeights[i];
    }

    private int keyIconResId(int i) {
        return layout.iconResIds[i];
    }

    private int keyTextResId(int i) {
        return layout.textResIds[i];
    }

    private String getLabel(int i) {
        return KeyLabelResolver.labelFor(keyCode(i));
    }

    /**
     * Null means the key gets no extra label. On number keyboards only code -3 gets one,
     * numberKeyLabels[0]. Elsewhere code 32 gets spaceKeyLabel, and codes -1 and -3 take entry 0
     * of shiftLabels and deleteLabels.
     */
    private String getPrimaryLabel(int i) {
        if (layout.keyboardType == SIPKeyboardType.NUMBER_KEYBOARD) {
            if (layout.keyCodes[i] != -3) {
                return null;
            }
            return resources.numberKeyLabels[0];
        }
        int code = layout.keyCodes[i];
        switch (code) {
            case 32:
                return resources.spaceKeyLabel;
            case -1:
                return resources.shiftLabels[0];
            case -3:
                return resources.deleteLabels[0];
            default:
                return null;
        }
    }

    /**
     * Covers the same cases as getPrimaryLabel but reads entry 1, so shiftLabels, deleteLabels and
     * numberKeyLabels each need two entries. Code 32 gets spaceKeyLabel in both methods.
     */
    private String getSecondaryLabel(int i) {
        if (layout.keyboardType == SIPKeyboardType.NUMBER_KEYBOARD) {
            if (layout.keyCodes[i] != -3) {
                return null;
            }
            return resources.numberKeyLabels[1];
        }
        int code = layout.keyCodes[i];
        switch (code) {
            case 32:
                return resources.spaceKeyLabel;
            case -1:
                return resources.shiftLabels[1];
            case -3:
                return resources.deleteLabels[1];
            default:
                return null;
        }
    }

    /**
     * Example: on a number keyboard, code 10 gives 24 and any other code gives 30. On other
     * keyboards, codes -4, -2 and 10 give 20 and the rest give 24.
     */
    private int getTextSize(int i) {
        if (layout.keyboardType == SIPKeyboardType.NUMBER_KEYBOARD) {
            if (keyCode(i) == 10) {
                return 24;
            }
            return 30;
        }
        int code = keyCode(i);
        if (code == -4 || code == -2 || code == 10) {
            return 20;
        }
        return 24;
    }

    private int getTextColor(int i) {
        if (layout.keyboardType == SIPKeyboardType.NUMBER_KEYBOARD) {
            return -13090467;
        }
        // Key code 10 currently shares the default colour
        if (keyCode(i) == 10) {
            return -13090467;
        }
        return -13090467;
    }

    private int getHintColor(int i) {
        if (layout.keyboardType == SIPKeyboardType.NUMBER_KEYBOARD) {
            return -13090467;
        }
        // Key code 10 currently shares the default colour
        if (keyCode(i) == 10) {
            return -13090467;
        }
        return -13090467;
    }

    /**
     * Returns a new list on every call. KeyItem receives these values by position, so any change
     * to its parameter order must be matched here. An empty keyCodes array yields an empty list.
     */
    List<KeyItem> buildKeys() {
        List<KeyItem> keys = new ArrayList<>();
        for (int i = 0; i < layout.keyCodes.length; i++) {
            keys.add(new KeyItem(
                    keyX(i),
                    keyY(i),
                    keyWidth(i),
                    keyHeight(i),
                    keyIconResId(i),
                    keyTextResId(i),
                    getLabel(i),
                    getPrimaryLabel(i),
                    getSecondaryLabel(i),
                    getTextSize(i),
                    getTextColor(i),
                    getHintColor(i),
                    keyCode(i),
                    pickBackground(i)
            ));
        }
        return keys;
    }
}
