/*
 * Stand-in for the game's com.fs.starfarer.api.loading.DamagingExplosionSpec (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.loading;

public class DamagingExplosionSpec {

    private final float radius;

    public DamagingExplosionSpec(float radius) {
        this.radius = radius;
    }

    public float getRadius() {
        return radius;
    }
}
