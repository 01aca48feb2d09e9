/*
 * Stand-in for the game's font metrics (the game cannot be had here): text widths from a fixed
 * width per character, taken from the point size in the font's file name (graphics/fonts/victor10.fnt
 * is size 10), and a line height of the size plus 5.
 */
package com.fs.starfarer.ui;

public final class TextMetric {
    public static final String DEFAULT_FONT = "graphics/fonts/insignia15LTaa.fnt";

    private TextMetric() {
    }

    public static int size(String font) {
        if (font == null) return 15;
        String digits = font.replaceAll(".*?(\\d+)[^/]*$", "$1");
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 15;
        }
    }

    public static float charWidth(String font) {
        return Math.max(4f, Math.round(size(font) * 0.55f));
    }

    public static float width(String text, String font) {
        if (text == null) return 0f;
        float widest = 0f;
        for (String line : text.split("\n", -1)) widest = Math.max(widest, line.length() * charWidth(font));
        return widest;
    }

    public static float lineHeight(String font) {
        return size(font) + 5f;
    }

    /** Height of the text wrapped to the given width. */
    public static float height(String text, String font, float wrapWidth) {
        if (text == null || text.isEmpty()) return lineHeight(font);
        int perLine = Math.max(1, (int) (wrapWidth / charWidth(font)));
        int lines = 0;
        for (String line : text.split("\n", -1)) lines += Math.max(1, (line.length() + perLine - 1) / perLine);
        return lines * lineHeight(font);
    }
}
