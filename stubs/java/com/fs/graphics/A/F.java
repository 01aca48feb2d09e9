/*
 * Stand-in for the game's internal com.fs.graphics.A.F (the game cannot be had here): a loaded
 * font's glyph data, held by a text renderer once the font is loaded. The mod checks that a label's
 * renderer holds it (NativeControls.requireNativeFont) before measuring text.
 */
package com.fs.graphics.A;

import com.fs.starfarer.ui.TextMetric;

public final class F {
    private final String font;
    private final float charWidth;
    private final float lineHeight;

    public F(String font) {
        this.font = font;
        this.charWidth = TextMetric.charWidth(font);
        this.lineHeight = TextMetric.lineHeight(font);
    }
}
