/*
 * Stand-in for the game's custom panel (the game cannot be had here): a panel whose plugin gets the
 * panel's frames (advance), its input after the children had theirs (processInput), button presses
 * from buttons inside it, and its position changes. UI elements (tooltip makers) made by
 * createUIElement are placed in it with addUIElement. A panel without a parent that a plugin advances
 * by hand (to render it itself) is kept for the frame in handDriven: the launcher shows it on top.
 */
package com.fs.starfarer.ui;

import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.ui.impl.StandardTooltipV2;

import java.util.List;

public class CustomPanel extends interfacenew implements CustomPanelAPI {
    private static final java.util.Set<CustomPanel> handDriven = new java.util.LinkedHashSet<>();
    private final CustomUIPanelPlugin plugin;

    public CustomPanel(float width, float height, CustomUIPanelPlugin plugin) {
        this.plugin = plugin;
        position.setSize(width, height);
    }

    @Override
    public CustomUIPanelPlugin getPlugin() {
        return plugin;
    }

    @Override
    public TooltipMakerAPI createUIElement(float width, float height, boolean withScroller) {
        StandardTooltipV2 element = new StandardTooltipV2(width);
        element.getPosition().setSize(width, height);
        if (withScroller) element.useScroller(height);
        return element;
    }

    @Override
    public PositionAPI addUIElement(TooltipMakerAPI element) {
        com.fs.starfarer.api.ui.UIComponentAPI outer =
                element instanceof StandardTooltipV2 ? ((StandardTooltipV2) element).outer() : element;
        addComponent(outer);
        return outer.getPosition().inTL(0f, 0f);
    }

    @Override
    protected void positionChanged(PositionAPI position) {
        if (plugin != null) plugin.positionChanged(position);
    }

    @Override
    public void advance(float amount) {
        if (getParent() == null) handDriven.add(this);
        if (plugin != null) plugin.advance(amount);
        super.advance(amount);
    }

    @Override
    public void processInput(List<InputEventAPI> events) {
        super.processInput(events);
        if (plugin != null) plugin.processInput(events);
    }

    /** The parentless panels advanced by hand since the last newFrame, in the order first advanced. */
    public static List<CustomPanel> handDriven() {
        List<CustomPanel> shown = new java.util.ArrayList<>();
        for (CustomPanel panel : handDriven) if (panel.getParent() == null) shown.add(panel);
        return shown;
    }

    public static void newFrame() {
        handDriven.clear();
    }

    @Override
    public String describeText() {
        return plugin == null ? null : "plugin " + plugin.getClass().getName();
    }
}
