/*
 * Stand-in for the game's com.fs.starfarer.api.fleet.FleetDataAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.fleet;

import java.util.List;

public interface FleetDataAPI {

    List<FleetMemberAPI> getMembersListCopy();
}
