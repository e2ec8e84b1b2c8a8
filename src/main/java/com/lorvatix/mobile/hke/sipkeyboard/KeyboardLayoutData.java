/*
 * Holds the static layout tables the keyboard draws from, and the helpers that build them. Each
 * layout class passes its rows of key codes and per-key weights to Rows. Rows flattens them, row
 * by row, into parallel arrays of code, x, y, width and height, each a fraction of the keyboard.
 * scale then turns one of these fraction arrays into pixels. The resource-id methods return
 * all-zero arrays, so no key takes an icon or text resource.
 */
package com.lorvatix.mobile.hke.sipkeyboard;

/**
 * The three keyboards, key by key: codes, positions and sizes as fractions of the keyboard's
 * width and height, and the Base64 PNG labels of the shift and delete keys (index 0 the key's
 * normal look, index 1 its other state; "On" for the denser screens, "Off" for the others).
 */
final class KeyboardLayoutData {

    /**
     * Each label array is a static array shared by every reader. final fixes only the reference,
     * so a write into an element changes it for all of them.
     */
    static final String[] shiftLabelsOn = {
            "iVBORw0KGgoAAAANSUhEUgAAACQAAAAkCAYAAADhAJiYAAAAhUlEQVR42u3YKw7AMAwEUR+roLj3v1GqgrLIymdtD8hIyx9eM1HX/TSj9GH+HZCHQaBQoB6mFIUCeZgSFAo0gklFoUAzmBQUCrSCCUWhQDuYEBQKpMBIUSiQEiNBoUARmC0UChSJWUKhQBmYKRQKlIkZQqFAFRgXhQJVYrooFIiAQf1L6F47qh6B1vEb7wAAAABJRU5ErkJggg==",
            "iVBORw0KGgoAAAANSUhEUgAAACQAAAAkCAYAAADhAJiYAAAAhUlEQVR42u3Yuw3AMAwDUc2T2TJv1nGQIp0h+ENJV/gA9q+mmajrfppR+jD/DsjDIFAoUA9TikKBPEwJCgUawaSiUKAZTAoKBVrBhKJQoB1MCAoFUmCkKBRIiZGgUKAIzBYKBYrELKFQoAzMFAoFysQMoVCgCoyLQoEqMV0UCkTAoP4ldC9POMgYA7+QrwAAAABJRU5ErkJggg=="};
    static final String[] shiftLabelsOff = {
            "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAAX0lEQVR42tXVMQoAIAhGYY/V0Nz9b1Q0BA0iWr6gH1zfNyoSXKmtC7UZX/cfsMcRBAW0eCqCAlY8BUEBT/wKQYFI/AhBgZN4CEGBm7gLQYGMuImgQGZcRVCAiKO/++kGNpvG2L3a3hwAAAAASUVORK5CYII=",
            "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAAX0lEQVR42tXVsQkAIAwF0czjbM7rOoqFYBFCojnBD2nvlREJrtTWhdqMr/sP2OMIggJaPBVBASuegqCAJ36FoEAkfoSgwEk8hKDATdyFoEBG3ERQIDOuIihAxNHf/XQDGgF+dy1MHlQAAAAASUVORK5CYII="};
    static final String[] deleteLabelsOn = {
            "iVBORw0KGgoAAAANSUhEUgAAACQAAAAkCAYAAADhAJiYAAAAjklEQVR42u3YOQoAIQxAUY9lMbX3v5EyrRLcsvzCgP1DNFtKL+CRv1L/g4GEg3pIGEiCuINmEDfQKsQctAsxA51C1EG3EDWQFuQapA05BllBtkHWkGWQF2QK8oaIoCjIAIqG8G8I+4awvwybh7CZGlvLsNUe2w9hO0ZsT42dOrBzGXZyxc722O0Hdj8kRQPJxOPgXq71kgAAAABJRU5ErkJggg==",
            "iVBORw0KGgoAAAANSUhEUgAAACQAAAAkCAYAAADhAJiYAAAAjElEQVR42u3YOQoAIQxAUY9uMaV3VqZVgluWXxiwf4hmS+kFPPJX6n8wkHBQDwkDSRB30AziBlqFmIN2IWagU4g66BaiBtKCXIO0IccgK8g2yBqyDPKCTEHeEBEUBRlA0RD+DWHfEPaXYfMQNlNjaxm22mP7IWzHiO2psVMHdi7DTq7Y2R67/cDuh6RoAevHKtzVst4AAAAASUVORK5CYII="};
    static final String[] deleteLabelsOff = {
            "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAAYklEQVR42mNgGAVowMLG7T8I08xgqluAbjDVLMBlMMUWEDKYbAuINZhkC0g1mGgLyDWYoAWUGozTAmoZjGEBtQ2mvw/oFgd0S0V0ywd0y8l0K4voVprSrT6gW41GtzoZFwAAsBqg8tChUqkAAAAASUVORK5CYII=",
            "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAAYUlEQVR42u2VOQoAIAwEfbqFpX9WbCMhHutULtjOIJpsSj8mudQ2zjOwXGDBMoEHvhZE4GPBKnhbsAteFpyCQ8Et2BWowJNADeZvgL0B9ouwOcAmGdtF2DbF+gBrNKyTvXRzNGtNsK7HdQAAAABJRU5ErkJggg=="};
    static final String[] numberKeyLabelsOn = {
            "iVBORw0KGgoAAAANSUhEUgAAACQAAAAkCAYAAADhAJiYAAAAjklEQVR42u3YyQkAIQxAUeuxtqnXdpS5KsEtyz8Y8P4QzZbSC3jkr9T/YCDhoB4SBpIg7qAZxA20CjEH7ULMQKcQddAtRA2kBbkGaUOOQVaQbZA1ZBnkBZmCvCEiKAoygKIh/BvCviHsL8PmIWymxtYybLXH9kPYjhHbU2OnDuxchp1csbM9dvuB3Q9J0QB8vXXilRZ9jgAAAABJRU5ErkJggg==",
            "iVBORw0KGgoAAAANSUhEUgAAACQAAAAkCAYAAADhAJiYAAAAjElEQVR42u3YOQoAIQxAUY9uMaV3VqZVgluWXxiwf4hmS+kFPPJX6n8wkHBQDwkDSRB30AziBlqFmIN2IWagU4g66BaiBtKCXIO0IccgK8g2yBqyDPKCTEHeEBEUBRlA0RD+DWHfEPaXYfMQNlNjaxm22mP7IWzHiO2psVMHdi7DTq7Y2R67/cDuh6RoAevHKtzVst4AAAAASUVORK5CYII="};
    static final String[] numberKeyLabelsOff = {
            "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAAYklEQVR42mNgGAVoQCvn2n8QppnBVLcA3WCqWYDLYIotIGQw2RYQazDJFpBqMNEWkGswQQsoNRinBdQyGMMCahtMfx/QLQ7olorolg/olpPpVhbRrTSlW31AtxqNbnUyLgAA30hJRVxZH2gAAAAASUVORK5CYII=",
            "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAAYUlEQVR42u2VOQoAIAwEfbqFpX9WbCMhHutULtjOIJpsSj8mudQ2zjOwXGDBMoEHvhZE4GPBKnhbsAteFpyCQ8Et2BWowJNADeZvgL0B9ouwOcAmGdtF2DbF+gBrNKyTvXRzNGtNsK7HdQAAAABJRU5ErkJggg=="};

    private KeyboardLayoutData() {
    }

    /**
     * Multiplies every value by factor into a new array.
     */
    static float[] scale(int factor, float[] values) {
        // Always a new array, so the shared layout tables are never changed. For example, factor
        // 1080 with {0.05f, 0.1f} gives about {54, 108}. A null values array throws
        // NullPointerException.
        float[] scaled = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            scaled[i] = values[i] * factor;
        }
        return scaled;
    }

    /**
     * Lays the rows out one under another: each row is centred, its keys as wide as the weight
     * given (1 is a tenth of the keyboard).
     */
    private static final class Rows {
        /**
         * Parallel arrays indexed by key number, counted row by row from the top left, so index k
         * means the same key in all five.
         */
        final int[] codes;
        final float[] xs;
        final float[] ys;
        final float[] widths;
        final float[] heights;

        Rows(int[][] codes, float[][] weights) {
            // The first pass counts keys across all rows, so the five arrays can be sized once.
            int count = 0;
            for (int[] row : codes) {
                count += row.length;
            }
            this.codes = new int[count];
            xs = new float[count];
            ys = new float[count];
            widths = new float[count];
            heights = new float[count];
            int k = 0;
            for (int r = 0; r < codes.length; r++) {
                // rowWidth is the row's share of the keyboard. For qwerty's second row, nine keys
                // of weight 1 give 0.9, so x starts at (1 - 0.9) / 2 = 0.05 and the row is
                // centred; a row whose weights sum to 10 starts at 0. weights[r] needs an entry
                // for every code in codes[r], or the inner loop throws
                // ArrayIndexOutOfBoundsException.
                float rowWidth = 0;
                for (float w : weights[r]) {
                    rowWidth += w / 10f;
                }
                float x = (1f - rowWidth) / 2f;
                for (int c = 0; c < codes[r].length; c++) {
                    this.codes[k] = codes[r][c];
                    xs[k] = x;
                    // Every row is 1 / (number of rows) tall. With four rows, row 2 sits at y 0.5
                    // and is 0.25 tall.
                    ys[k] = (float) r / codes.length;
                    widths[k] = weights[r][c] / 10f;
                    heights[k] = 1f / codes.length;
                    // Keys touch with no gap: each one starts where the previous one ended.
                    x += widths[k];
                    k++;
                }
            }
        }
    }

    private static int[] chars(String s) {
        // One code per UTF-16 char, so "abc" gives {97, 98, 99}.
        int[] codes = new int[s.length()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = s.charAt(i);
        }
        return codes;
    }

    private static int[] concat(int[]... parts) {
        // Joins the arrays in argument order. For example, {-1}, chars("zxcvbnm"), {-3} gives nine
        // codes, with shift first and delete last.
        int length = 0;
        for (int[] part : parts) {
            length += part.length;
        }
        int[] all = new int[length];
        int k = 0;
        for (int[] part : parts) {
            System.arraycopy(part, 0, all, k, part.length);
            k += part.length;
        }
        return all;
    }

    private static float[] weights(int count, float first, float last) {
        // count must be at least 1. When count is 1, last overwrites first.
        float[] weights = new float[count];
        java.util.Arrays.fill(weights, 1f);
        weights[0] = first;
        weights[count - 1] = last;
        return weights;
    }

    /** No key carries an icon or text resource: every key shows its label. */
    private static int[] noResources(int count) {
        // Zeros, one per key; 0 is the id Android treats as no resource. A new array is made on
        // every call.
        return new int[count];
    }

    static final class QwertyLayout {
        /**
         * ROWS must stay declared above the fields that read it. Static initializers run in
         * textual order, so moving it below them would leave keyCodes and the rest null. The third
         * row's weights, 1.5 + 7 × 1 + 1.5, sum to 10 and fill the width, and so do the last
         * row's, 2 + 6 + 2.
         */
        private static final Rows ROWS = new Rows(new int[][]{
                chars("qwertyuiop"),
                chars("asdfghjkl"),
                concat(new int[]{-1}, chars("zxcvbnm"), new int[]{-3}),
                {-2, 32, 10}},
                new float[][]{weights(10, 1f, 1f), weights(9, 1f, 1f), weights(9, 1.5f, 1.5f), {2f, 6f, 2f}});
        /**
         * These are the same arrays as those held by ROWS, not copies.
         */
        static final int[] keyCodes = ROWS.codes;
        static final float[] keyXs = ROWS.xs;
        static final float[] keyYs = ROWS.ys;
        static final float[] keyWidths = ROWS.widths;
        static final float[] keyHeights = ROWS.heights;

        /**
         * variant is ignored, and every key gets 0.
         */
        static int[] iconResIds(int variant) {
            return noResources(keyCodes.length);
        }

        static int[] textResIds(int variant) {
            return noResources(keyCodes.length);
        }
    }

    static final class NumberLayout {
        /**
         * Three keys of weight 10/3 per row make each key a third of the width. Each row then
         * starts at about 0, give or take float rounding.
         */
        private static final Rows ROWS = new Rows(new int[][]{
                chars("123"), chars("456"), chars("789"), {-3, '0', 10}},
                new float[][]{{10f / 3, 10f / 3, 10f / 3}, {10f / 3, 10f / 3, 10f / 3},
                        {10f / 3, 10f / 3, 10f / 3}, {10f / 3, 10f / 3, 10f / 3}});
        static final int[] keyCodes = ROWS.codes;
        static final float[] keyXs = ROWS.xs;
        static final float[] keyYs = ROWS.ys;
        static final float[] keyWidths = ROWS.widths;
        static final float[] keyHeights = ROWS.heights;

        static int[] iconResIds(int variant) {
            return noResources(keyCodes.length);
        }

        static int[] textResIds(int variant) {
            return noResources(keyCodes.length);
        }
    }

    static final class SymbolLayout {
        /**
         * Same shape as QwertyLayout, except that the second row holds ten symbols of weight 1 and
         * fills the width like the first.
         */
        private static final Rows ROWS = new Rows(new int[][]{
                chars("1234567890"),
                chars("-/:;()$&@\""),
                concat(new int[]{-4}, chars(".,?!'#%"), new int[]{-3}),
                {-4, 32, 10}},
                new float[][]{weights(10, 1f, 1f), weights(10, 1f, 1f), weights(9, 1.5f, 1.5f), {2f, 6f, 2f}});
        static final int[] keyCodes = ROWS.codes;
        static final float[] keyXs = ROWS.xs;
        static final float[] keyYs = ROWS.ys;
        static final float[] keyWidths = ROWS.widths;
        static final float[] keyHeights = ROWS.heights;

        static int[] iconResIds(int variant) {
            return noResources(keyCodes.length);
        }

        static int[] textResIds(int variant) {
            return noResources(keyCodes.length);
        }
    }
}
