/*
 * Stand-in for the game's com.fs.starfarer.api.ModManagerAPI (the game cannot be had here): which
 * mods are enabled (reached through SettingsAPI.getModManager()).
 */
package com.fs.starfarer.api;

import java.util.List;

public interface ModManagerAPI {
    boolean isModEnabled(String modId);

    List<ModSpecAPI> getEnabledModsCopy();
}
