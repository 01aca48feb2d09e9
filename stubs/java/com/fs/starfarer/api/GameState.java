/*
 * Stand-in for the game's com.fs.starfarer.api.GameState (the game cannot be had here): the states
 * the game can be in, as the mod compares them.
 */
package com.fs.starfarer.api;

public enum GameState {
    TITLE,
    CAMPAIGN,
    COMBAT,
}
