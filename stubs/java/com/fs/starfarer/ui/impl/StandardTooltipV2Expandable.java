/*
 * Stand-in for the game's internal com.fs.starfarer.ui.impl.StandardTooltipV2Expandable (the game
 * cannot be had here): a tooltip whose content is made by createImpl, for its collapsed or
 * expanded state. The mod subclasses it for its own tooltips (NativeTooltip.attach) and passes
 * (width, false, true); what the two flags mean is not known from the mod, so they are only kept.
 */
package com.fs.starfarer.ui.impl;

public abstract class StandardTooltipV2Expandable extends StandardTooltipV2 {
    private final boolean flagA;
    private final boolean flagB;

    public StandardTooltipV2Expandable(float width, boolean flagA, boolean flagB) {
        super(width);
        this.flagA = flagA;
        this.flagB = flagB;
    }

    public abstract void createImpl(boolean expanded);
}
