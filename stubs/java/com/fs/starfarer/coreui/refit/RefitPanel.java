/*
 * Stand-in for the game's refit panel (the game cannot be had here): the fleet list on the left,
 * the ship display in the middle and the design display (with its Run simulation button) on the
 * right. Opening a slot shows the weapon picker dialog for it on the dialog parent (the core UI).
 */
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.ui.Button;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.interfacenew;

import java.util.List;

public class RefitPanel extends interfacenew {
    private final interfacenew fleetList = new interfacenew();
    private final ShipDisplay shipDisplay;
    private final interfacenew designDisplay = new interfacenew();
    private final interfacenew dialogParent;
    private final List<WeaponSpecAPI> allWeapons;
    private Object member;

    public RefitPanel(ShipDisplay shipDisplay, interfacenew dialogParent, List<WeaponSpecAPI> allWeapons,
                      float width, float height) {
        this.shipDisplay = shipDisplay;
        this.dialogParent = dialogParent;
        this.allWeapons = allWeapons;
        shipDisplay.setRefitPanel(this);
        position.setSize(width, height);
        addComponent(fleetList);
        fleetList.getPosition().setSize(200f, height).inTL(0f, 0f);
        d fleetTitle = new d("Fleet", null, null);
        fleetList.addComponent(fleetTitle);
        fleetTitle.getPosition().inTL(10f, 10f);
        addComponent(shipDisplay);
        shipDisplay.getPosition().setSize(width - 500f, height).inTL(200f, 0f);
        addComponent(designDisplay);
        designDisplay.getPosition().setSize(300f, height).inTL(width - 300f, 0f);
        Button simulation = new Button("Run simulation", "simulation", false);
        simulation.getPosition().setSize(200f, 30f);
        designDisplay.addComponent(simulation);
        simulation.getPosition().inTL(50f, height - 50f);
    }

    /** The core UI the refit panel shows its dialogs on. */
    public UIPanelAPI getCoreUI() {
        return dialogParent;
    }

    public ShipDisplay getShipDisplay() {
        return shipDisplay;
    }

    public UIPanelAPI getFleetList() {
        return fleetList;
    }

    public UIPanelAPI getDesignDisplay() {
        return designDisplay;
    }

    public Object getMember() {
        return member;
    }

    public void setMember(Object member) {
        this.member = member;
    }

    /** Opens the weapon picker for a slot button of the ship display. */
    public WeaponPickerDialog openWeaponPicker(SlotButton slotButton) {
        WeaponPickerDialog dialog = new WeaponPickerDialog(this, dialogParent, slotButton, allWeapons,
                Math.min(600f, dialogParent.getPosition().getWidth()), Math.min(700f, dialogParent.getPosition().getHeight()));
        dialogParent.addComponent(dialog);
        dialog.getPosition().inTL(slotButton.getPosition().getX() + slotButton.getPosition().getWidth() + 10f, 50f);
        return dialog;
    }
}
