/*
 * Stand-in for the game's com.fs.starfarer.api.ui.LabelAPI (the game cannot be had here): a text
 * label with highlights. Declares the members the mod calls.
 */
package com.fs.starfarer.api.ui;

import java.awt.Color;

public interface LabelAPI {
    String getText();

    void setText(String text);

    Color getColor();

    void setColor(Color color);

    Alignment getAlignment();

    void setAlignment(Alignment alignment);

    PositionAPI getPosition();

    float getOpacity();

    void setOpacity(float opacity);

    float computeTextWidth(String text);

    float computeTextHeight(String text);

    void setHighlight(String... highlights);

    void setHighlightColor(Color color);

    void setHighlightColors(Color... colors);

    void highlightLast(String text);

    PositionAPI autoSizeToWidth(float width);
}
