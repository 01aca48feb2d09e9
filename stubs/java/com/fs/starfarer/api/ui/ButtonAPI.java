/*
 * Stand-in for the game's com.fs.starfarer.api.ui.ButtonAPI (the game cannot be had here): a
 * button or checkbox. Declares the members the mod calls.
 */
package com.fs.starfarer.api.ui;

public interface ButtonAPI extends UIComponentAPI {
    String getText();

    void setText(String text);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean isChecked();

    void setChecked(boolean checked);

    boolean isHighlighted();

    void highlight();

    void unhighlight();

    Object getCustomData();

    void setCustomData(Object data);
}
