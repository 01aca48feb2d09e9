/*
 * Stand-in for the game's fleet member (the game cannot be had here): a ship of a fleet with its
 * variant, stats, combat readiness, crew, captain and owner. Deployment points come from the
 * hull's fleet points column.
 */
package standin;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.CrewCompositionAPI;
import com.fs.starfarer.api.fleet.FleetDataAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.fleet.RepairTrackerAPI;

import java.util.UUID;

public class FleetMember implements FleetMemberAPI {
    private final String id = UUID.randomUUID().toString();
    private final FleetMemberType type;
    private final ShipVariantAPI variant;
    private final standin.combat.ShipStats stats;
    private final String shipName;
    private float cr = 0.7f;
    private float crew;
    private int owner;
    private PersonAPI captain;
    private PersonAPI commander;
    private FleetDataAPI fleetData;

    public FleetMember(FleetMemberType type, ShipVariantAPI variant, String shipName) {
        this.type = type;
        this.variant = variant;
        this.stats = new standin.combat.ShipStats(variant);
        this.shipName = shipName;
    }

    public FleetMemberType getType() {
        return type;
    }

    @Override public String getId() { return id; }
    @Override public String getShipName() { return shipName; }
    @Override public ShipVariantAPI getVariant() { return variant; }
    @Override public ShipHullSpecAPI getHullSpec() { return variant.getHullSpec(); }

    @Override
    public RepairTrackerAPI getRepairTracker() {
        // A new tracker on each call, reading and writing the member's cr field, so CR set through
        // one tracker shows in the next; the game's member keeps one tracker object.
        return new RepairTrackerAPI() {
            @Override public float getCR() { return cr; }
            @Override public void setCR(float value) { cr = value; }
        };
    }

    @Override
    public CrewCompositionAPI getCrewComposition() {
        return amount -> crew += amount;
    }

    public float getCrew() {
        return crew;
    }

    /**
     * Only the hull's min crew column; the game's member scales it by the min crew modifier in the
     * ship's stats, so a hull mod that changes needed crew has no effect here.
     */
    @Override public float getNeededCrew() { return variant.getHullSpec().getMinCrew(); }
    @Override public void setOwner(int owner) { this.owner = owner; }

    public int getOwner() {
        return owner;
    }

    @Override public void setCaptain(PersonAPI captain) { this.captain = captain; }

    public PersonAPI getCaptain() {
        return captain;
    }

    @Override
    public void setFleetCommanderForStats(PersonAPI commander, FleetDataAPI fleetData) {
        this.commander = commander;
        this.fleetData = fleetData;
    }

    /** Stats are worked out when read; nothing is cached to update. */
    @Override public void updateStats() { }
    @Override public MutableShipStatsAPI getStats() { return stats; }

    @Override
    public float getDeploymentPointsCost() {
        return stats.getDynamic().getMod("deployment_points_mod").computeEffective(getUnmodifiedDeploymentPointsCost());
    }

    @Override
    public float getUnmodifiedDeploymentPointsCost() {
        ShipHullSpecAPI hull = variant.getHullSpec();
        return hull instanceof HullSpec ? ((HullSpec) hull).getFleetPoints() : 0f;
    }

    @Override
    public String toString() {
        return shipName + " (" + variant.getHullVariantId() + ")";
    }
}
