/*
 * Stand-in for the game's com.fs.starfarer.api.combat.FighterWingAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import java.util.List;

public interface FighterWingAPI {

    FighterWingSpecAPI getSpec();

    List<ShipAPI> getWingMembers();

    void removeMember(ShipAPI member);

    boolean isReturning(ShipAPI member);

    void orderReturn(ShipAPI member);

    void setSourceShip(ShipAPI sourceShip);

    FighterLaunchBayAPI getSourceBay();

    void setSourceBay(FighterLaunchBayAPI sourceBay);
}
