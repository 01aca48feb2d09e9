/*
 * Stand-in for the game's internal com.fs.starfarer.ui.c (the game cannot be had here): the base
 * class of the game's UI components: a position, an opacity, the parent panel and an optional
 * tooltip. The mod names it to detach components from a panel (interfacenew.remove). Drawing
 * belongs to the renderer, which the stand-in does not have: render is never called by it.
 */
package com.fs.starfarer.ui;

import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;

import java.util.List;

public class c implements UIComponentAPI {
    protected Position position = new Position(this);
    protected float opacity = 1f;
    UIPanelAPI parent;
    private Object tooltip;
    private String tooltipSide;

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

    /** The topmost panel above this component. */
    public UIComponentAPI findTopAncestor() {
        UIComponentAPI top = this;
        while (top instanceof c && ((c) top).parent != null) top = ((c) top).parent;
        return top;
    }

    public Object getTooltip() {
        return tooltip;
    }

    public void setTooltip(float delay, Object tooltip) {
        this.tooltip = tooltip;
    }

    public void forceRemoveTooltip() {
        tooltip = null;
    }

    /** Where the tooltip opens: LEFT, RIGHT, ABOVE or BELOW (null: at the pointer). */
    public String getTooltipSide() {
        return tooltipSide;
    }

    public void setTooltipSide(String side) {
        tooltipSide = side;
    }

    /** Called when the position changed; panels with plugins hand it on. */
    protected void positionChanged(PositionAPI position) {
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

    /** The text the component shows, for the launcher's screen print (none by default). */
    public String describeText() {
        return null;
    }

    /** Flags such as checked/enabled, for the launcher's screen print (none by default). */
    public String describeState() {
        return null;
    }
}
