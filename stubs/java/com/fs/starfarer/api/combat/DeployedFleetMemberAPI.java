/*
 * Stand-in for the game's com.fs.starfarer.api.combat.DeployedFleetMemberAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

public interface DeployedFleetMemberAPI extends AssignmentTargetAPI {
}
