/*
 * Stand-in for the game's fleet data (the game cannot be had here): the members of a fleet, in
 * order (the first is the flagship).
 */
package standin;

import com.fs.starfarer.api.fleet.FleetDataAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.ArrayList;
import java.util.List;

public class FleetData implements FleetDataAPI {
    private final List<FleetMemberAPI> members = new ArrayList<>();

    public void addFleetMember(FleetMemberAPI member) {
        members.add(member);
    }

    public void removeFleetMember(FleetMemberAPI member) {
        members.remove(member);
    }

    @Override
    public List<FleetMemberAPI> getMembersListCopy() {
        return new ArrayList<>(members);
    }
}
