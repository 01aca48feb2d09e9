/*
 * Stand-in for the game's campaign fleet (the game cannot be had here): its members and its cargo.
 */
package standin;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;

public class Fleet implements CampaignFleetAPI {
    private final FleetData fleetData = new FleetData();
    private final Cargo cargo = new Cargo(false);

    @Override
    public FleetData getFleetData() {
        return fleetData;
    }

    @Override
    public Cargo getCargo() {
        return cargo;
    }
}
