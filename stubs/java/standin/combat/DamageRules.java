/*
 * Part of the stand-in combat (the game cannot be had here): the plain rule by which one hit is
 * applied. The hit's damage first goes to the damage-taken modifiers of the target ship and of the
 * engine, which may change its modifier; then, on a ship, the ship's weapon-damage-taken multiplier
 * applies and:
 *  - a hit the raised shield covers becomes shield damage (damage type's shield multiplier, the
 *    ship's shield damage multiplier) and hard flux (times the shield's flux per damage); flux over
 *    the capacity overloads the ship and counts as over-max shield damage;
 *  - any other hit meets the armour of the 3x3 cell block it lands on: of the hit's strength
 *    (damage per shot, a beam's DPS) the share strength / (strength + armour) passes to the hull
 *    (damage type's hull multiplier, hull damage multiplier) and the rest wears the armour (armour
 *    multipliers), the armour counting at least the game's minArmorFraction of its rating; EMP
 *    lands on the ship (EMP multiplier).
 * A hull brought to 0 destroys the ship. Missiles and other entities take the damage on their hit
 * points and leave play at 0. Every damage listener of the engine and of the target ship is then
 * told what the hit did.
 */
package standin.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.DamageListener;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.combat.CombatEngine;
import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.List;

public final class DamageRules {

    private DamageRules() {
    }

    /** Where a hit comes from: the shot's spawn point, the beam's ship. */
    private static Vector2f origin(Object source, Vector2f point) {
        if (source instanceof DamagingProjectileAPI) return ((DamagingProjectileAPI) source).getSpawnLocation();
        if (source instanceof BeamAPI) return ((BeamAPI) source).getSource().getLocation();
        return point;
    }

    public static DamageResult apply(CombatEngine engine, Object source, CombatEntityAPI target, float amount,
            DamageType type, float emp, float strength, boolean dps, Vector2f point) {
        CombatShip ship = target instanceof CombatShip ? (CombatShip) target : null;
        CombatShip.Shield shield = ship == null ? null : ship.shieldIfOn();
        boolean shieldHit = shield != null && shield.covers(origin(source, point));
        CombatDamage damage = new CombatDamage(amount, type);
        List<DamageTakenModifier> modifiers = new ArrayList<>();
        if (ship != null) modifiers.addAll(ship.getListeners(DamageTakenModifier.class));
        modifiers.addAll(engine.getListenerManager().getListeners(DamageTakenModifier.class));
        for (DamageTakenModifier modifier : modifiers) modifier.modifyDamageTaken(source, target, damage, point, shieldHit);
        float dealt = damage.getDamage();
        float hitStrength = (strength > 0f ? strength : amount) * (amount > 0f ? dealt / amount : 0f);
        DamageResult result = new DamageResult(type, dps);
        boolean destroyed = false;
        if (ship != null) {
            MutableShipStatsAPI stats = ship.getMutableStats();
            dealt *= stats.getWeaponDamageTakenMult().getModifiedValue();
            hitStrength *= stats.getWeaponDamageTakenMult().getModifiedValue();
            if (shieldHit) {
                float shieldDamage = dealt * type.getShieldMult() * stats.getShieldDamageTakenMult().getModifiedValue();
                float flux = shieldDamage * shield.fluxPerDamage();
                float room = ship.flux().room();
                if (flux > room && shield.fluxPerDamage() > 0f) {
                    result.overMaxDamageToShields = (flux - room) / shield.fluxPerDamage();
                }
                ship.flux().add(flux, true);
                result.damageToShields = shieldDamage;
            } else {
                CombatShip.Armor armor = ship.armor();
                List<int[]> block = armor.block(armor.cellAt(point));
                float[][] grid = armor.getGrid();
                float total = 0f;
                for (int[] cell : block) total += grid[cell[0]][cell[1]];
                float floor = Global.getSettings().getFloat("minArmorFraction") * armor.getArmorRating();
                float local = stats.getEffectiveArmorBonus().computeEffective(Math.max(total / block.size(), floor));
                float through = hitStrength + local > 0f ? hitStrength / (hitStrength + local) : 1f;
                float armorDamage = Math.min(total, dealt * (1f - through) * type.getArmorMult()
                        * stats.getArmorDamageTakenMult().getModifiedValue());
                if (total > 0f) {
                    for (int[] cell : block) {
                        float value = grid[cell[0]][cell[1]];
                        armor.setArmorValue(cell[0], cell[1], value - armorDamage * value / total);
                    }
                }
                float hull = Math.min(ship.getHitpoints(),
                        dealt * through * type.getHullMult() * stats.getHullDamageTakenMult().getModifiedValue());
                ship.setHitpoints(ship.getHitpoints() - hull);
                result.totalDamageToArmor = armorDamage;
                result.damageToHull = hull;
                result.empDamage = emp * stats.getEmpDamageTakenMult().getModifiedValue();
                if (!ship.isHulk() && ship.getHitpoints() <= 0f) destroyed = true;
            }
        } else {
            float hull = Math.min(target.getHitpoints(), dealt * type.getHullMult());
            target.setHitpoints(target.getHitpoints() - hull);
            result.damageToHull = hull;
        }
        List<DamageListener> listeners = new ArrayList<>(engine.getListenerManager().getListeners(DamageListener.class));
        if (target instanceof ShipAPI) {
            for (DamageListener listener : ((ShipAPI) target).getListeners(DamageListener.class)) {
                if (!listeners.contains(listener)) listeners.add(listener);
            }
        }
        for (DamageListener listener : listeners) listener.reportDamageApplied(source, target, result);
        if (destroyed) engine.destroyed(ship);
        else if (ship == null && target.getHitpoints() <= 0f) engine.removeEntity(target);
        return result;
    }
}
