/*
 * Stand-in for the game's internal com.fs.starfarer.campaign.ui.trade.F (the game cannot be had
 * here): the cargo transfer handler of the cargo screen. A click on a stack view picks its stack
 * up (the stack is then picked up); the next click on a stack view puts the held stack down in
 * that view's place.
 */
package com.fs.starfarer.campaign.ui.trade;

import com.fs.starfarer.api.campaign.CargoStackAPI;
import standin.CargoStack;

public class F {
    private CargoStackAPI pickedUpStack;
    private CargoDataGridView source;

    public CargoStackAPI getPickedUpStack() {
        return pickedUpStack;
    }

    private static void mark(CargoStackAPI stack, boolean pickedUp) {
        if (stack instanceof CargoStack) ((CargoStack) stack).setPickedUp(pickedUp);
    }

    /** A stack view was clicked: pick its stack up, or put the held one down in its place. */
    void clicked(CargoDataGridView grid, CargoStackView view) {
        if (pickedUpStack == null) {
            pickedUpStack = view.getStack();
            source = grid;
            mark(pickedUpStack, true);
        } else {
            source.putDown(pickedUpStack, grid, view);
            mark(pickedUpStack, false);
            pickedUpStack = null;
            source = null;
        }
    }
}
