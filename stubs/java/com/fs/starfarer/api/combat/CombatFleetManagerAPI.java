/*
 * Stand-in for the game's com.fs.starfarer.api.combat.CombatFleetManagerAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import java.util.List;
import org.lwjgl.util.vector.Vector2f;

public interface CombatFleetManagerAPI {

    interface AssignmentInfo {

        CombatAssignmentType getType();

        AssignmentTargetAPI getTarget();
    }

    ShipAPI spawnFleetMember(FleetMemberAPI member, Vector2f location, float facing, float initialBurnDur);

    List<FleetMemberAPI> getReservesCopy();

    void removeFromReserves(FleetMemberAPI member);

    void setDefaultCommander(PersonAPI commander);

    void removeDeployed(FighterWingAPI wing, boolean includingShips);

    DeployedFleetMemberAPI getDeployedFleetMember(ShipAPI ship);

    CombatTaskManagerAPI getTaskManager(boolean ally);
}
