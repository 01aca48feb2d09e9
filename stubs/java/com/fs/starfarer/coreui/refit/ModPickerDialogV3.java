/*
 * Stand-in for the game's hull mod picker dialog of the refit screen (the game cannot be had here),
 * with the members the mod looks up on it. Its inner panel holds the design section (the tag
 * display M: a design group, then the hull mod type group, each led by its "all" tag) and beside it
 * the table (UITable; columns hull mod, design, cost, type; one row per hull mod that the ship can
 * show, is not on the variant yet and passes the checked tags; row data = the spec). Below sits the
 * mods display, whose mods widget lists the variant's hull mods and has the add, build-in and back
 * buttons. Clicking an enabled row installs its hull mod on the variant (built in, in perm mode).
 * The dialog is modal: mouse events inside it do not reach what lies below. It closes once the
 * refit tab is closed.
 */
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.campaign.command.M;
import com.fs.starfarer.campaign.ui.UITable;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.interfacenew;
import standin.CoreUI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ModPickerDialogV3 extends interfacenew {
    private static final float MODS_HEIGHT = 60f;
    private static final float SECTION_WIDTH = 260f;
    private static final float PAD = 10f;
    static final String ALL_DESIGNS = "All designs";
    static final String ALL_TYPES = "All types";

    private final RefitPanel refitPanel;
    private final interfacenew dialogParent;
    private final interfacenew innerPanel = new interfacenew();
    private final interfacenew designSection = new interfacenew();
    private final interfacenew tagsPanel = new interfacenew();
    private final M tags;
    private final UITable table;
    private final ModDisplay modDisplay;
    private boolean permMode;
    private boolean dismissed;

    public ModPickerDialogV3(RefitPanel refitPanel, interfacenew dialogParent, float width, float height) {
        this.refitPanel = refitPanel;
        this.dialogParent = dialogParent;
        position.setSize(width, height);
        float innerHeight = height - MODS_HEIGHT;
        addComponent(innerPanel);
        innerPanel.getPosition().setSize(width, innerHeight).inTL(0f, 0f);

        innerPanel.addComponent(designSection);
        designSection.getPosition().setSize(SECTION_WIDTH, innerHeight - 2 * PAD).inTL(PAD, PAD);
        designSection.addComponent(tagsPanel);
        tagsPanel.getPosition().setSize(SECTION_WIDTH, innerHeight - 2 * PAD).inTL(0f, 0f);
        d heading = new d("Designs and types", null, null);
        tagsPanel.addComponent(heading);
        heading.getPosition().inTL(0f, 0f);
        tags = new M(SECTION_WIDTH, changed -> updateTable());
        tagsPanel.addComponent(tags);
        tags.getPosition().inTL(0f, 30f);
        buildTags();

        float tableWidth = width - SECTION_WIDTH - 3 * PAD;
        table = new UITable(tableWidth, 25f, true,
                "Hull mod", tableWidth * 0.46f, "Design", tableWidth * 0.2f,
                "Cost", tableWidth * 0.12f, "Type", tableWidth * 0.22f);
        innerPanel.addComponent(table);
        table.getPosition().inTL(SECTION_WIDTH + 2 * PAD, PAD);
        table.autoSizeToHeight(innerHeight - 2 * PAD);
        table.setOnRowClicked(this::tableRowSelected);

        modDisplay = new ModDisplay(this, width, MODS_HEIGHT);
        addComponent(modDisplay);
        modDisplay.getPosition().inTL(0f, innerHeight);
        syncUIWithVariant();
    }

    private ShipDisplay display() {
        return refitPanel.getShipDisplay();
    }

    ShipVariantAPI variant() {
        return (ShipVariantAPI) display().getCurrentVariant();
    }

    ShipAPI ship() {
        return (ShipAPI) display().getShip();
    }

    /** The hull mods the picker offers: those the core UI's plugin has available. */
    List<HullModSpecAPI> candidates() {
        return ((CoreUI) refitPanel.getCoreUI()).getPlugin().getAvailableHullMods();
    }

    private void buildTags() {
        Set<String> designs = new TreeSet<>();
        Set<String> types = new TreeSet<>();
        for (HullModSpecAPI spec : candidates()) {
            if (spec.getManufacturer() != null) designs.add(spec.getManufacturer());
            if (spec.getUiTags() != null) types.addAll(spec.getUiTags());
        }
        tags.beginGroup(ALL_DESIGNS);
        for (String design : designs) tags.addTag(design, design);
        tags.beginGroup(ALL_TYPES);
        for (String type : types) tags.addTag(type, type);
    }

    private boolean passesTags(HullModSpecAPI spec) {
        Set<String> selected = tags.getSelected();
        if (spec.getManufacturer() != null && !selected.contains(spec.getManufacturer())) return false;
        Set<String> uiTags = spec.getUiTags();
        if (uiTags == null || uiTags.isEmpty()) return true;
        for (String tag : uiTags) if (selected.contains(tag)) return true;
        return false;
    }

    /** Opens the picker for the refit panel's ship, centred on the dialog parent. */
    public static ModPickerDialogV3 open(RefitPanel refitPanel, interfacenew dialogParent) {
        float width = Math.min(1100f, dialogParent.getPosition().getWidth());
        float height = Math.min(720f, dialogParent.getPosition().getHeight());
        ModPickerDialogV3 dialog = new ModPickerDialogV3(refitPanel, dialogParent, width, height);
        dialogParent.addComponent(dialog);
        dialog.getPosition().inTL((dialogParent.getPosition().getWidth() - width) / 2f,
                (dialogParent.getPosition().getHeight() - height) / 2f);
        return dialog;
    }

    public RefitPanel getRefitPanel() {
        return refitPanel;
    }

    public UIPanelAPI getDialogParent() {
        return dialogParent;
    }

    public boolean isPermMode() {
        return permMode;
    }

    public void setPermMode(boolean permMode) {
        this.permMode = permMode;
        updateTable();
    }

    /** Whether the hull mod shows for the ship (every one does while the ship is not built). */
    public boolean isApplicable(HullModSpecAPI spec, ShipAPI ship) {
        return ship == null || spec.getEffect() == null || spec.getEffect().showInRefitScreenModPickerFor(ship);
    }

    public boolean canInstall(HullModSpecAPI spec, ShipAPI ship) {
        return isApplicable(spec, ship) && !variant().hasHullMod(spec.getId());
    }

    private int cost(HullModSpecAPI spec) {
        switch (variant().getHullSpec().getHullSize()) {
            case FRIGATE: return spec.getFrigateCost();
            case DESTROYER: return spec.getDestroyerCost();
            case CRUISER: return spec.getCruiserCost();
            default: return spec.getCapitalCost();
        }
    }

    /** Makes the rows again: the hull mods not on the variant that pass the checked tags. */
    public void updateTable() {
        table.removeItems(new ArrayList<>(table.getRows()));
        ShipAPI ship = ship();
        for (HullModSpecAPI spec : candidates()) {
            if (variant().hasHullMod(spec.getId()) || !passesTags(spec)) continue;
            boolean installable = canInstall(spec, ship);
            Color color = installable ? Color.WHITE : Color.GRAY;
            UITable.Row row = table.addRow(Alignment.LMID, color, spec.getDisplayName(),
                    Alignment.MID, color, spec.getManufacturer() == null ? "-" : spec.getManufacturer(),
                    Alignment.MID, color, String.valueOf(cost(spec)),
                    Alignment.MID, color, spec.getUiTags() == null ? "" : String.join(", ", spec.getUiTags()));
            table.setIdForLastRow(spec);
            row.setEnabled(installable);
        }
        table.setEmptyText("No hull mods match the checked designs and types");
    }

    /** The same rows, made from the checked tags; the scroll position is kept when asked. */
    public void syncTableToEffectiveStandardModFilters(boolean keepScroll) {
        if (keepScroll) table.getList().getScroller().saveVerticalScrollState();
        updateTable();
        if (keepScroll) table.getList().getScroller().restoreVerticalScrollState();
    }

    /** Lays the tags out again in their stored width; when asked, makes the rows again too. */
    public void updateTags(boolean refreshTable) {
        tags.layout();
        if (refreshTable) updateTable();
    }

    /** A row was clicked: its hull mod goes on the variant (built in, in perm mode). */
    public void tableRowSelected(UITable.Row row) {
        HullModSpecAPI spec = (HullModSpecAPI) row.getData();
        if (!row.isEnabled() || !canInstall(spec, ship())) return;
        if (permMode) variant().addPermaMod(spec.getId());
        else variant().addMod(spec.getId());
        syncUIWithVariant();
    }

    /** Shows the variant's hull mods in the mods widget and makes the rows again. */
    public void syncUIWithVariant() {
        modDisplay.getMods().refresh();
        updateTable();
    }

    /** Takes the dialog off the screen. */
    public void dismiss() {
        if (dismissed) return;
        dismissed = true;
        dialogParent.removeComponent(this);
    }

    /** Closes once its refit panel has left the dialog parent (the refit tab was closed). */
    @Override
    public void advance(float amount) {
        UIPanelAPI up = refitPanel;
        while (up != null && up != dialogParent) up = up instanceof interfacenew ? ((interfacenew) up).getParent() : null;
        if (up == null) {
            dismiss();
            return;
        }
        super.advance(amount);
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
        return "hull mod picker" + (permMode ? " (build in)" : "");
    }
}
