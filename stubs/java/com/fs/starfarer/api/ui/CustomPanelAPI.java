/*
 * Stand-in for the game's com.fs.starfarer.api.ui.CustomPanelAPI (the game cannot be had here): a
 * panel made by SettingsAPI.createCustom, driven by its CustomUIPanelPlugin. Declares the members
 * the mod calls.
 */
package com.fs.starfarer.api.ui;

import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;

public interface CustomPanelAPI extends UIPanelAPI {
    TooltipMakerAPI createUIElement(float width, float height, boolean withScroller);

    PositionAPI addUIElement(TooltipMakerAPI element);

    CustomUIPanelPlugin getPlugin();
}
