/*
 * Stand-in for the game's cargo grid view (the game cannot be had here): one cell (a stack view)
 * per non-empty stack of a cargo, in rows of a fixed number of columns, inside a scroll panel
 * (scroller). Each frame it makes its views again when the cargo's stacks changed. Clicks on views
 * go to the transfer handler; putting a held stack down moves it to the clicked view's place.
 */
package com.fs.starfarer.campaign.ui.trade;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.ui.g;
import com.fs.starfarer.ui.interfacenew;

import java.util.ArrayList;
import java.util.List;

public class CargoDataGridView extends interfacenew {
    private static final float CELL = 100f;

    private final CargoAPI cargo;
    private final g scroller;
    private final F transfer;
    private final int columns;
    private final List<CargoStackAPI> order = new ArrayList<>();

    public CargoDataGridView(CargoAPI cargo, g scroller, F transfer, int columns) {
        this.cargo = cargo;
        this.scroller = scroller;
        this.transfer = transfer;
        this.columns = columns;
        order.addAll(stacks());
        layoutViews();
    }

    public F getTransfer() {
        return transfer;
    }

    private List<CargoStackAPI> stacks() {
        List<CargoStackAPI> stacks = new ArrayList<>();
        if (cargo != null) for (CargoStackAPI stack : cargo.getStacksCopy()) if (!stack.isNull()) stacks.add(stack);
        return stacks;
    }

    /** Keeps the shown order, drops emptied stacks, adds new ones at the end; makes the views if that changed anything. */
    private void sync() {
        List<CargoStackAPI> current = stacks();
        List<CargoStackAPI> next = new ArrayList<>();
        for (CargoStackAPI stack : order) if (current.contains(stack)) next.add(stack);
        for (CargoStackAPI stack : current) if (!next.contains(stack)) next.add(stack);
        if (next.equals(order)) return;
        order.clear();
        order.addAll(next);
        layoutViews();
    }

    private List<CargoStackView> views() {
        List<CargoStackView> views = new ArrayList<>();
        for (UIComponentAPI child : getChildrenCopy()) if (child instanceof CargoStackView) views.add((CargoStackView) child);
        return views;
    }

    private void layoutViews() {
        for (CargoStackView view : views()) removeComponent(view);
        for (int i = 0; i < order.size(); i++) {
            CargoStackView view = new CargoStackView(this, order.get(i));
            addComponent(view);
            view.getPosition().setSize(CELL, CELL).inTL((i % columns) * CELL, (i / columns) * CELL);
        }
        int rows = Math.max(1, (order.size() + columns - 1) / columns);
        position.setSize(columns * CELL, rows * CELL);
        scroller.setContentHeight(rows * CELL);
    }

    void clicked(CargoStackView view) {
        transfer.clicked(this, view);
    }

    /** Puts a held stack of this grid down at the place of a view of the target grid. */
    void putDown(CargoStackAPI stack, CargoDataGridView target, CargoStackView at) {
        if (target != this || at.getStack() == stack) return;
        order.remove(stack);
        order.add(order.indexOf(at.getStack()), stack);
        layoutViews();
    }

    @Override
    public void advance(float amount) {
        sync();
        super.advance(amount);
    }
}
