/*
 * Stand-in for the game's com.fs.starfarer.api.loading.DamagingExplosionSpec (the game cannot be had here): the members the mod calls,
 * with plain minimal bodies.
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
