/*
 * Stand-in for the game's com.fs.starfarer.api.combat.ShipAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import java.util.List;

public interface ShipAPI extends CombatEntityAPI {

    /**
     * Unlike the game's HullSize, this stub's enum has no DEFAULT value, which the game lists
     * first, so each ordinal here is one lower than in the game (FIGHTER is 0 here, 1 there).
     */
    enum HullSize {
        FIGHTER,
        FRIGATE,
        DESTROYER,
        CRUISER,
        CAPITAL_SHIP
    }

    String getId();

    String getName();

    String getFleetMemberId();

    FleetMemberAPI getFleetMember();

    void setFleetMember(FleetMemberAPI member);

    ShipHullSpecAPI getHullSpec();

    HullSize getHullSize();

    ShipVariantAPI getVariant();

    MutableShipStatsAPI getMutableStats();

    boolean isFighter();

    boolean isAlive();

    boolean isHulk();

    boolean isPhased();

    void setPhased(boolean phased);

    boolean isTargetable();

    boolean isLanding();

    void setMaxHitpoints(float maxHitpoints);

    float getCurrentCR();

    void setCurrentCR(float cr);

    float getCRAtDeployment();

    void setCRAtDeployment(float cr);

    float getFullTimeDeployed();

    ShipAPI getShipTarget();

    void setShipTarget(ShipAPI target);

    ShieldAPI getShield();

    void setShield(ShieldAPI.ShieldType type, float shieldUpkeep, float shieldEfficiency, float arc);

    ShipSystemAPI getSystem();

    boolean useSystem();

    FluxTrackerAPI getFluxTracker();

    ArmorGridAPI getArmorGrid();

    List<WeaponAPI> getAllWeapons();

    WeaponGroupAPI getWeaponGroupFor(WeaponAPI weapon);

    List<FighterWingAPI> getAllWings();

    List<FighterLaunchBayAPI> getLaunchBaysCopy();

    int getNumFighterBays();

    void setPullBackFighters(boolean pullBackFighters);

    void setForceCarrierTarget(ShipAPI target);

    void setForceCarrierTargetTime(float time);

    FighterWingAPI getWing();

    List<ShipAPI> getDeployedDrones();

    ShipAPI getDroneSource();

    ShipAPI getParentStation();

    WeaponSlotAPI getStationSlot();

    ShipwideAIFlags getAIFlags();

    ShipAIPlugin getShipAI();

    void setShipAI(ShipAIPlugin ai);

    void resetDefaultAI();

    void blockCommandForOneFrame(ShipCommand command);

    void turnOffTravelDrive();

    void setDoNotRender(boolean doNotRender);

    void setExplosionScale(float explosionScale);

    void setNoDamagedExplosions(boolean noDamagedExplosions);

    void addListener(Object listener);

    <T> List<T> getListeners(Class<T> type);
}
