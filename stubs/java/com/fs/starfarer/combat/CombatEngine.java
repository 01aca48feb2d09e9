/*
 * Stand-in for the game's combat engine, com.fs.starfarer.combat.CombatEngine (CombatEngineAPI; the
 * game cannot be had here). It holds one combat: the two sides' fleet managers, the ships, shots,
 * missiles and beams in play, the running combat plugins (getCombatMap), the engine-wide listeners,
 * custom data, the viewport and, in a simulation, the combat UI. Besides the API it has the members
 * the mod finds by reflection: setShowDeploymentDialog, setShowEnemyDeploymentDialog,
 * getStateToReturnTo, getCombatMap.
 *
 * A frame (advance): every plugin gets processInputPreCoreControls, then advance; unless paused,
 * every ship then runs (AI, flux, weapons, fighters, movement), shots fly and hit, dark beams go,
 * floating texts age, the viewport follows the player's ship unless held, and a simulation whose
 * one side has nothing left in play and in reserve ends (unless told not to): its state goes to the
 * state it was started from. render hooks are never called (no renderer here).
 */
package com.fs.starfarer.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.CombatFleetManagerAPI;
import com.fs.starfarer.api.combat.CombatUIAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import org.lwjgl.util.vector.Vector2f;
import standin.combat.CombatFleetManager;
import standin.combat.CombatListenerManager;
import standin.combat.CombatMissile;
import standin.combat.CombatProjectile;
import standin.combat.CombatShip;
import standin.combat.CombatUI;
import standin.combat.CombatViewport;
import standin.combat.CombatWeapon;
import standin.combat.CombatWing;
import standin.combat.DamageRules;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CombatEngine implements CombatEngineAPI {

    /** A text floating over the battle (addFloatingTextAlways) until its time runs out. */
    public static final class FloatingText {
        public final Vector2f location;
        public final String text;
        public final Color color;
        public final CombatEntityAPI attachedTo;
        private float remaining;

        FloatingText(Vector2f location, String text, Color color, CombatEntityAPI attachedTo, float duration) {
            this.location = new Vector2f(location);
            this.text = text;
            this.color = color;
            this.attachedTo = attachedTo;
            this.remaining = duration;
        }

        public float getRemaining() {
            return remaining;
        }
    }

    private final boolean simulation;
    private final String stateToReturnTo;
    private CombatState state;
    private boolean showDeploymentDialog = true;
    private boolean showEnemyDeploymentDialog = true;
    private boolean paused;
    private boolean doNotEndCombat;
    private boolean ended;
    private float elapsed;
    private ShipAPI playerShip;
    private final List<ShipAPI> ships = new ArrayList<>();
    private final List<DamagingProjectileAPI> projectiles = new ArrayList<>();
    private final List<MissileAPI> missiles = new ArrayList<>();
    private final List<BeamAPI> beams = new ArrayList<>();
    private final List<CombatEntityAPI> asteroids = new ArrayList<>();
    private final CombatFleetManager[] fleets = new CombatFleetManager[2];
    private final CombatListenerManager listeners = new CombatListenerManager();
    private final Map<String, Object> customData = new HashMap<>();
    private final CombatViewport viewport;
    private final CombatUI ui;
    private final CombatMap map = new CombatMap();
    private final List<FloatingText> floatingTexts = new ArrayList<>();

    /**
     * A combat; a simulation has a combat UI and returns to the app state with the id
     * stateToReturnTo when it ends. The viewport takes the screen's size.
     */
    public CombatEngine(boolean simulation, String stateToReturnTo) {
        this.simulation = simulation;
        this.stateToReturnTo = stateToReturnTo;
        fleets[0] = new CombatFleetManager(this, 0);
        fleets[1] = new CombatFleetManager(this, 1);
        viewport = new CombatViewport(Global.getSettings().getScreenWidth(), Global.getSettings().getScreenHeight());
        ui = simulation ? new CombatUI(this) : null;
    }

    /** The app state of this combat, whose goToState the end of the combat calls. */
    public void setState(CombatState state) {
        this.state = state;
    }

    // ---- members the mod reaches by reflection ----

    public void setShowDeploymentDialog(boolean show) {
        this.showDeploymentDialog = show;
    }

    public void setShowEnemyDeploymentDialog(boolean show) {
        this.showEnemyDeploymentDialog = show;
    }

    /** The id of the app state this combat goes back to (null for the title screen's combat). */
    public String getStateToReturnTo() {
        return stateToReturnTo;
    }

    public CombatMap getCombatMap() {
        return map;
    }

    // ---- the frame ----

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public float getElapsedTime() {
        return elapsed;
    }

    public boolean isEnded() {
        return ended;
    }

    public List<FloatingText> getFloatingTexts() {
        return floatingTexts;
    }

    /** A deployment dialog is up while it is to be shown and that side still has reserves. */
    public boolean isDeploymentDialogShown() {
        return showDeploymentDialog && !fleets[0].getReservesCopy().isEmpty()
                || showEnemyDeploymentDialog && !fleets[1].getReservesCopy().isEmpty();
    }

    public void advance(float amount, List<InputEventAPI> events) {
        for (EveryFrameCombatPlugin plugin : map.plugins()) {
            if (map.contains(plugin)) plugin.processInputPreCoreControls(amount, events);
        }
        for (EveryFrameCombatPlugin plugin : map.plugins()) {
            if (map.contains(plugin)) plugin.advance(amount, events);
        }
        if (!paused) {
            elapsed += amount;
            for (ShipAPI ship : new ArrayList<>(ships)) {
                if (isEntityInPlay(ship)) ((CombatShip) ship).advance(amount);
            }
            List<DamagingProjectileAPI> flying = new ArrayList<>(projectiles);
            flying.addAll(missiles);
            for (DamagingProjectileAPI shot : flying) {
                if (isEntityInPlay(shot) && !advanceShot(shot, amount)) removeEntity(shot);
            }
            beams.removeIf(beam -> beam.getBrightness() <= 0f);
            for (FloatingText text : new ArrayList<>(floatingTexts)) {
                text.remaining -= amount;
                if (text.remaining <= 0f) floatingTexts.remove(text);
            }
            if (!viewport.isExternalControl() && playerShip != null) viewport.center(playerShip.getLocation());
            if (simulation && !doNotEndCombat && !ended && (defeated(0) || defeated(1))) {
                ended = true;
                if (state != null) state.goToState(stateToReturnTo);
            }
        }
        if (ui != null) ui.endFrame();
    }

    private static boolean advanceShot(DamagingProjectileAPI shot, float amount) {
        return ((CombatProjectile) shot).advance(amount);
    }

    /** A side is defeated with no ship (fighters aside) alive in play and none in reserve. */
    private boolean defeated(int side) {
        if (!fleets[side].getReservesCopy().isEmpty()) return false;
        for (ShipAPI ship : ships) {
            if (ship.getOwner() == side && ship.isAlive() && !ship.isFighter()) return false;
        }
        return true;
    }

    // ---- what the stand-in's ships and weapons report ----

    public void addShip(ShipAPI ship) {
        ships.add(ship);
    }

    public void addBeam(BeamAPI beam) {
        beams.add(beam);
    }

    /** A fired shot: one with a flight goes into play; one without hits at once. */
    public void launch(CombatProjectile shot) {
        if (shot.instant()) {
            CombatEntityAPI target = shot.getAimedAt();
            if (target != null && isEntityInPlay(target)) shot.hit(target);
            return;
        }
        if (shot instanceof CombatMissile) missiles.add((CombatMissile) shot);
        else projectiles.add(shot);
    }

    /** Applies one hit by the engine's damage rules (see DamageRules). */
    public void applyDamage(Object source, CombatEntityAPI target, float amount, DamageType type, float emp,
            float strength, boolean dps, Vector2f point, ShipAPI sourceShip) {
        DamageRules.apply(this, source, target, amount, type, emp, strength, dps, point);
    }

    /** A ship's hull reached 0: it becomes a hulk; a fighter leaves play and its bay replaces it. */
    public void destroyed(CombatShip ship) {
        ship.destroy();
        if (ship.isFighter()) {
            if (ship.getWing() instanceof CombatWing) ((CombatWing) ship.getWing()).gone(ship, true);
            removeEntity(ship);
        }
    }

    // ---- CombatEngineAPI ----

    @Override
    public boolean isSimulation() {
        return simulation;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isUIShowingDialog() {
        return isDeploymentDialogShown();
    }

    @Override
    public boolean isUIShowingHUD() {
        return ui != null;
    }

    @Override
    public ShipAPI getPlayerShip() {
        return playerShip;
    }

    @Override
    public void setPlayerShipExternal(ShipAPI ship) {
        this.playerShip = ship;
    }

    @Override
    public CombatFleetManagerAPI getFleetManager(int owner) {
        return fleets[owner];
    }

    @Override
    public List<ShipAPI> getShips() {
        return ships;
    }

    @Override
    public List<DamagingProjectileAPI> getProjectiles() {
        return projectiles;
    }

    @Override
    public List<MissileAPI> getMissiles() {
        return missiles;
    }

    @Override
    public List<BeamAPI> getBeams() {
        return beams;
    }

    @Override
    public List<CombatEntityAPI> getAsteroids() {
        return asteroids;
    }

    @Override
    public boolean isEntityInPlay(CombatEntityAPI entity) {
        return contains(ships, entity) || contains(projectiles, entity) || contains(missiles, entity)
                || contains(asteroids, entity);
    }

    private static boolean contains(List<?> list, Object item) {
        for (Object each : list) if (each == item) return true;
        return false;
    }

    /** Takes an entity out of play: off the lists, out of its side's deployed ships and its wing. */
    @Override
    public void removeEntity(CombatEntityAPI entity) {
        ships.removeIf(each -> each == entity);
        projectiles.removeIf(each -> each == entity);
        missiles.removeIf(each -> each == entity);
        asteroids.removeIf(each -> each == entity);
        if (entity instanceof ShipAPI) {
            ShipAPI ship = (ShipAPI) entity;
            if (ship.getOwner() == 0 || ship.getOwner() == 1) fleets[ship.getOwner()].forget(ship);
            if (ship.getWing() instanceof CombatWing) ((CombatWing) ship.getWing()).gone(ship, false);
            for (WeaponAPI weapon : ship.getAllWeapons()) {
                if (weapon instanceof CombatWeapon) ((CombatWeapon) weapon).stop();
            }
            if (playerShip == ship) playerShip = null;
        }
    }

    /** Removes a wing (off its carrier, its fighters out of play), a beam, a plugin or an entity. */
    @Override
    public void removeObject(Object object) {
        if (object instanceof FighterWingAPI) {
            FighterWingAPI wing = (FighterWingAPI) object;
            for (ShipAPI ship : new ArrayList<>(ships)) ship.getAllWings().remove(wing);
            for (ShipAPI fighter : new ArrayList<>(wing.getWingMembers())) removeEntity(fighter);
        } else if (object instanceof BeamAPI) {
            beams.remove(object);
        } else if (object instanceof EveryFrameCombatPlugin) {
            removePlugin((EveryFrameCombatPlugin) object);
        } else if (object instanceof CombatEntityAPI) {
            removeEntity((CombatEntityAPI) object);
        }
    }

    @Override
    public void setDoNotEndCombat(boolean doNotEndCombat) {
        this.doNotEndCombat = doNotEndCombat;
    }

    @Override
    public CombatListenerManager getListenerManager() {
        return listeners;
    }

    /** Adds a plugin to the running ones and calls its init with this engine. */
    @Override
    public void addPlugin(EveryFrameCombatPlugin plugin) {
        map.add(plugin);
        plugin.init(this);
    }

    @Override
    public void removePlugin(EveryFrameCombatPlugin plugin) {
        map.remove(plugin);
    }

    @Override
    public Map<String, Object> getCustomData() {
        return customData;
    }

    @Override
    public ViewportAPI getViewport() {
        return viewport;
    }

    @Override
    public CombatUIAPI getCombatUI() {
        return ui;
    }

    /** A weapon of the spec on the ship, mounted in no slot and in no group. */
    @Override
    public WeaponAPI createFakeWeapon(ShipAPI ship, String weaponId) {
        return new CombatWeapon((CombatShip) ship, null, Global.getSettings().getWeaponSpec(weaponId));
    }

    @Override
    public void addFloatingTextAlways(Vector2f location, String text, float size, Color color,
            CombatEntityAPI attachedTo, float flashFrequency, float flashDuration, float durInPlace,
            float durFloatingUp, float durFadingOut, float baseAlpha) {
        floatingTexts.add(new FloatingText(location, text, color, attachedTo, durInPlace + durFloatingUp + durFadingOut));
    }
}
