/*
 * Stand-in for the game's wing picker dialog of the refit screen (the game cannot be had here),
 * with the members the mod looks up on it: the inner panel holds a header (the bay and its wing),
 * one item list of rows (one per wing that passes the filters; each row's tooltip holds its spec)
 * and one filter panel of check boxes (0-2 roles, 3-5 availability: inventory, public market, black
 * market; the stand-in has no markets, so only the player's cargo supplies wings). Clicking a row
 * fits its wing to the bay (taken from the cargo; the wing it replaces goes back) and dismisses the
 * dialog (dismiss; notifyDialogDismssed, the game's call after a dialog over it closed, only lays the
 * list out again). width and height are the dialog's size, as the mod expects. The filter panel lies under
 * the header, the list under the filter panel; the list is the inner panel's last child.
 */
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.loading.WingRole;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.ui.Button;
import com.fs.starfarer.ui.ItemList;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.interfacenew;

import java.util.ArrayList;
import java.util.List;

public class WingPickerDialog extends interfacenew {
    private static final float HEADER = 60f;
    private static final float FILTERS = 60f;

    private final RefitPanel refitPanel;
    private final interfacenew dialogParent;
    private final BayButton bayButton;
    private final int wingIndex;
    private final FighterWingSpecAPI current;
    private final List<FighterWingSpecAPI> allWings;
    private final interfacenew innerPanel = new interfacenew();
    private ItemList list;
    private final PickerFilterPanel filterPanel;
    private final d header;
    private float width;
    private float height;
    private boolean shifted;
    private Object tooltipForCurr;
    private FighterWingSpecAPI picked;
    private boolean dismissed;

    public WingPickerDialog(RefitPanel refitPanel, interfacenew dialogParent, BayButton bayButton,
                              List<FighterWingSpecAPI> allWings, float width, float height) {
        this.refitPanel = refitPanel;
        this.dialogParent = dialogParent;
        this.bayButton = bayButton;
        this.wingIndex = bayButton.getIndex();
        this.current = refitPanel.getShipDisplay().getFittedWing(wingIndex);
        this.allWings = allWings;
        this.width = width;
        this.height = height;
        position.setSize(width, height);
        addComponent(innerPanel);
        innerPanel.getPosition().setSize(width, height).inTL(0f, 0f);
        FighterWingSpecAPI mounted = getOther();
        header = new d("bay " + wingIndex + ", wing: "
                + (mounted == null ? "none" : mounted.getWingName()), null, null);
        innerPanel.addComponent(header);
        header.getPosition().setSize(width, HEADER).inTL(0f, 0f);
        filterPanel = new PickerFilterPanel(this::notifyFilterChanged, PickerFilterPanel.WING_FILTERS, width, FILTERS);
        innerPanel.addComponent(filterPanel);
        filterPanel.getPosition().inTL(0f, HEADER);
        list = new ItemList(width, height - HEADER - FILTERS, 40f, 2f);
        innerPanel.addComponent(list);
        list.getPosition().inTL(0f, HEADER + FILTERS);
        recreateItems();
    }

    private boolean passes(FighterWingSpecAPI spec) {
        boolean available = filterPanel.isChecked(3) && refitPanel.getWingInventory().count(spec.getId()) > 0f;
        if (!available) return false;
        WingRole role = spec.getRole();
        if (role == WingRole.FIGHTER || role == WingRole.INTERCEPTOR) return filterPanel.isChecked(0);
        if (role == WingRole.BOMBER) return filterPanel.isChecked(1);
        return filterPanel.isChecked(2);
    }

    private void recreateItems() {
        list.clear();
        for (FighterWingSpecAPI spec : allWings) {
            if (!passes(spec)) continue;
            int count = (int) refitPanel.getWingInventory().count(spec.getId());
            Button row = new Button(spec.getWingName() + " x" + count, spec, false);
            row.setTooltip(0f, new WingRowTooltip(spec, list.getItemWidth()));
            row.setOnClick(() -> pick(spec));
            list.getItems().add(row);
        }
        list.repositionItems();
    }

    private void pick(FighterWingSpecAPI spec) {
        picked = spec;
        FighterWingSpecAPI old = getOther();
        if (old != null) refitPanel.getWingInventory().put(old.getId());
        refitPanel.getWingInventory().take(spec.getId());
        refitPanel.getShipDisplay().fitWing(wingIndex, spec);
        dismiss();
    }

    public UIPanelAPI getInnerPanel() {
        return innerPanel;
    }

    public FighterWingSpecAPI getPickedFighterSpec() {
        return picked;
    }

    /** The wing in the bay, or null. */
    public FighterWingSpecAPI getOther() {
        return refitPanel.getShipDisplay().getFittedWing(wingIndex);
    }

    public boolean isCompareMode() {
        return shifted && tooltipForCurr != null;
    }

    public int getWingIndex() {
        return wingIndex;
    }

    public ButtonAPI getSlotButton() {
        return bayButton;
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

    /** Takes the dialog off the screen. */
    public void dismiss() {
        if (dismissed) return;
        dismissed = true;
        dialogParent.removeComponent(this);
    }

    @Override
    public String describeText() {
        return "wing picker for bay " + wingIndex;
    }
}
