/*
 * Stand-in for the game's fleet manager of one side in combat (CombatFleetManagerAPI; the game cannot
 * be had here): the side's reserves, the ships it deployed (spawned from fleet members), its default
 * commander and its task managers (one for the side, one for its allies).
 */
package standin.combat;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.CombatFleetManagerAPI;
import com.fs.starfarer.api.combat.CombatTaskManagerAPI;
import com.fs.starfarer.api.combat.DeployedFleetMemberAPI;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.combat.CombatEngine;
import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CombatFleetManager implements CombatFleetManagerAPI {

    private final CombatEngine engine;
    private final int owner;
    private final List<FleetMemberAPI> reserves = new ArrayList<>();
    private final Map<ShipAPI, Deployed> deployed = new LinkedHashMap<>();
    private PersonAPI defaultCommander;
    private final CombatTaskManager tasks = new CombatTaskManager(this);
    private final CombatTaskManager allyTasks = new CombatTaskManager(this);

    public CombatFleetManager(CombatEngine engine, int owner) {
        this.engine = engine;
        this.owner = owner;
    }

    /** Puts a member among the side's reserves (not yet deployed). */
    public void addToReserves(FleetMemberAPI member) {
        reserves.add(member);
    }

    public PersonAPI getDefaultCommander() {
        return defaultCommander;
    }

    /** Drops a ship taken out of play. */
    public void forget(ShipAPI ship) {
        deployed.remove(ship);
    }

    /** Builds the member's ship at the place and facing, for this side, and puts it into play. */
    @Override
    public ShipAPI spawnFleetMember(FleetMemberAPI member, Vector2f location, float facing, float initialBurnDur) {
        member.setOwner(owner);
        CombatShip ship = new CombatShip(engine, member, member.getVariant(), owner, location, facing);
        reserves.remove(member);
        deployed.put(ship, new Deployed(ship, member));
        engine.addShip(ship);
        return ship;
    }

    @Override
    public List<FleetMemberAPI> getReservesCopy() {
        return new ArrayList<>(reserves);
    }

    @Override
    public void removeFromReserves(FleetMemberAPI member) {
        reserves.remove(member);
    }

    @Override
    public void setDefaultCommander(PersonAPI commander) {
        this.defaultCommander = commander;
    }

    /** Takes the wing off its carrier and, with includingShips, its fighters out of play. */
    @Override
    public void removeDeployed(FighterWingAPI wing, boolean includingShips) {
        for (ShipAPI ship : engine.getShips()) ship.getAllWings().remove(wing);
        if (includingShips) {
            for (ShipAPI fighter : new ArrayList<>(wing.getWingMembers())) engine.removeEntity(fighter);
        }
    }

    @Override
    public DeployedFleetMemberAPI getDeployedFleetMember(ShipAPI ship) {
        return deployed.get(ship);
    }

    @Override
    public CombatTaskManagerAPI getTaskManager(boolean ally) {
        return ally ? allyTasks : tasks;
    }

    /** A deployed member: the member and the ship it became. */
    public static final class Deployed implements DeployedFleetMemberAPI {
        private final ShipAPI ship;
        private final FleetMemberAPI member;

        Deployed(ShipAPI ship, FleetMemberAPI member) {
            this.ship = ship;
            this.member = member;
        }

        public ShipAPI getShip() {
            return ship;
        }

        public FleetMemberAPI getMember() {
            return member;
        }
    }
}
