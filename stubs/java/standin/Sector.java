/*
 * Stand-in for the game's sector (the game cannot be had here): the campaign's scripts, listeners,
 * UI, pause and saved data. Each frame it runs its transient scripts (those that run while paused
 * too, when paused) and drops the ones that are done. Opening a core tab tells the
 * CoreUITabListeners, pauses the sector and makes the tab current.
 */
package standin;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CoreUITabId;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.listeners.CoreUITabListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Sector implements SectorAPI {
    private final CampaignUI campaignUI = new CampaignUI();
    private final ListenerManager listenerManager = new ListenerManager();
    private final List<EveryFrameScript> transientScripts = new ArrayList<>();
    private final Map<String, Object> persistentData = new HashMap<>();
    private final Map<String, SectorEntityToken> entities = new LinkedHashMap<>();
    private CampaignFleetAPI playerFleet;
    private EconomyAPI economy;
    private boolean paused;

    @Override
    public CampaignUI getCampaignUI() {
        return campaignUI;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void addTransientScript(EveryFrameScript script) {
        transientScripts.add(script);
    }

    @Override
    public ListenerManager getListenerManager() {
        return listenerManager;
    }

    @Override
    public Map<String, Object> getPersistentData() {
        return persistentData;
    }

    @Override
    public CampaignFleetAPI getPlayerFleet() {
        return playerFleet;
    }

    public void setPlayerFleet(CampaignFleetAPI playerFleet) {
        this.playerFleet = playerFleet;
    }

    @Override
    public EconomyAPI getEconomy() {
        return economy;
    }

    public void setEconomy(EconomyAPI economy) {
        this.economy = economy;
    }

    @Override
    public SectorEntityToken getEntityById(String id) {
        return entities.get(id);
    }

    /** Opens a core tab (null closes it): listeners first, then the tab is current. */
    public void openCoreTab(CoreUITabId tab) {
        if (tab != null) {
            for (CoreUITabListener listener : listenerManager.getListeners(CoreUITabListener.class)) {
                listener.reportAboutToOpenCoreTab(tab, null);
            }
            paused = true;
        }
        campaignUI.setCurrentCoreTab(tab);
    }

    /** One frame of the campaign's scripts. */
    public void advance(float amount) {
        for (EveryFrameScript script : new ArrayList<>(transientScripts)) {
            if (script.isDone()) continue;
            if (paused && !script.runWhilePaused()) continue;
            script.advance(amount);
        }
        transientScripts.removeIf(EveryFrameScript::isDone);
    }
}
