/*
 * Stand-in for the game's com.fs.starfarer.api.fleet.FleetDataAPI (the game cannot be had here): the
 * members of a campaign fleet or of the mothballed ships in a cargo.
 */
package com.fs.starfarer.api.fleet;

import java.util.List;

public interface FleetDataAPI {
    List<FleetMemberAPI> getMembersListCopy();
}
