/*
 * Stand-in for the game's com.fs.starfarer.api.loading.ProjectileSpecAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import org.json.JSONObject;

public interface ProjectileSpecAPI {

    ProjectileBehaviorSpecAPI getBehaviorSpec();

    JSONObject getBehaviorJSON();

    String getOnHitClassName();

    Object getOnHitEffect();

    String getOnFireClassName();

    Object getOnFireEffect();

    float getMoveSpeed(MutableShipStatsAPI stats, ShipAPI ship);
}
