/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.CoreUITabId (the game cannot be had here):
 * the tabs of the core UI. Declares the values the mod uses.
 */
package com.fs.starfarer.api.campaign;

public enum CoreUITabId {
    CARGO,
    REFIT,
}
