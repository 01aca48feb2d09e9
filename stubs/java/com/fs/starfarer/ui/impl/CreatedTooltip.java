/*
 * Stand-in for the game's tooltip attachment (the game cannot be had here): a tooltip creator and
 * where the tooltip opens. The tooltip content is made by the creator when the tooltip is shown
 * (create), into a new tooltip panel of the creator's width.
 */
package com.fs.starfarer.ui.impl;

import com.fs.starfarer.api.ui.TooltipMakerAPI;

public class CreatedTooltip {
    private final TooltipMakerAPI.TooltipCreator creator;
    private final TooltipMakerAPI.TooltipLocation location;

    public CreatedTooltip(TooltipMakerAPI.TooltipCreator creator, TooltipMakerAPI.TooltipLocation location) {
        this.creator = creator;
        this.location = location;
    }

    public TooltipMakerAPI.TooltipCreator getCreator() {
        return creator;
    }

    public TooltipMakerAPI.TooltipLocation getLocation() {
        return location;
    }

    public StandardTooltipV2 create(boolean expanded) {
        StandardTooltipV2 tooltip = new StandardTooltipV2(creator.getTooltipWidth(null));
        creator.createTooltip(tooltip, expanded, null);
        tooltip.getPosition().setSize(tooltip.getPosition().getWidth(), tooltip.getHeightSoFar());
        return tooltip;
    }
}
