/*
 * Stand-in for the game's internal com.fs.starfarer.ui.d (the game cannot be had here): the game's
 * text label, a component with text, font, colour, alignment and highlights. Its size follows the
 * text through the fixed character metric (TextMetric). Its renderer holds the font's loaded glyph
 * data (com.fs.graphics.A.F).
 */
package com.fs.starfarer.ui;

import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.PositionAPI;

import java.awt.Color;

public class d extends c implements LabelAPI {
    private String text;
    private String font;
    private Color color;
    private Alignment alignment = Alignment.LMID;
    private Renderer renderer;
    private String[] highlights = new String[0];
    private Color[] highlightColors = new Color[0];

    public d(String text, String font, Color color) {
        this.text = text == null ? "" : text;
        this.font = font == null ? TextMetric.DEFAULT_FONT : font;
        this.color = color;
        autoSize();
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public String getFont() {
        return font;
    }

    /** The label's text renderer, made when the label is first drawn or measured. */
    public Renderer getRenderer() {
        if (renderer == null) renderer = new Renderer(new com.fs.graphics.A.F(font));
        return renderer;
    }

    /** The text renderer of a label: the loaded font it draws with. */
    public static final class Renderer {
        private final com.fs.graphics.A.F glyphs;

        Renderer(com.fs.graphics.A.F glyphs) {
            this.glyphs = glyphs;
        }
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public Alignment getAlignment() {
        return alignment;
    }

    @Override
    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    @Override
    public float computeTextWidth(String text) {
        return TextMetric.width(text, font);
    }

    @Override
    public float computeTextHeight(String text) {
        float w = position.getWidth();
        return TextMetric.height(text, font, w > 0f ? w : TextMetric.width(text, font));
    }

    @Override
    public void setHighlight(String... highlights) {
        this.highlights = highlights;
    }

    @Override
    public void setHighlightColor(Color color) {
        highlightColors = new Color[]{color};
    }

    @Override
    public void setHighlightColors(Color... colors) {
        highlightColors = colors;
    }

    @Override
    public void highlightLast(String text) {
        highlights = new String[]{text};
    }

    public String[] getHighlights() {
        return highlights;
    }

    /** Size to the text on one line. */
    public void autoSize() {
        position.setSize(TextMetric.width(text, font), TextMetric.lineHeight(font));
    }

    @Override
    public PositionAPI autoSizeToWidth(float width) {
        return position.setSize(width, TextMetric.height(text, font, width));
    }

    @Override
    public String describeText() {
        return text;
    }
}
