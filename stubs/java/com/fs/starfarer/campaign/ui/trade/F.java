/*
 * Stand-in for the game's internal com.fs.starfarer.campaign.ui.trade.F (the game cannot be had
 * here): the cargo transfer handler of the cargo screen. A click on a stack view picks its stack
 * up; the next click on a stack view puts the held stack down in that view's place.
 */
package com.fs.starfarer.campaign.ui.trade;

import com.fs.starfarer.api.campaign.CargoStackAPI;

public class F {
    private CargoStackAPI pickedUpStack;
    private CargoDataGridView source;

    public CargoStackAPI getPickedUpStack() {
        return pickedUpStack;
    }

    /** A stack view was clicked: pick its stack up, or put the held one down in its place. */
    void clicked(CargoDataGridView grid, CargoStackView view) {
        if (pickedUpStack == null) {
            pickedUpStack = view.getStack();
            source = grid;
        } else {
            source.putDown(pickedUpStack, grid, view);
            pickedUpStack = null;
            source = null;
        }
    }
}
