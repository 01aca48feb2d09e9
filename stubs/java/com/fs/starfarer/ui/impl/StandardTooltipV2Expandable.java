/*
 * Stand-in for the game's internal com.fs.starfarer.ui.impl.StandardTooltipV2Expandable (the game
 * cannot be had here): a tooltip whose content is made by createImpl, for its collapsed or
 * expanded state. The mod subclasses it for its own tooltips (NativeTooltip.attach) and passes
 * (width, false, true); what the two flags mean is not known from the mod, so they are only kept.
 * The static addTooltipLeft/Right/Above/Below set a tooltip on a component, opening on that side.
 */
package com.fs.starfarer.ui.impl;

import com.fs.starfarer.ui.c;

public abstract class StandardTooltipV2Expandable extends StandardTooltipV2 {
    private final boolean flagA;
    private final boolean flagB;

    public StandardTooltipV2Expandable(float width, boolean flagA, boolean flagB) {
        super(width);
        this.flagA = flagA;
        this.flagB = flagB;
    }

    public abstract void createImpl(boolean expanded);

    private static void add(Object target, Object tooltip, String side) {
        c component = (c) target;
        component.setTooltip(0f, tooltip);
        component.setTooltipSide(side);
    }

    public static void addTooltipLeft(Object target, Object tooltip) {
        add(target, tooltip, "LEFT");
    }

    public static void addTooltipRight(Object target, Object tooltip) {
        add(target, tooltip, "RIGHT");
    }

    public static void addTooltipAbove(Object target, Object tooltip) {
        add(target, tooltip, "ABOVE");
    }

    public static void addTooltipBelow(Object target, Object tooltip) {
        add(target, tooltip, "BELOW");
    }
}
