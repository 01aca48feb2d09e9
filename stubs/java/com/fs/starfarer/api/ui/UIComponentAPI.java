/*
 * Stand-in for the game's com.fs.starfarer.api.ui.UIComponentAPI (the game cannot be had here): a
 * component of the game's UI, with its position and opacity. Declares the members the mod calls.
 */
package com.fs.starfarer.api.ui;

import com.fs.starfarer.api.input.InputEventAPI;

import java.util.List;

public interface UIComponentAPI {
    PositionAPI getPosition();

    float getOpacity();

    void setOpacity(float opacity);

    void advance(float amount);

    void processInput(List<InputEventAPI> events);

    void render(float alphaMult);
}
