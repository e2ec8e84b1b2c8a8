/*
 * Constants are in declaration order, so ordinal() gives qwerty 0, number 1 and symbol 2.
 */
package com.lorvatix.mobile.hke.sipkeyboard;

/**
 * The secure keyboard's three layouts.
 */
public enum SIPKeyboardType {
    QWERT_KEYBOARD, NUMBER_KEYBOARD, SYMBOL_KEYBOARD
}
