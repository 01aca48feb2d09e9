/*
 * Stand-in for the game's com.fs.starfarer.api.ui.TextFieldAPI (the game cannot be had here): an
 * editable text field that takes keyboard focus. Declares the members the mod calls.
 */
package com.fs.starfarer.api.ui;

import java.awt.Color;

public interface TextFieldAPI extends UIComponentAPI {
    String getText();

    void setText(String text);

    LabelAPI getTextLabelAPI();

    void setLimitByStringWidth(boolean limit);

    int getMaxChars();

    void setMaxChars(int maxChars);

    // Read and written as the properties undoOnEscape and handleCtrlV (NativeTextEntry).
    boolean getUndoOnEscape();

    void setUndoOnEscape(boolean undoOnEscape);

    boolean getHandleCtrlV();

    void setHandleCtrlV(boolean handleCtrlV);

    void setColor(Color color);

    void setBgColor(Color color);

    void setBorderColor(Color color);

    void hideCursor();

    boolean hasFocus();

    void grabFocus();

    boolean appendCharIfPossible(char c);
}
