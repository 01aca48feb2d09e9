/*
 * Stand-in for the game's item list (the game cannot be had here): a panel showing its items (row
 * components) in a scroll panel, in columns of one item width and height with a pad between them.
 * The item list is mutable; repositionItems lays the items out again in their list order. The
 * scroll panel keeps the list's size.
 */
package com.fs.starfarer.ui;

import com.fs.starfarer.api.ui.UIComponentAPI;

import java.util.ArrayList;
import java.util.List;

public class ItemList extends interfacenew {
    private final List<UIComponentAPI> items = new ArrayList<>();
    private final g scroller;
    private int columns = 1;
    private float itemWidth;
    private float itemHeight;
    private float itemPad;

    public ItemList(float width, float height, float itemHeight, float itemPad) {
        position.setSize(width, height);
        this.itemWidth = width;
        this.itemHeight = itemHeight;
        this.itemPad = itemPad;
        scroller = new g(width, height);
        addComponent(scroller);
        scroller.getPosition().inTL(0f, 0f);
    }

    @Override
    protected void positionChanged(com.fs.starfarer.api.ui.PositionAPI position) {
        if (scroller == null) return;
        if (scroller.getPosition().getWidth() != position.getWidth() || scroller.getPosition().getHeight() != position.getHeight()) {
            scroller.getPosition().setSize(position.getWidth(), position.getHeight());
            scroller.getContentContainer().getPosition().setSize(position.getWidth(),
                    Math.max(position.getHeight(), scroller.getContentContainer().getPosition().getHeight()));
        }
    }

    public List<UIComponentAPI> getItems() {
        return items;
    }

    public void addItem(Object item) {
        items.add((UIComponentAPI) item);
        repositionItems();
    }

    public void removeItem(Object item) {
        items.remove(item);
        repositionItems();
    }

    public void clear() {
        items.clear();
        repositionItems();
    }

    /** Drops null entries left in the item list. */
    public void collapseEmptySlots() {
        items.removeIf(java.util.Objects::isNull);
        repositionItems();
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public float getItemWidth() {
        return itemWidth;
    }

    public void setItemWidth(float itemWidth) {
        this.itemWidth = itemWidth;
    }

    public float getItemHeight() {
        return itemHeight;
    }

    public float getItemPad() {
        return itemPad;
    }

    public g getScroller() {
        return scroller;
    }

    public void repositionItems() {
        interfacenew content = (interfacenew) scroller.getContentContainer();
        for (UIComponentAPI child : content.getChildrenCopy()) {
            if (!items.contains(child)) content.removeComponent(child);
        }
        int cols = Math.max(1, columns);
        for (int i = 0; i < items.size(); i++) {
            UIComponentAPI item = items.get(i);
            if (item == null) continue;
            if (!(item instanceof c) || ((c) item).getParent() != content) content.addComponent(item);
            else content.bringComponentToTop(item);
            item.getPosition().setSize(itemWidth, itemHeight);
            item.getPosition().inTL((i % cols) * (itemWidth + itemPad), (i / cols) * (itemHeight + itemPad));
        }
        int rows = (items.size() + cols - 1) / cols;
        scroller.setContentHeight(rows * (itemHeight + itemPad));
    }
}
