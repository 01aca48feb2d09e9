/*
 * Stand-in for the game's cargo stack view (the game cannot be had here): one cell of a cargo
 * grid showing a stack (its item and size). It has expired once its stack is empty. A left click
 * goes to the grid's transfer handler.
 */
package com.fs.starfarer.campaign.ui.trade;

import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.ui.c;

import java.util.List;

public class CargoStackView extends c {
    private final CargoDataGridView grid;
    private final CargoStackAPI stack;

    public CargoStackView(CargoDataGridView grid, CargoStackAPI stack) {
        this.grid = grid;
        this.stack = stack;
    }

    public CargoStackAPI getStack() {
        return stack;
    }

    public boolean isExpired() {
        return stack.isNull();
    }

    @Override
    public void processInput(List<InputEventAPI> events) {
        for (InputEventAPI event : events) {
            if (event.isConsumed() || !event.isLMBDownEvent()) continue;
            if (!position.contains(event.getX(), event.getY())) continue;
            event.consume();
            grid.clicked(this);
        }
    }

    /** The item's name. */
    private String name() {
        if (stack.isWeaponStack()) return stack.getWeaponSpecIfWeapon().getWeaponName();
        if (stack.isFighterWingStack()) return stack.getFighterWingSpecIfWing().getWingName();
        if (stack.isSpecialStack()) return stack.getSpecialDataIfSpecial().getId();
        if (stack.isCommodityStack()) return stack.getCommodityId();
        return "?";
    }

    @Override
    public String describeText() {
        return name() + " x" + Math.round(stack.getSize());
    }

    @Override
    public String describeState() {
        return grid.getTransfer().getPickedUpStack() == stack ? "picked up" : null;
    }
}
