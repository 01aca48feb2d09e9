/*
 * Stand-in for the game's com.fs.starfarer.api.EveryFrameScript (the game cannot be had here): a
 * script the sector runs every frame (the mod's campaign observers implement it).
 */
package com.fs.starfarer.api;

public interface EveryFrameScript {
    /** True once the script has finished; the sector then drops it. */
    boolean isDone();

    /** True when the script also runs while the campaign is paused. */
    boolean runWhilePaused();

    void advance(float amount);
}
