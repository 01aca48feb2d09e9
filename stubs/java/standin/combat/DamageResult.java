/*
 * Stand-in for the game's result of applying one hit (ApplyDamageResultAPI; the game cannot be had
 * here): what went to shields, armor, hull and as EMP, as the damage listeners are told.
 */
package standin.combat;

import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;

public class DamageResult implements ApplyDamageResultAPI {

    float damageToHull;
    float totalDamageToArmor;
    float damageToShields;
    float empDamage;
    float overMaxDamageToShields;
    private final boolean dps;
    private final DamageType type;

    DamageResult(DamageType type, boolean dps) {
        this.type = type;
        this.dps = dps;
    }

    @Override
    public float getDamageToHull() {
        return damageToHull;
    }

    @Override
    public float getTotalDamageToArmor() {
        return totalDamageToArmor;
    }

    @Override
    public float getDamageToShields() {
        return damageToShields;
    }

    @Override
    public float getEmpDamage() {
        return empDamage;
    }

    @Override
    public float getOverMaxDamageToShields() {
        return overMaxDamageToShields;
    }

    @Override
    public boolean isDps() {
        return dps;
    }

    @Override
    public DamageType getType() {
        return type;
    }
}
