/*
 * Builds the key lists of the qwerty, number and symbol layouts with KeyboardResources from
 * Robolectric's application. It checks each key's label, backgrounds, text size and scaled place.
 * A layout is made with two scale factors, and the expected x and height are the
 * KeyboardLayoutData values multiplied by them, so (2, 3) doubles x and triples height. Keys are
 * looked up by key code, and a density qualifier decides which of the two label sets the resources
 * hold.
 */
package com.lorvatix.mobile.hke.sipkeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The secure keyboard's keys, built from each layout with the screen's resources.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyListBuilderTest {

    /**
     * Returns the first key with the given code and fails the test when no key has it, so a key
     * missing from a layout shows its code in the error.
     */
    private static KeyItem find(List<KeyItem> keys, int code) {
        for (KeyItem key : keys) {
            if (key.keyCode == code) {
                return key;
            }
        }
        throw new AssertionError("no key " + code);
    }

    @Test
    public void qwertyKeysGetTheirLabelsBackgroundsAndPlaces() {
        Context context = RuntimeEnvironment.getApplication();
        KeyboardResources resources = new KeyboardResources(context);
        // Each key code of the qwerty data gives one key, so the list is exactly as long as
        // keyCodes.
        List<KeyItem> keys = new KeyListBuilder(KeyboardLayout.createQwertyLayout(2, 3), resources).buildKeys();
        assertEquals(KeyboardLayoutData.QwertyLayout.keyCodes.length, keys.size());

        KeyItem q = find(keys, 'q');
        assertEquals("q", q.label);
        assertNull(q.primaryLabel);
        assertSame(resources.keyBackgrounds, q.backgrounds);
        // The first entry of keyXs is 'q''s place, and the layout was made with factors 2 and 3,
        // so a stored x of 10 would give 20.
        assertEquals(KeyboardLayoutData.QwertyLayout.keyXs[0] * 2, q.x, 0.0001f);
        assertEquals(KeyboardLayoutData.QwertyLayout.keyHeights[0] * 3, q.height, 0.0001f);

        // On the default density the -1 key takes both its labels from shiftLabelsOff; key 32 gets
        // the space backgrounds, key 10 text size 20 and key -2 the action backgrounds.
        KeyItem shift = find(keys, -1);
        assertEquals(KeyboardLayoutData.shiftLabelsOff[0], shift.primaryLabel);
        assertEquals(KeyboardLayoutData.shiftLabelsOff[1], shift.secondaryLabel);
        assertSame(resources.spaceKeyBackgrounds, find(keys, 32).backgrounds);
        assertEquals(20, find(keys, 10).textSize);
        assertSame(resources.actionKeyBackgrounds, find(keys, -2).backgrounds);
    }

    @Test
    public void numberKeysLabelOnlyDeleteAndTheSymbolKeysGoBackToLetters() {
        KeyboardResources resources = new KeyboardResources(RuntimeEnvironment.getApplication());
        // With factors of 1 the number layout keeps its data's sizes; digit keys get text size 30
        // and their own backgrounds, while key 10 gets the function backgrounds.
        List<KeyItem> digits = new KeyListBuilder(KeyboardLayout.createNumberLayout(1, 1), resources).buildKeys();
        assertEquals(30, find(digits, '5').textSize);
        assertSame(resources.numberKeyBackgrounds, find(digits, '5').backgrounds);
        assertSame(resources.numberFunctionBackgrounds, find(digits, 10).backgrounds);
        assertEquals(KeyboardLayoutData.numberKeyLabelsOff[0], find(digits, -3).primaryLabel);

        List<KeyItem> symbols = new KeyListBuilder(KeyboardLayout.createSymbolLayout(1, 1), resources).buildKeys();
        assertEquals("ABC", find(symbols, -4).label);
        assertEquals("@", find(symbols, '@').label);
    }

    @Test
    public void numberKeysOfARowShareTheKeyboardsWidth() {
        KeyboardResources resources = new KeyboardResources(RuntimeEnvironment.getApplication());
        // The number layout is four rows of three keys listed row by row, hence index row * 3 +
        // column; at width 480 each key is 480 / 3 = 160 wide, so the third key of a row starts at
        // x 320.
        List<KeyItem> keys = new KeyListBuilder(KeyboardLayout.createNumberLayout(480, 360), resources).buildKeys();
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 3; column++) {
                KeyItem key = keys.get(row * 3 + column);
                assertEquals(160 * column, key.x, 0.01f);
                assertEquals(160, key.width, 0.01f);
            }
        }
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void denseScreensTakeTheAlternateLabels() {
        KeyboardResources resources = new KeyboardResources(RuntimeEnvironment.getApplication());
        assertArrayEquals(KeyboardLayoutData.shiftLabelsOn, resources.shiftLabels);
        assertArrayEquals(KeyboardLayoutData.deleteLabelsOn, resources.deleteLabels);
    }
}
