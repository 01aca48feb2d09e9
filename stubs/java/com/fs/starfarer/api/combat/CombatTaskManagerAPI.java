/*
 * Stand-in for the game's com.fs.starfarer.api.combat.CombatTaskManagerAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

import java.util.List;
import org.lwjgl.util.vector.Vector2f;

public interface CombatTaskManagerAPI {

    boolean isPreventFullRetreat();

    void setPreventFullRetreat(boolean preventFullRetreat);

    CombatFleetManagerAPI.AssignmentInfo getAssignmentFor(ShipAPI ship);

    List<CombatFleetManagerAPI.AssignmentInfo> getAllAssignments();

    void removeAssignment(CombatFleetManagerAPI.AssignmentInfo assignment);

    void clearEmptyWaypoints();

    AssignmentTargetAPI createWaypoint2(Vector2f location, boolean ally);

    CombatFleetManagerAPI.AssignmentInfo createAssignment(CombatAssignmentType type, AssignmentTargetAPI target, boolean useCommandPoint);

    void giveAssignment(DeployedFleetMemberAPI member, CombatFleetManagerAPI.AssignmentInfo assignment, boolean useCommandPoint);
}
