/*
 * Stand-in for the game's refit panel (the game cannot be had here): the fleet list on the left
 * (one button per fleet member; a click shows that member in the same ship display), the ship display in the middle and the
 * design display (with its Run simulation button) on the right. Opening a slot shows the weapon
 * picker dialog for it on the dialog parent (the core UI), closing the one open before. The
 * inventory is the player's cargo, from which fitted weapons are taken and to which removed ones
 * go back.
 */
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.ui.Button;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.interfacenew;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class RefitPanel extends interfacenew {
    /** The weapons (or wings) in the player's cargo, by id. */
    public interface Inventory {
        float count(String id);

        void take(String id);

        void put(String id);
    }

    private final interfacenew fleetList = new interfacenew();
    private final DesignDisplay designDisplay = new DesignDisplay(this);
    private final interfacenew dialogParent;
    private final List<WeaponSpecAPI> allWeapons;
    private final Function<FleetMemberAPI, List<WeaponSlotAPI>> slotsOf;
    private final Function<FleetMemberAPI, Integer> baysOf;
    private final Inventory weaponInventory;
    private final Inventory wingInventory;
    private final List<FighterWingSpecAPI> allWings;
    private ShipDisplay shipDisplay;
    private interfacenew openPicker;

    public RefitPanel(List<FleetMemberAPI> members, Function<FleetMemberAPI, List<WeaponSlotAPI>> slotsOf,
                      Function<FleetMemberAPI, Integer> baysOf,
                      interfacenew dialogParent, List<WeaponSpecAPI> allWeapons, List<FighterWingSpecAPI> allWings,
                      Inventory weaponInventory, Inventory wingInventory, float width, float height) {
        this.weaponInventory = weaponInventory;
        this.wingInventory = wingInventory;
        this.allWings = allWings;
        this.dialogParent = dialogParent;
        this.allWeapons = allWeapons;
        this.slotsOf = slotsOf;
        this.baysOf = baysOf;
        position.setSize(width, height);
        addComponent(fleetList);
        fleetList.getPosition().setSize(200f, height).inTL(0f, 0f);
        d fleetTitle = new d("Fleet", null, null);
        fleetList.addComponent(fleetTitle);
        fleetTitle.getPosition().inTL(10f, 10f);
        for (int i = 0; i < members.size(); i++) {
            FleetMemberAPI member = members.get(i);
            Button button = new Button(member.getShipName() + " " + member.getVariant().getHullVariantId(), member, false);
            button.setOnClick(() -> select(member));
            button.getPosition().setSize(180f, 30f);
            fleetList.addComponent(button);
            button.getPosition().inTL(10f, 40f + i * 35f);
        }
        addComponent(designDisplay);
        designDisplay.getPosition().setSize(300f, height).inTL(width - 300f, 0f);
        designDisplay.getRunSimulationButton().getPosition().setSize(200f, 30f).inTL(50f, height - 50f);
        if (!members.isEmpty()) select(members.get(0));
    }

    /** Shows a fleet member in the ship display. */
    public void select(FleetMemberAPI member) {
        closePicker();
        if (shipDisplay != null) {
            shipDisplay.show(member, slotsOf.apply(member), baysOf.apply(member));
            return;
        }
        shipDisplay = new ShipDisplay(member, slotsOf.apply(member), baysOf.apply(member));
        addComponent(shipDisplay);
        shipDisplay.getPosition().setSize(position.getWidth() - 500f, position.getHeight()).inTL(200f, 0f);
        shipDisplay.setRefitPanel(this);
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

    public FleetMemberAPI getMember() {
        return shipDisplay == null ? null : shipDisplay.getMember();
    }

    public Inventory getWeaponInventory() {
        return weaponInventory;
    }

    public Inventory getWingInventory() {
        return wingInventory;
    }

    private void closePicker() {
        if (openPicker instanceof WeaponPickerDialog) ((WeaponPickerDialog) openPicker).dismiss();
        if (openPicker instanceof WingPickerDialog) ((WingPickerDialog) openPicker).dismiss();
        openPicker = null;
    }

    /** Opens the wing picker for a fighter bay button of the ship display. */
    public WingPickerDialog openWingPicker(BayButton bayButton) {
        closePicker();
        WingPickerDialog dialog = new WingPickerDialog(this, dialogParent, bayButton, allWings,
                Math.min(600f, dialogParent.getPosition().getWidth()), Math.min(700f, dialogParent.getPosition().getHeight()));
        dialogParent.addComponent(dialog);
        dialog.getPosition().inTL(bayButton.getPosition().getX() + bayButton.getPosition().getWidth() + 10f, 50f);
        openPicker = dialog;
        return dialog;
    }

    /** Opens the weapon picker for a slot button of the ship display. */
    public WeaponPickerDialog openWeaponPicker(SlotButton slotButton) {
        closePicker();
        WeaponPickerDialog dialog = new WeaponPickerDialog(this, dialogParent, slotButton, allWeapons,
                Math.min(600f, dialogParent.getPosition().getWidth()), Math.min(700f, dialogParent.getPosition().getHeight()));
        dialogParent.addComponent(dialog);
        dialog.getPosition().inTL(slotButton.getPosition().getX() + slotButton.getPosition().getWidth() + 10f, 50f);
        openPicker = dialog;
        return dialog;
    }
}
