/*
 * Stand-in for the game's refit ship display (the game cannot be had here): the ship being refit,
 * as its fleet member's variant, with one button per weapon slot and one per fighter bay of the
 * hull. Fitting a weapon or wing writes it to the variant. Clicking a slot or bay button opens the
 * weapon or wing picker for it. The ship (getShip) is the member's ship as built from the variant,
 * made again when a weapon or wing changes.
 */
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.ui.interfacenew;
import standin.Ship;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShipDisplay extends SlotButtonMap {
    private FleetMemberAPI member;
    private final Map<String, SlotButton> slotButtons = new LinkedHashMap<>();
    private final List<BayButton> bayButtons = new ArrayList<>();
    private RefitPanel refitPanel;
    private ShipAPI ship;

    public ShipDisplay(FleetMemberAPI member, List<WeaponSlotAPI> slots, int bays) {
        show(member, slots, bays);
    }

    /** Shows another fleet member in this same display: its slot and bay buttons replace the old ones. */
    void show(FleetMemberAPI member, List<WeaponSlotAPI> slots, int bays) {
        for (SlotButton button : slotButtons.values()) removeComponent(button);
        for (BayButton button : bayButtons) removeComponent(button);
        slotButtons.clear();
        bayButtons.clear();
        this.member = member;
        for (WeaponSlotAPI slot : slots) {
            if (slot.isBuiltIn() || slot.isDecorative() || slot.isStationModule()) continue;
            slotButtons.put(slot.getId(), new SlotButton(this, slot));
        }
        for (int i = 0; i < bays; i++) bayButtons.add(new BayButton(this, i));
        ship = new Ship(member, member.getVariant(), 0);
        if (refitPanel != null) setRefitPanel(refitPanel);
    }

    void setRefitPanel(RefitPanel refitPanel) {
        this.refitPanel = refitPanel;
        int i = 0;
        for (SlotButton button : slotButtons.values()) {
            addComponent(button);
            button.getPosition().setSize(220f, 30f).inTL(20f + (i % 3) * 230f, 60f + (i / 3) * 40f);
            i++;
        }
        int rows = (slotButtons.size() + 2) / 3;
        for (int b = 0; b < bayButtons.size(); b++) {
            BayButton button = bayButtons.get(b);
            addComponent(button);
            button.getPosition().setSize(220f, 30f).inTL(20f + b * 230f, 80f + rows * 40f);
        }
    }

    public BayButton getBayButton(int index) {
        return index >= 0 && index < bayButtons.size() ? bayButtons.get(index) : null;
    }

    public FighterWingSpecAPI getFittedWing(int index) {
        return member.getVariant().getWing(index);
    }

    public void fitWing(int index, FighterWingSpecAPI spec) {
        member.getVariant().setWingId(index, spec == null ? null : spec.getId());
        ship = new Ship(member, member.getVariant(), 0);
        bayButtons.get(index).refreshText();
    }

    /** The refit panel showing this display (not a getter: the refit panel is found by its tab). */
    public RefitPanel owner() {
        return refitPanel;
    }

    public FleetMemberAPI getMember() {
        return member;
    }

    public ShipAPI getShip() {
        return ship;
    }

    public ShipVariantAPI getCurrentVariant() {
        return member.getVariant();
    }

    /** The click handler of the display's slot buttons: a slot button opens its weapon picker. */
    public void actionPerformed(Object event, Object source) {
        if (source instanceof SlotButton && slotButtons.containsValue(source)) refitPanel.openWeaponPicker((SlotButton) source);
    }

    public SlotButton getSlotButton(String slotId) {
        return slotButtons.get(slotId);
    }

    public WeaponSpecAPI getFitted(String slotId) {
        return member.getVariant().getWeaponSpec(slotId);
    }

    public void fit(String slotId, WeaponSpecAPI spec) {
        if (spec == null) member.getVariant().clearSlot(slotId);
        else member.getVariant().addWeapon(slotId, spec.getWeaponId());
        ship = new Ship(member, member.getVariant(), 0);
        slotButtons.get(slotId).refreshText();
    }

    @Override
    public String describeText() {
        return member.getShipName() + " (" + member.getVariant().getHullVariantId() + ")";
    }
}
