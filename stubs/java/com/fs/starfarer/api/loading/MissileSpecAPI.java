/*
 * Stand-in for the game's com.fs.starfarer.api.loading.MissileSpecAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import org.json.JSONObject;

public interface MissileSpecAPI {

    ShipHullSpecAPI getHullSpec();

    float getImpactStrength();

    float getLaunchSpeed();

    float getArmingTime();

    float getMaxFlightTime();

    float getMinFlightTime();

    DamagingExplosionSpec getExplosionSpec();

    ProjectileBehaviorSpecAPI getBehaviorSpec();

    JSONObject getBehaviorJSON();

    String getOnHitClassName();

    Object getOnHitEffect();

    String getOnFireClassName();

    Object getOnFireEffect();

    float getNonHitEffectDamageRadius();

    float getNonHitEffectStrength();
}
