/*
 * Part of the stand-in game (the game cannot be had here): the campaign interaction dialog, a
 * panel over the core UI that is the campaign UI's current interaction dialog while it is open. It
 * shows no options of its own (so none are saved aside). Showing custom production opens the
 * purchase popup with the custom production panel; closing the popup closes the dialog.
 */
package standin;

import com.fs.starfarer.api.campaign.CustomProductionPickerDelegate;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.campaign.command.CustomProductionPanel;
import com.fs.starfarer.campaign.command.O00O;
import com.fs.starfarer.ui.interfacenew;

import java.util.ArrayList;
import java.util.List;

public class InteractionDialog extends interfacenew implements InteractionDialogAPI {
    private final CampaignUI campaignUI;
    private final SectorEntityToken target;
    private final List<Object> savedOptions = new ArrayList<>();

    public InteractionDialog(CampaignUI campaignUI, SectorEntityToken target, float width, float height) {
        this.campaignUI = campaignUI;
        this.target = target;
        position.setSize(width, height);
    }

    /** Opens a dialog on the core UI and shows custom production in it. */
    public static InteractionDialog openProduction(CampaignUI campaignUI, interfacenew core) {
        InteractionDialog dialog = new InteractionDialog(campaignUI, null, core.getPosition().getWidth(), core.getPosition().getHeight());
        core.addComponent(dialog);
        dialog.getPosition().inTL(0f, 0f);
        campaignUI.setCurrentInteractionDialog(dialog);
        dialog.showCustomProductionPicker(new CustomProductionPickerDelegate() {
        });
        return dialog;
    }

    @Override
    public SectorEntityToken getInteractionTarget() {
        return target;
    }

    @Override
    public OptionPanelAPI getOptionPanel() {
        return () -> savedOptions;
    }

    public void showCustomProductionPicker(CustomProductionPickerDelegate delegate) {
        float width = Math.min(1800f, position.getWidth());
        float height = Math.min(900f, position.getHeight());
        O00O popup = new O00O(width, height, this::dismiss);
        addComponent(popup);
        popup.getPosition().inTL((position.getWidth() - width) / 2f, (position.getHeight() - height) / 2f);
        popup.show(new CustomProductionPanel(delegate, false, popup.getInnerPanel().getPosition().getWidth(),
                popup.getInnerPanel().getPosition().getHeight()));
    }

    /** Closes the dialog. */
    public void dismiss() {
        if (getParent() != null) getParent().removeComponent(this);
        if (campaignUI.getCurrentInteractionDialog() == this) campaignUI.setCurrentInteractionDialog(null);
    }

    /** Modal: mouse events inside it do not reach what lies below. */
    @Override
    public void processInput(List<InputEventAPI> events) {
        super.processInput(events);
        for (InputEventAPI event : events) {
            if (!event.isConsumed() && event.isMouseEvent() && position.contains(event.getX(), event.getY())) event.consume();
        }
    }

    @Override
    public String describeText() {
        return "interaction dialog";
    }
}
