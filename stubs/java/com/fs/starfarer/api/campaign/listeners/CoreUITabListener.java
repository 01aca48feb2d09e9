/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.listeners.CoreUITabListener (the game cannot
 * be had here): told by the sector when a core tab (refit, cargo ...) is about to open.
 */
package com.fs.starfarer.api.campaign.listeners;

import com.fs.starfarer.api.campaign.CoreUITabId;

public interface CoreUITabListener {
    void reportAboutToOpenCoreTab(CoreUITabId tab, Object param);
}
