/*
 * Stand-in for the common part of the game's blueprint browsers of the custom production panel
 * (the game cannot be had here): the table (UITable) on top and the tag display M under it (a design
 * group, then size and type groups as the browser has them, each led by its "all" tag),
 * one row per known blueprint that passes the checked tags (row data = the spec's id). Clicking a
 * row adds one of it to the order. A change of the tags makes the rows again (tagsChanged). The
 * select-all buttons (add one of each row / take this browser's items off the order / clear the
 * whole order) are hidden in production mode. The fader shows whether the browser is the one shown.
 */
package com.fs.starfarer.campaign.command;

import com.fs.starfarer.api.util.FaderUtil;
import com.fs.starfarer.campaign.ui.UITable;
import com.fs.starfarer.ui.Button;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.interfacenew;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class BlueprintBrowser extends interfacenew {
    private static final float TAG_WIDTH = 260f;
    private static final float TAG_HEIGHT = 290f;
    private static final float PAD = 10f;
    private static final float BUTTONS = 40f;

    public enum Mode { PRODUCTION, PICKER }

    protected final CustomProductionPanel panel;
    private final Mode mode;
    private final FaderUtil fader = new FaderUtil(0f, 0.25f);
    private final interfacenew tagArea = new interfacenew();
    protected final M tags;
    protected final UITable table;
    protected final Button selectAll = new Button("Add all", "selectAll", false);
    protected final Button unselectAll = new Button("Remove these", "unselectAll", false);
    protected final Button unselectAllReally = new Button("Clear order", "unselectAllReally", false);

    protected BlueprintBrowser(CustomProductionPanel panel, Mode mode, String title, float width, float height,
                               Object... columns) {
        this.panel = panel;
        this.mode = mode;
        position.setSize(width, height);
        addComponent(tagArea);
        tagArea.getPosition().setSize(TAG_WIDTH, TAG_HEIGHT).inTL(0f, height - BUTTONS - TAG_HEIGHT);
        d heading = new d(title, null, null);
        tagArea.addComponent(heading);
        heading.getPosition().inTL(0f, 0f);
        tags = new M(TAG_WIDTH, this::tagsChanged);
        tagArea.addComponent(tags);
        tags.getPosition().inTL(0f, 30f);
        buildTags();

        float tableWidth = width;
        Object[] sized = columns.clone();
        for (int i = 1; i < sized.length; i += 2) sized[i] = ((Number) sized[i]).floatValue() * tableWidth;
        table = new UITable(tableWidth, 25f, true, sized);
        addComponent(table);
        table.getPosition().inTL(0f, 0f);
        table.autoSizeToHeight(height - BUTTONS - TAG_HEIGHT - PAD);
        table.setOnRowClicked(row -> order((String) row.getData()));

        selectAll.setOnClick(() -> {
            for (UITable.Row row : new ArrayList<>(table.getRows())) order((String) row.getData());
        });
        unselectAll.setOnClick(() -> panel.removeFromOrder(this));
        unselectAllReally.setOnClick(panel::clearOrder);
        Button[] buttons = {selectAll, unselectAll, unselectAllReally};
        for (int i = 0; i < buttons.length; i++) {
            addComponent(buttons[i]);
            buttons[i].getPosition().setSize(150f, 30f).inTL(TAG_WIDTH + PAD + i * 160f, height - BUTTONS + 5f);
            if (mode == Mode.PRODUCTION) buttons[i].setOpacity(0f);
        }
        updateTable();
    }

    /** The known blueprints of this browser's kind. */
    protected abstract List<?> known();

    protected abstract String id(Object spec);

    protected abstract String name(Object spec);

    /** The spec's design, or null. */
    protected abstract String design(Object spec);

    /** The groups after the design group, each begun with its "all" tag. */
    protected abstract void buildOtherTags(M tags);

    /** Whether the spec passes the checked size and type tags. */
    protected abstract boolean passesOther(Object spec, Set<String> selected);

    /** The addRow arguments (alignment, colour, text per column) for the spec. */
    protected abstract Object[] row(Object spec);

    protected abstract String allTechs();

    private void buildTags() {
        Set<String> designs = new TreeSet<>();
        for (Object spec : known()) if (design(spec) != null) designs.add(design(spec));
        tags.beginGroup(allTechs());
        for (String design : designs) tags.addTag(design, design);
        buildOtherTags(tags);
    }

    private boolean passes(Object spec, Set<String> selected) {
        String design = design(spec);
        return (design == null || selected.contains(design)) && passesOther(spec, selected);
    }

    /** The tags changed: the rows are made again. */
    public void tagsChanged(M changed) {
        updateTable();
    }

    /** Makes the rows again: the known blueprints that pass the checked tags. */
    public void updateTable() {
        table.removeItems(new ArrayList<>(table.getRows()));
        Set<String> selected = tags.getSelected();
        for (Object spec : known()) {
            if (!passes(spec, selected)) continue;
            table.addRow(row(spec));
            table.setIdForLastRow(id(spec));
        }
        table.setEmptyText("No blueprints match the checked tags");
    }

    private void order(String id) {
        for (Object spec : known()) if (id(spec).equals(id)) panel.addToOrder(this, id, name(spec));
    }

    public FaderUtil getFader() {
        return fader;
    }

    public Mode getMode() {
        return mode;
    }

    /** Shows or hides the browser (its fader and opacity). */
    public void setShown(boolean shown) {
        if (shown) fader.forceIn();
        else fader.forceOut();
        setOpacity(shown ? 1f : 0f);
    }
}
