/*
 * Stand-in for the game's com.fs.starfarer.api.fleet.FleetMemberAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.fleet;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;

public interface FleetMemberAPI {

    String getId();

    String getShipName();

    ShipVariantAPI getVariant();

    ShipHullSpecAPI getHullSpec();

    RepairTrackerAPI getRepairTracker();

    CrewCompositionAPI getCrewComposition();

    float getNeededCrew();

    void setOwner(int owner);

    void setCaptain(PersonAPI captain);

    void setFleetCommanderForStats(PersonAPI commander, FleetDataAPI fleetData);

    void updateStats();

    MutableShipStatsAPI getStats();

    float getDeploymentPointsCost();

    float getUnmodifiedDeploymentPointsCost();
}
