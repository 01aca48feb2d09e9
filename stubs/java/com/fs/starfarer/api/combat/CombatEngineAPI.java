/*
 * Stand-in for the game's com.fs.starfarer.api.combat.CombatEngineAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import org.lwjgl.util.vector.Vector2f;

public interface CombatEngineAPI {

    boolean isSimulation();

    boolean isPaused();

    boolean isUIShowingDialog();

    boolean isUIShowingHUD();

    ShipAPI getPlayerShip();

    void setPlayerShipExternal(ShipAPI ship);

    CombatFleetManagerAPI getFleetManager(int owner);

    List<ShipAPI> getShips();

    List<DamagingProjectileAPI> getProjectiles();

    List<MissileAPI> getMissiles();

    List<BeamAPI> getBeams();

    List<CombatEntityAPI> getAsteroids();

    boolean isEntityInPlay(CombatEntityAPI entity);

    void removeEntity(CombatEntityAPI entity);

    void removeObject(Object object);

    void setDoNotEndCombat(boolean doNotEndCombat);

    CombatListenerManagerAPI getListenerManager();

    void addPlugin(EveryFrameCombatPlugin plugin);

    void removePlugin(EveryFrameCombatPlugin plugin);

    Map<String, Object> getCustomData();

    ViewportAPI getViewport();

    CombatUIAPI getCombatUI();

    WeaponAPI createFakeWeapon(ShipAPI ship, String weaponId);

    void addFloatingTextAlways(Vector2f location, String text, float size, Color color, CombatEntityAPI attachedTo,
            float flashFrequency, float flashDuration, float durInPlace, float durFloatingUp, float durFadingOut,
            float baseAlpha);
}
