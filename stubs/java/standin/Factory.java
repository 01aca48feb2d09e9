/*
 * Stand-in for the game's factory (the game cannot be had here): fleet members from variants (for a
 * fighter wing, its fighter's variant), cargo and persons.
 */
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.FactoryAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;

public class Factory implements FactoryAPI {
    @Override
    public FleetMemberAPI createFleetMember(FleetMemberType type, String specOrVariantId) {
        ShipVariantAPI variant = type == FleetMemberType.FIGHTER_WING
                ? Global.getSettings().getFighterWingSpec(specOrVariantId).getVariant()
                : Global.getSettings().getVariant(specOrVariantId);
        return createFleetMember(type, variant);
    }

    @Override
    public FleetMemberAPI createFleetMember(FleetMemberType type, ShipVariantAPI variant) {
        return new FleetMember(type, variant, variant.getHullSpec().getHullName());
    }

    @Override
    public CargoAPI createCargo(boolean unlimitedStacks) {
        return new Cargo(unlimitedStacks);
    }

    @Override
    public PersonAPI createPerson() {
        return new PersonAPI() {
        };
    }
}
