/*
 * Maps a key code to its display text. The negative codes, 10 and 32 get fixed names; any other
 * code becomes its own character.
 */
package com.lorvatix.mobile.hke.sipkeyboard;

/**
 * The text a key shows: its character, or the name of a special key.
 */
final class KeyLabelResolver {

    private KeyLabelResolver() {
    }

    static String labelFor(int keyCode) {
        switch (keyCode) {
            case -1:
                return "shift";
            case -2:
                return "?123";
            case -3:
                return "delete";
            case -4:
                return "ABC";
            case 10:
                return "完成";
            case 32:
                return "space";
            default:
                // The cast to char means 97 gives "a", and codes above 0xFFFF lose their high
                // bits.
                return String.valueOf((char) keyCode);
        }
    }
}
