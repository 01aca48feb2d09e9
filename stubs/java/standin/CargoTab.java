/*
 * Part of the stand-in game (the game cannot be had here): the campaign's cargo core tab, showing
 * the player fleet's cargo as a cargo grid in a scroll panel, with one transfer handler. It stays
 * on the core UI while the cargo tab is the current core tab.
 */
package standin;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CoreUITabId;
import com.fs.starfarer.campaign.ui.trade.CargoDataGridView;
import com.fs.starfarer.campaign.ui.trade.F;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.g;
import com.fs.starfarer.ui.interfacenew;

public class CargoTab extends interfacenew {
    private final Sector sector;

    public CargoTab(Sector sector, float width, float height) {
        this.sector = sector;
        position.setSize(width, height);
        d title = new d("Cargo", null, null);
        addComponent(title);
        title.getPosition().inTL(20f, 10f);
        g scroller = new g(800f, height - 60f);
        addComponent(scroller);
        scroller.getPosition().inTL(20f, 40f);
        CampaignFleetAPI fleet = sector.getPlayerFleet();
        CargoDataGridView grid = new CargoDataGridView(fleet == null ? null : fleet.getCargo(), scroller, new F(), 8);
        scroller.setContent(grid);
    }

    /** Opens the tab on the core UI (in place of one already open). */
    public static CargoTab open(Sector sector, interfacenew core) {
        for (com.fs.starfarer.api.ui.UIComponentAPI child : core.getChildrenCopy()) {
            if (child instanceof CargoTab) core.removeComponent(child);
        }
        CargoTab tab = new CargoTab(sector, core.getPosition().getWidth(), core.getPosition().getHeight() - 40f);
        core.addComponent(tab);
        tab.getPosition().inTL(0f, 40f);
        return tab;
    }

    /** Leaves the core UI once another core tab (or none) is current. */
    @Override
    public void advance(float amount) {
        if (sector.getCampaignUI().getCurrentCoreTab() != CoreUITabId.CARGO) {
            if (getParent() != null) getParent().removeComponent(this);
            return;
        }
        super.advance(amount);
    }
}
