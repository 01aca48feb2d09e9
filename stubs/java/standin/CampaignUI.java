/*
 * Stand-in for the game's campaign UI (the game cannot be had here): the open core tab and the
 * messages shown. Opening a core tab pauses the sector and tells the CoreUITabListeners first.
 */
package standin;

import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.CoreUITabId;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;

import java.util.ArrayList;
import java.util.List;

public class CampaignUI implements CampaignUIAPI {
    private final List<String> messages = new ArrayList<>();
    private CoreUITabId currentCoreTab;
    private InteractionDialogAPI interactionDialog;

    @Override
    public CoreUITabId getCurrentCoreTab() {
        return currentCoreTab;
    }

    public void setCurrentCoreTab(CoreUITabId tab) {
        currentCoreTab = tab;
    }

    @Override
    public InteractionDialogAPI getCurrentInteractionDialog() {
        return interactionDialog;
    }

    public void setCurrentInteractionDialog(InteractionDialogAPI dialog) {
        interactionDialog = dialog;
    }

    @Override
    public void addMessage(String text) {
        messages.add(text);
        System.out.println("message: " + text);
    }

    public List<String> getMessages() {
        return messages;
    }
}
