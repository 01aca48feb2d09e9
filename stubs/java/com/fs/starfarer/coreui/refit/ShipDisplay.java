/*
 * Stand-in for the game's refit ship display (the game cannot be had here): the ship being refit
 * with one button per weapon slot; the weapon fitted to each slot is kept here (slot id ->
 * weapon spec). Clicking a slot button opens the weapon picker for it.
 */
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.ui.interfacenew;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShipDisplay extends interfacenew {
    private final String hullName;
    private final Map<String, WeaponSpecAPI> fitted = new LinkedHashMap<>();
    private final Map<String, SlotButton> slotButtons = new LinkedHashMap<>();
    private RefitPanel refitPanel;
    private Object ship;
    private Object currentVariant;

    public ShipDisplay(String hullName, List<WeaponSlotAPI> slots) {
        this.hullName = hullName;
        for (WeaponSlotAPI slot : slots) {
            SlotButton button = new SlotButton(this, slot);
            slotButtons.put(slot.getId(), button);
        }
    }

    void setRefitPanel(RefitPanel refitPanel) {
        this.refitPanel = refitPanel;
        int i = 0;
        for (SlotButton button : slotButtons.values()) {
            addComponent(button);
            button.getPosition().setSize(160f, 30f).inTL(20f + (i % 3) * 170f, 60f + (i / 3) * 40f);
            i++;
        }
    }

    public RefitPanel getRefitPanel() {
        return refitPanel;
    }

    public String getHullName() {
        return hullName;
    }

    /** The ship in combat form (none until the stand-in builds ships from variants). */
    public Object getShip() {
        return ship;
    }

    public Object getCurrentVariant() {
        return currentVariant;
    }

    public SlotButton getSlotButton(String slotId) {
        return slotButtons.get(slotId);
    }

    public WeaponSpecAPI getFitted(String slotId) {
        return fitted.get(slotId);
    }

    public void fit(String slotId, WeaponSpecAPI spec) {
        if (spec == null) fitted.remove(slotId);
        else fitted.put(slotId, spec);
        slotButtons.get(slotId).refreshText();
    }

    @Override
    public String describeText() {
        return hullName;
    }
}
