/*
 * Stand-in for the game's com.fs.starfarer.api.combat.DamagingProjectileAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.loading.ProjectileSpecAPI;
import org.lwjgl.util.vector.Vector2f;

public interface DamagingProjectileAPI extends CombatEntityAPI {

    ShipAPI getSource();

    WeaponAPI getWeapon();

    Vector2f getSpawnLocation();

    float getElapsed();

    String getProjectileSpecId();

    ProjectileSpecAPI getSpec();

    boolean isFromMissile();

    boolean didDamage();

    CombatEntityAPI getDamageTarget();

    DamagingExplosionSpec getExplosionSpecIfExplosion();
}
