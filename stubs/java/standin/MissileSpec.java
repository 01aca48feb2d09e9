/*
 * Stand-in for the game's missile projectile spec (MissileSpecAPI, also a ProjectileSpecAPI; the
 * game cannot be had here): the projectile of a MISSILE weapon of data/weapons/weapon_data.csv,
 * one object per weapon spec, read from the row's "proj speed" and "flight time" columns. Without
 * a speed the missile hits at once, as before; no missile hull, behaviour or hit scripts (the
 * ProjectileSpec it extends).
 */
package standin;

import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.loading.MissileSpecAPI;
import org.json.JSONObject;

public class MissileSpec extends ProjectileSpec implements MissileSpecAPI {
    private final float flightTime;

    MissileSpec(JSONObject row) {
        super(row);
        this.flightTime = (float) row.optDouble("flight time", 0.0);
    }

    @Override public ShipHullSpecAPI getHullSpec() { return null; }
    @Override public float getImpactStrength() { return 0f; }
    @Override public float getLaunchSpeed() { return speed; }
    @Override public float getArmingTime() { return 0f; }
    @Override public float getMaxFlightTime() { return flightTime; }
    @Override public float getMinFlightTime() { return 0f; }
    @Override public DamagingExplosionSpec getExplosionSpec() { return null; }
    @Override public float getNonHitEffectDamageRadius() { return 0f; }
    @Override public float getNonHitEffectStrength() { return 0f; }
}
