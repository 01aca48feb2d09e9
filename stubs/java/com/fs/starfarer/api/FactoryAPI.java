/*
 * Stand-in for the game's com.fs.starfarer.api.FactoryAPI (the game cannot be had here): creates
 * fleet members, cargo and persons (reached through Global.getFactory()).
 */
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;

public interface FactoryAPI {
    /** specOrVariantId: a variant id for SHIP, a wing id for FIGHTER_WING. */
    FleetMemberAPI createFleetMember(FleetMemberType type, String specOrVariantId);

    FleetMemberAPI createFleetMember(FleetMemberType type, ShipVariantAPI variant);

    CargoAPI createCargo(boolean unlimitedStacks);

    PersonAPI createPerson();
}
