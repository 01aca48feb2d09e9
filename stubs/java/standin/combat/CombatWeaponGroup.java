/*
 * Stand-in for the game's weapon group of a ship (WeaponGroupAPI; the game cannot be had here) and
 * its autofire AI (AutofireAIPlugin). A group autofires when toggled on. Each weapon's autofire picks
 * a target it can reach each frame: point-defence weapons take the nearest enemy missile first
 * (PD_ONLY only missiles); otherwise the ship's own target when reachable, else the nearest enemy
 * ship in reach. It wants to fire whenever it has a target.
 */
package standin.combat;

import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.WeaponGroupAPI;
import com.fs.starfarer.combat.CombatEngine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CombatWeaponGroup implements WeaponGroupAPI {

    private final CombatShip ship;
    private boolean autofiring;
    private final List<CombatWeapon> weapons = new ArrayList<>();
    private final Map<WeaponAPI, Autofire> autofire = new LinkedHashMap<>();

    CombatWeaponGroup(CombatShip ship, boolean autofiring) {
        this.ship = ship;
        this.autofiring = autofiring;
    }

    void add(CombatWeapon weapon) {
        weapons.add(weapon);
        autofire.put(weapon, new Autofire(weapon));
    }

    List<CombatWeapon> getWeapons() {
        return weapons;
    }

    Autofire autofire(WeaponAPI weapon) {
        return autofire.get(weapon);
    }

    /** Each weapon's autofire chooses its target for the frame. */
    void advance() {
        for (Autofire ai : autofire.values()) ai.advance();
    }

    @Override
    public void toggleOn() {
        autofiring = true;
    }

    @Override
    public void toggleOff() {
        autofiring = false;
    }

    @Override
    public boolean isAutofiring() {
        return autofiring;
    }

    @Override
    public AutofireAIPlugin getAutofirePlugin(WeaponAPI weapon) {
        return autofire.get(weapon);
    }

    /** One weapon's autofire: a reachable enemy missile or ship, chosen each frame. */
    final class Autofire implements AutofireAIPlugin {
        private final CombatWeapon weapon;
        private ShipAPI targetShip;
        private MissileAPI targetMissile;

        Autofire(CombatWeapon weapon) {
            this.weapon = weapon;
        }

        void advance() {
            targetShip = null;
            targetMissile = null;
            CombatEngine engine = ship.engine();
            if (engine == null) return;
            if (weapon.isPointDefense()) targetMissile = nearestMissile(engine);
            if (targetMissile != null || weapon.isPointDefenseOnly()) return;
            ShipAPI preferred = ship.getShipTarget();
            if (preferred != null && isEnemy(preferred) && weapon.canReach(preferred)) {
                targetShip = preferred;
                return;
            }
            float best = Float.MAX_VALUE;
            for (ShipAPI other : engine.getShips()) {
                if (!isEnemy(other) || !weapon.canReach(other)) continue;
                // Point defence goes for fighters before ships.
                float distance = Geometry.distance(ship.getLocation(), other.getLocation())
                        + (weapon.isPointDefense() && !other.isFighter() ? 100000f : 0f);
                if (distance < best) {
                    best = distance;
                    targetShip = other;
                }
            }
        }

        private boolean isEnemy(ShipAPI other) {
            return other != ship && other.getOwner() != ship.getOwner() && other.isTargetable();
        }

        private MissileAPI nearestMissile(CombatEngine engine) {
            MissileAPI nearest = null;
            float best = Float.MAX_VALUE;
            for (MissileAPI missile : engine.getMissiles()) {
                if (!CombatWeapon.isThreat(missile, ship) || !weapon.canReach(missile)) continue;
                float distance = Geometry.distance(ship.getLocation(), missile.getLocation());
                if (distance < best) {
                    best = distance;
                    nearest = missile;
                }
            }
            return nearest;
        }

        CombatEntityAPI target() {
            return targetMissile != null ? targetMissile : targetShip;
        }

        @Override
        public ShipAPI getTargetShip() {
            return targetShip;
        }

        @Override
        public MissileAPI getTargetMissile() {
            return targetMissile;
        }

        @Override
        public boolean shouldFire() {
            return target() != null;
        }
    }
}
