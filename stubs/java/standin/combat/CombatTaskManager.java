/*
 * Stand-in for the game's combat task manager of a side (CombatTaskManagerAPI; the game cannot be had
 * here): waypoints, assignments made on them and given to deployed members, and the full-retreat
 * switch. The stand-in AI moves a ship to the waypoint of the assignment it was given.
 */
package standin.combat;

import com.fs.starfarer.api.combat.AssignmentTargetAPI;
import com.fs.starfarer.api.combat.CombatAssignmentType;
import com.fs.starfarer.api.combat.CombatFleetManagerAPI;
import com.fs.starfarer.api.combat.CombatTaskManagerAPI;
import com.fs.starfarer.api.combat.DeployedFleetMemberAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CombatTaskManager implements CombatTaskManagerAPI {

    private final CombatFleetManager fleet;
    private boolean preventFullRetreat;
    private final List<Waypoint> waypoints = new ArrayList<>();
    private final List<CombatFleetManagerAPI.AssignmentInfo> assignments = new ArrayList<>();
    private final Map<DeployedFleetMemberAPI, CombatFleetManagerAPI.AssignmentInfo> given = new LinkedHashMap<>();

    CombatTaskManager(CombatFleetManager fleet) {
        this.fleet = fleet;
    }

    @Override
    public boolean isPreventFullRetreat() {
        return preventFullRetreat;
    }

    @Override
    public void setPreventFullRetreat(boolean preventFullRetreat) {
        this.preventFullRetreat = preventFullRetreat;
    }

    /** The assignment given to the ship's deployed member, while it still stands. */
    @Override
    public CombatFleetManagerAPI.AssignmentInfo getAssignmentFor(ShipAPI ship) {
        DeployedFleetMemberAPI member = fleet.getDeployedFleetMember(ship);
        if (member == null) return null;
        CombatFleetManagerAPI.AssignmentInfo info = given.get(member);
        return info != null && assignments.contains(info) ? info : null;
    }

    @Override
    public List<CombatFleetManagerAPI.AssignmentInfo> getAllAssignments() {
        return new ArrayList<>(assignments);
    }

    @Override
    public void removeAssignment(CombatFleetManagerAPI.AssignmentInfo assignment) {
        assignments.remove(assignment);
        given.values().removeIf(info -> info == assignment);
    }

    /** Drops waypoints no assignment stands on. */
    @Override
    public void clearEmptyWaypoints() {
        waypoints.removeIf(waypoint -> assignments.stream().noneMatch(info -> info.getTarget() == waypoint));
    }

    @Override
    public AssignmentTargetAPI createWaypoint2(Vector2f location, boolean ally) {
        Waypoint waypoint = new Waypoint(location);
        waypoints.add(waypoint);
        return waypoint;
    }

    @Override
    public CombatFleetManagerAPI.AssignmentInfo createAssignment(CombatAssignmentType type, AssignmentTargetAPI target,
            boolean useCommandPoint) {
        Assignment assignment = new Assignment(type, target);
        assignments.add(assignment);
        return assignment;
    }

    @Override
    public void giveAssignment(DeployedFleetMemberAPI member, CombatFleetManagerAPI.AssignmentInfo assignment,
            boolean useCommandPoint) {
        given.put(member, assignment);
    }

    /** A point on the map that assignments can stand on. */
    public static final class Waypoint implements AssignmentTargetAPI {
        private final Vector2f location;

        Waypoint(Vector2f location) {
            this.location = new Vector2f(location);
        }

        public Vector2f getLocation() {
            return location;
        }
    }

    private static final class Assignment implements CombatFleetManagerAPI.AssignmentInfo {
        private final CombatAssignmentType type;
        private final AssignmentTargetAPI target;

        Assignment(CombatAssignmentType type, AssignmentTargetAPI target) {
            this.type = type;
            this.target = target;
        }

        @Override
        public CombatAssignmentType getType() {
            return type;
        }

        @Override
        public AssignmentTargetAPI getTarget() {
            return target;
        }
    }
}
