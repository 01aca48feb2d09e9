/*
 * Stand-in for the game's missile projectile spec (MissileSpecAPI, also a ProjectileSpecAPI; the
 * game cannot be had here): the projectile of a MISSILE weapon of data/weapons/weapon_data.csv,
 * one object per weapon spec, read from the row's "proj speed" and "flight time" columns. Without
 * a speed the missile hits at once, as before; no missile hull, behaviour or hit scripts.
 */
package standin;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.loading.MissileSpecAPI;
import com.fs.starfarer.api.loading.ProjectileBehaviorSpecAPI;
import com.fs.starfarer.api.loading.ProjectileSpecAPI;
import org.json.JSONObject;

public class MissileSpec implements MissileSpecAPI, ProjectileSpecAPI {
    private final float speed;
    private final float flightTime;

    MissileSpec(JSONObject row) {
        this.speed = (float) row.optDouble("proj speed", 0.0);
        this.flightTime = (float) row.optDouble("flight time", 0.0);
    }

    @Override public ShipHullSpecAPI getHullSpec() { return null; }
    @Override public float getImpactStrength() { return 0f; }
    @Override public float getLaunchSpeed() { return speed; }
    @Override public float getArmingTime() { return 0f; }
    @Override public float getMaxFlightTime() { return flightTime; }
    @Override public float getMinFlightTime() { return 0f; }
    @Override public DamagingExplosionSpec getExplosionSpec() { return null; }
    @Override public ProjectileBehaviorSpecAPI getBehaviorSpec() { return null; }
    @Override public JSONObject getBehaviorJSON() { return null; }
    @Override public String getOnHitClassName() { return null; }
    @Override public Object getOnHitEffect() { return null; }
    @Override public String getOnFireClassName() { return null; }
    @Override public Object getOnFireEffect() { return null; }
    @Override public float getNonHitEffectDamageRadius() { return 0f; }
    @Override public float getNonHitEffectStrength() { return 0f; }
    @Override public float getMoveSpeed(MutableShipStatsAPI stats, ShipAPI ship) { return speed; }
}
