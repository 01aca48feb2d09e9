/*
 * Stand-in for the game's weapon slot button on the refit ship display (the game cannot be had
 * here): shows the slot and its fitted weapon; a click goes to its listener, the ship display, which
 * opens the weapon picker. Its button panel is
 * itself: getSlot gives the slot.
 */
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.ui.Button;

public class SlotButton extends Button {
    private final ShipDisplay display;
    private final WeaponSlotAPI slot;

    public SlotButton(ShipDisplay display, WeaponSlotAPI slot) {
        super(slot.getId(), slot, false);
        this.display = display;
        this.slot = slot;
        setOnClick(() -> display.actionPerformed(null, this));
        refreshText();
    }

    public WeaponSlotAPI getSlot() {
        return slot;
    }

    /** The button's listener: the ship display that shows it. */
    public ShipDisplay getListener() {
        return display;
    }

    public SlotButton getButtonPanel() {
        return this;
    }

    /** Whether the pointer lies on the slot itself (the whole button here, where its glow follows the pointer). */
    public boolean exactContainsIfPositionContains() {
        return getGlowFader().isFadingIn() || getGlowFader().isFadedIn();
    }

    void refreshText() {
        WeaponSpecAPI spec = display.getFitted(slot.getId());
        setText(slot.getId() + " " + slot.getSlotSize() + " " + slot.getWeaponType() + ": "
                + (spec == null ? "empty" : spec.getWeaponName()));
    }
}
