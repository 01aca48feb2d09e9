/*
 * Stand-in for the game's com.fs.starfarer.loading.specs.HullVariantSpec (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.loading.specs;

import com.fs.starfarer.api.combat.ShipVariantAPI;

/**
 * The game's implementation of ShipVariantAPI; the mod only casts a variant to it. The stand-in game's
 * variants will extend it when the working bodies land.
 */
public abstract class HullVariantSpec implements ShipVariantAPI {

    @Override
    public abstract HullVariantSpec clone();
}
