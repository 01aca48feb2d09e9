/*
 * Stand-in for the game's com.fs.starfarer.api.loading.WithSourceMod (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.ModSpecAPI;

public interface WithSourceMod {

    ModSpecAPI getSourceMod();
}
