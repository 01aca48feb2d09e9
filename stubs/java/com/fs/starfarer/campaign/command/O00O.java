/*
 * Stand-in for the game's internal com.fs.starfarer.campaign.command.O00O (the game cannot be had
 * here): the popup that shows the custom production panel in an interaction dialog. Its inner
 * panel holds the content; below it the confirm and cancel buttons. Confirming places the order
 * (a campaign message) and closes it, cancelling closes it; closing tells the owner. It is modal:
 * mouse events inside it do not reach what lies below.
 */
package com.fs.starfarer.campaign.command;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.ui.Button;
import com.fs.starfarer.ui.interfacenew;

import java.util.List;

public class O00O extends interfacenew {
    private static final float PAD = 10f;
    private static final float BUTTONS = 50f;

    private final interfacenew innerPanel = new interfacenew();
    private final Button confirm = new Button("Confirm", "confirm", false);
    private final Button cancel = new Button("Cancel", "cancel", false);
    private final Runnable onClose;
    private CustomProductionPanel production;
    private boolean closed;

    public O00O(float width, float height, Runnable onClose) {
        this.onClose = onClose;
        addComponent(innerPanel);
        addComponent(confirm);
        addComponent(cancel);
        confirm.setOnClick(() -> {
            String order = production == null ? "" : production.describeOrder();
            if (!order.isEmpty()) Global.getSector().getCampaignUI().addMessage("Custom production ordered: " + order);
            close();
        });
        cancel.setOnClick(this::close);
        setSize(width, height);
    }

    /** Shows the custom production panel in the inner panel. */
    public void show(CustomProductionPanel panel) {
        production = panel;
        innerPanel.addComponent(panel);
        panel.getPosition().inTL(0f, 0f);
    }

    public UIPanelAPI getInnerPanel() {
        return innerPanel;
    }

    /** Sizes the popup; the inner panel takes all but the pad and the button row. */
    public void setSize(float width, float height) {
        position.setSize(width, height);
        innerPanel.getPosition().setSize(width - 2 * PAD, height - BUTTONS - 2 * PAD).inTL(PAD, PAD);
        confirm.getPosition().setSize(150f, 30f).inTL(width - 2 * 160f - PAD, height - BUTTONS + 5f);
        cancel.getPosition().setSize(150f, 30f).inTL(width - 160f - PAD, height - BUTTONS + 5f);
    }

    /** Modal: mouse events inside it do not reach what lies below. */
    @Override
    public void processInput(List<InputEventAPI> events) {
        super.processInput(events);
        for (InputEventAPI event : events) {
            if (!event.isConsumed() && event.isMouseEvent() && position.contains(event.getX(), event.getY())) event.consume();
        }
    }

    public void close() {
        if (closed) return;
        closed = true;
        if (getParent() != null) getParent().removeComponent(this);
        if (onClose != null) onClose.run();
    }
}
