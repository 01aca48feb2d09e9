/*
 * Stand-in for the game's com.fs.starfarer.ui.impl.StandardTooltipV2Expandable (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.ui.impl;

public class StandardTooltipV2Expandable {
}
