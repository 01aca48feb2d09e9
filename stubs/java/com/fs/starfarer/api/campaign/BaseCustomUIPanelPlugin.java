/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin (the game cannot be
 * had here): a CustomUIPanelPlugin that does nothing, for plugins to extend and override.
 */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.PositionAPI;

import java.util.List;

public class BaseCustomUIPanelPlugin implements CustomUIPanelPlugin {
    @Override
    public void positionChanged(PositionAPI position) {
    }

    @Override
    public void renderBelow(float alphaMult) {
    }

    @Override
    public void render(float alphaMult) {
    }

    @Override
    public void advance(float amount) {
    }

    @Override
    public void processInput(List<InputEventAPI> events) {
    }

    @Override
    public void buttonPressed(Object buttonId) {
    }
}
