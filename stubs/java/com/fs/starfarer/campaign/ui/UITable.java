/*
 * Stand-in for the game's internal com.fs.starfarer.campaign.ui.UITable (the game cannot be had
 * here): the table made by TooltipMakerAPI.beginTable. Its first child is the header (one column
 * object per column: title button, start and end x, width); below it the item list holds one row
 * button per row. A row (addRow) keeps its data, its labels (one per column) and its cell panels;
 * its button's getButtonPanel is the row. Rows can be disabled, removed and reordered; a row whose
 * button left the item list is gone; a click selects the row and tells the owner. An empty table
 * shows its empty text label.
 */
package com.fs.starfarer.campaign.ui;

import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.ui.Button;
import com.fs.starfarer.ui.ItemList;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.interfacenew;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class UITable extends interfacenew {
    /** The header panel: the column objects and their title buttons. */
    public static class Header extends interfacenew {
        private final List<Column> columns = new ArrayList<>();

        public List<Column> getColumns() {
            return columns;
        }
    }

    /** One column: title button, start and end x within the table, and its width. */
    public static class Column {
        private final ButtonAPI title;
        private float start;
        private float end;
        private String tooltip;

        Column(ButtonAPI title, float start, float end) {
            this.title = title;
            this.start = start;
            this.end = end;
        }

        public ButtonAPI getTitle() {
            return title;
        }
    }

    /** The button of a row; its panel is the row. */
    public static class RowButton extends Button {
        private final Row row;

        RowButton(Row row, String text) {
            super(text, row, false);
            this.row = row;
            setOnClick(() -> {
                row.table.selected = row;
                if (row.table.onRowClicked != null) row.table.onRowClicked.accept(row);
            });
        }

        public Row getButtonPanel() {
            return row;
        }
    }

    /** One row: data, labels and cell panels. */
    public static class Row {
        private final UITable table;
        private final RowButton button;
        private final List<LabelAPI> labels = new ArrayList<>();
        private final List<interfacenew> cols = new ArrayList<>();
        private Object data;
        private boolean enabled = true;

        Row(UITable table, String text) {
            this.table = table;
            this.button = new RowButton(this, text);
        }

        public ButtonAPI getButton() {
            return button;
        }

        public Object getData() {
            return data;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            button.setEnabled(enabled);
        }

        public List<LabelAPI> getLabels() {
            return labels;
        }

        public UIPanelAPI getCol(int index) {
            return cols.get(index);
        }
    }

    private final Header header = new Header();
    private final ItemList list;
    private final List<Row> rows = new ArrayList<>();
    private final d emptyLabel = new d("", null, null);
    private final float rowHeight;
    private Row selected;
    private boolean skipInputProcessing;
    private java.util.function.Consumer<Row> onRowClicked;

    public UITable(float width, float itemHeight, boolean withHeader, Object... columns) {
        this.rowHeight = itemHeight;
        float x = 0f;
        for (int i = 0; i + 1 < columns.length; i += 2) {
            String title = String.valueOf(columns[i]);
            float w = ((Number) columns[i + 1]).floatValue();
            Button titleButton = new Button(title, null, false);
            titleButton.getPosition().setSize(w, itemHeight);
            header.addComponent(titleButton);
            titleButton.getPosition().inTL(x, 0f);
            header.columns.add(new Column(titleButton, x, x + w));
            x += w;
        }
        header.getPosition().setSize(width, withHeader ? itemHeight : 0f);
        addComponent(header);
        header.getPosition().inTL(0f, 0f);
        if (!withHeader) header.setOpacity(0f);
        list = new ItemList(width, itemHeight, itemHeight, 0f);
        addComponent(list);
        list.getPosition().inTL(0f, header.getPosition().getHeight());
        position.setSize(width, header.getPosition().getHeight() + itemHeight);
    }

    public Header getHeader() {
        return header;
    }

    /** The rows still shown (a row whose button left the list is gone). */
    public List<Row> getRows() {
        rows.removeIf(row -> !list.getItems().contains(row.button));
        return rows;
    }

    public ItemList getList() {
        return list;
    }

    public float getItemHeight() {
        return rowHeight;
    }

    /** A row: for each column an alignment, a colour and a text (as in addRow's arguments). */
    public Row addRow(Object... data) {
        List<String> texts = new ArrayList<>();
        List<Color> colors = new ArrayList<>();
        for (Object value : data) {
            if (value instanceof Color) colors.add((Color) value);
            else if (value instanceof String) texts.add((String) value);
            else if (value != null && !(value instanceof Enum)) texts.add(String.valueOf(value));
        }
        Row row = new Row(this, String.join(" | ", texts));
        for (int i = 0; i < header.columns.size(); i++) {
            Column column = header.columns.get(i);
            interfacenew cell = new interfacenew();
            cell.getPosition().setSize(column.end - column.start, rowHeight);
            d label = new d(i < texts.size() ? texts.get(i) : "", null, i < colors.size() ? colors.get(i) : null);
            cell.addComponent(label);
            label.getPosition().inTL(0f, 0f);
            row.cols.add(cell);
            row.labels.add(label);
        }
        rows.add(row);
        list.addItem(row.button);
        emptyLabel.setOpacity(0f);
        return row;
    }

    public void setIdForLastRow(Object id) {
        if (!rows.isEmpty()) rows.get(rows.size() - 1).data = id;
    }

    public void removeRow(Object row) {
        if (rows.remove(row)) list.removeItem(((Row) row).button);
    }

    public void removeItems(List<?> removed) {
        for (Object row : removed) removeRow(row);
    }

    /** Shows the given rows first, in the given order; the others follow in their order. */
    public void reorderItems(List<?> ordered) {
        List<Row> next = new ArrayList<>();
        getRows();
        for (Object row : ordered) if (rows.contains(row) && !next.contains(row)) next.add((Row) row);
        for (Row row : rows) if (!next.contains(row)) next.add(row);
        rows.clear();
        rows.addAll(next);
        list.getItems().clear();
        for (Row row : rows) list.getItems().add(row.button);
        list.repositionItems();
    }

    public void setHeaderTooltip(int column, String text) {
        header.columns.get(column).tooltip = text;
    }

    public void setEmptyText(String text) {
        emptyLabel.setText(text);
        if (emptyLabel.getParent() == null) {
            addComponent(emptyLabel);
            emptyLabel.getPosition().inTL(0f, header.getPosition().getHeight());
        }
        emptyLabel.setOpacity(rows.isEmpty() ? 1f : 0f);
    }

    /** What a click on a row does besides selecting it. */
    public void setOnRowClicked(java.util.function.Consumer<Row> onRowClicked) {
        this.onRowClicked = onRowClicked;
    }

    public Object getSelected() {
        return selected;
    }

    public void setSkipInputProcessing(boolean skip) {
        skipInputProcessing = skip;
    }

    public void suspendRecompute() {
        position.setSuspendRecompute(true);
    }

    public void resumeRecompute() {
        position.setSuspendRecompute(false);
    }

    /** Sizes the table to show all rows. */
    public void autoSizeToRows() {
        autoSizeToHeight(header.getPosition().getHeight() + Math.max(1, rows.size()) * rowHeight);
    }

    public void autoSizeToHeight(float height) {
        position.setSize(position.getWidth(), height);
        list.getPosition().setSize(position.getWidth(), height - header.getPosition().getHeight());
        list.getScroller().getPosition().setSize(position.getWidth(), height - header.getPosition().getHeight());
    }

    @Override
    public void processInput(List<com.fs.starfarer.api.input.InputEventAPI> events) {
        if (!skipInputProcessing) super.processInput(events);
    }
}
