/*
 * Stand-in for the game's com.fs.starfarer.api.ui.ScrollPanelAPI (the game cannot be had here):
 * the scroller around a scrolling UI element. Declares the members the mod calls.
 */
package com.fs.starfarer.api.ui;

public interface ScrollPanelAPI extends UIPanelAPI {
    float getYOffset();

    void setYOffset(float yOffset);
}
