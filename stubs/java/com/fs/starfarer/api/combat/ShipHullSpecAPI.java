/*
 * Stand-in for the game's com.fs.starfarer.api.combat.ShipHullSpecAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WithSourceMod;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Declares the read-only view of a hull definition: identity and naming, type hints and tags, base
 * combat figures, nested shield and engine specs, and upkeep, with CR loss given either on its own
 * or for a given stats object.
 */
public interface ShipHullSpecAPI extends WithSourceMod {

    enum ShipTypeHints {
        ALWAYS_PANIC,
        CIVILIAN,
        CARRIER,
        COMBAT,
        PHASE,
        MODULE,
        UNBOARDABLE,
        HIDE_IN_CODEX,
        NO_NEURAL_LINK,
        NO_AUTO_ESCORT,
        NEVER_DODGE_MISSILES,
        MISSILE_HARDPOINTS_ROTATE,
        PLAY_FIGHTER_OVERLOAD_SOUNDS
    }

    interface EngineSpecAPI {

        float getMaxSpeed();

        float getAcceleration();

        float getDeceleration();

        float getMaxTurnRate();

        float getTurnAcceleration();
    }

    interface ShieldSpecAPI {

        float getFluxPerDamageAbsorbed();

        float getUpkeepCost();

        float getArc();

        float getPhaseCost();

        float getPhaseUpkeep();
    }

    String getHullId();

    String getHullName();

    String getNameWithDesignationWithDashClass();

    String getHullNameWithDashClass();

    ShipAPI.HullSize getHullSize();

    String getManufacturer();

    String getSpriteName();

    String getShipFilePath();

    EnumSet<ShipTypeHints> getHints();

    Set<String> getTags();

    boolean hasTag(String tag);

    List<String> getBuiltInMods();

    boolean isPhase();

    boolean isCivilianNonCarrier();

    boolean isCarrier();

    float getHitpoints();

    float getArmorRating();

    float getFluxCapacity();

    float getFluxDissipation();

    float getBaseShieldFluxPerDamageAbsorbed();

    ShieldSpecAPI getShieldSpec();

    EngineSpecAPI getEngineSpec();

    float getCollisionRadius();

    float getMinCrew();

    float getSuppliesPerMonth();

    float getSuppliesToRecover();

    float getCRLossPerSecond();

    float getCRLossPerSecond(MutableShipStatsAPI stats);

    WeaponSlotAPI getWeaponSlotAPI(String slotId);

    /** Number of fighter bays (read by the stand-in combat for a ship's launch bays). */
    int getFighterBays();
}
