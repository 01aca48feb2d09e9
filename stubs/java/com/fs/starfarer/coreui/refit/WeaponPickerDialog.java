/*
 * Stand-in for the game's weapon picker dialog of the refit screen (the game cannot be had here),
 * with the members the mod looks up on it: the inner panel holds a header (the slot and the mounted
 * weapon), one item list of rows (one per weapon that fits the slot and passes the filters; each
 * row's tooltip holds its spec) and one filter panel of check boxes (0-2 damage kinds, 3-5
 * availability: inventory, public market, black market; the stand-in has no markets, so only the
 * player's cargo supplies weapons). Clicking a row fits its weapon to the slot (taken from the
 * cargo; the weapon it replaces goes back) and dismisses the dialog (dismiss; notifyDialogDismssed, the
 * game's call after a dialog over it closed, only lays the list out again). width and height are the dialog's size, as the mod expects.
 * The filter panel lies under the header, the list under the filter panel; the list is the inner
 * panel's last child.
 */
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.ui.Button;
import com.fs.starfarer.ui.ItemList;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.interfacenew;

import java.util.ArrayList;
import java.util.List;

public class WeaponPickerDialog extends interfacenew {
    private static final float HEADER = 60f;
    private static final float FILTERS = 60f;

    private final RefitPanel refitPanel;
    private final interfacenew dialogParent;
    private final SlotButton slotButton;
    private final WeaponSlotAPI slot;
    private final List<WeaponSpecAPI> allWeapons;
    private final interfacenew innerPanel = new interfacenew();
    private ItemList list;
    private final PickerFilterPanel filterPanel;
    private final d header;
    private float width;
    private float height;
    private boolean shifted;
    private Object tooltipForCurr;
    private WeaponSpecAPI picked;
    private boolean dismissed;

    public WeaponPickerDialog(RefitPanel refitPanel, interfacenew dialogParent, SlotButton slotButton,
                              List<WeaponSpecAPI> allWeapons, float width, float height) {
        this.refitPanel = refitPanel;
        this.dialogParent = dialogParent;
        this.slotButton = slotButton;
        this.slot = slotButton.getSlot();
        this.allWeapons = allWeapons;
        this.width = width;
        this.height = height;
        position.setSize(width, height);
        addComponent(innerPanel);
        innerPanel.getPosition().setSize(width, height).inTL(0f, 0f);
        WeaponSpecAPI mounted = getOther();
        header = new d(slot.getId() + " (" + slot.getSlotSize() + " " + slot.getWeaponType() + "), mounted: "
                + (mounted == null ? "none" : mounted.getWeaponName()), null, null);
        innerPanel.addComponent(header);
        header.getPosition().setSize(width, HEADER).inTL(0f, 0f);
        filterPanel = new PickerFilterPanel(this::notifyFilterChanged, PickerFilterPanel.WEAPON_FILTERS, width, FILTERS);
        innerPanel.addComponent(filterPanel);
        filterPanel.getPosition().inTL(0f, HEADER);
        list = new ItemList(width, height - HEADER - FILTERS, 40f, 2f);
        innerPanel.addComponent(list);
        list.getPosition().inTL(0f, HEADER + FILTERS);
        recreateItems();
    }

    private boolean passes(WeaponSpecAPI spec) {
        if (!slot.weaponFits(spec)) return false;
        boolean available = filterPanel.isChecked(3) && refitPanel.getWeaponInventory().count(spec.getWeaponId()) > 0f;
        if (!available) return false;
        DamageType type = spec.getDamageType();
        if (type == DamageType.KINETIC) return filterPanel.isChecked(0);
        if (type == DamageType.HIGH_EXPLOSIVE) return filterPanel.isChecked(1);
        return filterPanel.isChecked(2);
    }

    private void recreateItems() {
        list.clear();
        for (WeaponSpecAPI spec : allWeapons) {
            if (!passes(spec)) continue;
            int count = (int) refitPanel.getWeaponInventory().count(spec.getWeaponId());
            Button row = new Button(spec.getWeaponName() + " x" + count, spec, false);
            row.setTooltip(0f, new WeaponRowTooltip(spec, list.getItemWidth()));
            row.setOnClick(() -> pick(spec));
            list.getItems().add(row);
        }
        list.repositionItems();
    }

    private void pick(WeaponSpecAPI spec) {
        picked = spec;
        WeaponSpecAPI old = getOther();
        if (old != null) refitPanel.getWeaponInventory().put(old.getWeaponId());
        refitPanel.getWeaponInventory().take(spec.getWeaponId());
        refitPanel.getShipDisplay().fit(slot.getId(), spec);
        dismiss();
    }

    public UIPanelAPI getInnerPanel() {
        return innerPanel;
    }

    public WeaponSpecAPI getPickedWeaponSpec() {
        return picked;
    }

    /** The weapon mounted in the slot, or null. */
    public WeaponSpecAPI getOther() {
        return refitPanel.getShipDisplay().getFitted(slot.getId());
    }

    public boolean isCompareMode() {
        return shifted && tooltipForCurr != null;
    }

    public ButtonAPI getSlotButton() {
        return slotButton;
    }

    public UIPanelAPI getDialogParent() {
        return dialogParent;
    }

    public RefitPanel getRefitPanel() {
        return refitPanel;
    }

    /** The filters changed: the items are made again. */
    public void notifyFilterChanged() {
        recreateItems();
    }

    public void safeRecreateItems() {
        recreateItems();
    }

    public void resetScrollerScroll() {
        list.getScroller().setYOffset(0f);
    }

    /**
     * Makes the outer elements again at the dialog's width and height fields: a new list (its items
     * made again) under the header and filters, which are resized.
     */
    public void recreateOuterElements() {
        position.setSize(width, height);
        innerPanel.getPosition().setSize(width, height);
        header.getPosition().setSize(width, HEADER);
        innerPanel.removeComponent(list);
        innerPanel.removeComponent(filterPanel);
        innerPanel.addComponent(filterPanel);
        filterPanel.getPosition().setSize(width, FILTERS).inTL(0f, HEADER);
        list = new ItemList(width, height - HEADER - FILTERS, 40f, 2f);
        innerPanel.addComponent(list);
        list.getPosition().inTL(0f, HEADER + FILTERS);
        recreateItems();
    }

    /** A dialog shown over this one was dismissed: the list is laid out again. */
    public void notifyDialogDismssed() {
        list.repositionItems();
    }

    /** Closes the dialog with an option (1: cancelled), picking nothing. */
    public void dismiss(int option) {
        dismiss();
    }

    /** Takes the dialog off the screen. */
    public void dismiss() {
        if (dismissed) return;
        dismissed = true;
        dialogParent.removeComponent(this);
    }

    @Override
    public String describeText() {
        return "weapon picker for " + slot.getId();
    }
}
