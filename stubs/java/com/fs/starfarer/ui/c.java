/*
 * Stand-in for the game's internal com.fs.starfarer.ui.c (the game cannot be had here): the base
 * class of the game's UI components. The mod names it to detach components from a panel
 * (interfacenew.remove). Plain fields for now; layout and input come with the stand-in UI core.
 */
package com.fs.starfarer.ui;

import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;

import java.util.List;

public class c implements UIComponentAPI {
    protected PositionAPI position;
    protected float opacity = 1f;
    UIPanelAPI parent;

    @Override
    public PositionAPI getPosition() {
        return position;
    }

    @Override
    public float getOpacity() {
        return opacity;
    }

    @Override
    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public UIPanelAPI getParent() {
        return parent;
    }

    @Override
    public void advance(float amount) {
    }

    @Override
    public void processInput(List<InputEventAPI> events) {
    }

    // Drawing belongs to the renderer, which the stand-in does not have.
    @Override
    public void render(float alphaMult) {
    }
}
