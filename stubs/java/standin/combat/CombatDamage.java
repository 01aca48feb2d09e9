/*
 * Stand-in for the game's damage of one hit (DamageAPI; the game cannot be had here): the damage a
 * weapon deals, its type, and a modifier that damage-taken modifiers change before it is applied.
 */
package standin.combat;

import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MutableStat;

public class CombatDamage implements DamageAPI {

    private final float baseDamage;
    private final DamageType type;
    private final MutableStat modifier = new MutableStat(1f);

    public CombatDamage(float baseDamage, DamageType type) {
        this.baseDamage = baseDamage;
        this.type = type;
    }

    @Override
    public float getBaseDamage() {
        return baseDamage;
    }

    /** The base damage times the modifier. */
    @Override
    public float getDamage() {
        return baseDamage * modifier.getModifiedValue();
    }

    @Override
    public MutableStat getModifier() {
        return modifier;
    }

    public DamageType getType() {
        return type;
    }
}
