/*
 * Stand-in for the game's projectile spec (ProjectileSpecAPI; the game cannot be had here): the shot
 * of a non-beam, non-missile weapon of data/weapons/weapon_data.csv, one object per weapon spec, its
 * speed read from the row's "proj speed" column (without one the shot hits at once). No behaviour
 * and no hit or fire scripts.
 */
package standin;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.loading.ProjectileBehaviorSpecAPI;
import com.fs.starfarer.api.loading.ProjectileSpecAPI;
import org.json.JSONObject;

public class ProjectileSpec implements ProjectileSpecAPI {
    protected final float speed;

    ProjectileSpec(JSONObject row) {
        this.speed = (float) row.optDouble("proj speed", 0.0);
    }

    @Override public ProjectileBehaviorSpecAPI getBehaviorSpec() { return null; }
    @Override public JSONObject getBehaviorJSON() { return null; }
    @Override public String getOnHitClassName() { return null; }
    @Override public Object getOnHitEffect() { return null; }
    @Override public String getOnFireClassName() { return null; }
    @Override public Object getOnFireEffect() { return null; }
    @Override public float getMoveSpeed(MutableShipStatsAPI stats, ShipAPI ship) { return speed; }
}
