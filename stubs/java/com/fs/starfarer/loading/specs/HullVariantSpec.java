/*
 * Stand-in for the game's com.fs.starfarer.loading.specs.HullVariantSpec (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.loading.specs;

public class HullVariantSpec {
}
