/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.CoreUIAPI (the game cannot be had here): the
 * core UI (the tabs such as refit and cargo). The mod only passes it on, to
 * SubmarketPlugin.isEnabled; it calls no member of it.
 */
package com.fs.starfarer.api.campaign;

public interface CoreUIAPI {
}
