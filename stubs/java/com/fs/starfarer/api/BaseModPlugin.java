/*
 * Stand-in for the game's com.fs.starfarer.api.BaseModPlugin (the game cannot be had here): the base
 * of a mod's plugin, which the game creates from mod_info.json and calls at application load and
 * at each game load. Both hooks do nothing unless the mod overrides them.
 */
package com.fs.starfarer.api;

public class BaseModPlugin {
    public void onApplicationLoad() throws Exception {
    }

    public void onGameLoad(boolean newGame) {
    }
}
