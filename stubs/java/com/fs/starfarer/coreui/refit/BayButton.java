/*
 * Stand-in for the game's fighter bay button on the refit ship display (the game cannot be had
 * here): shows the bay and its wing (its custom data); a click opens the wing picker. Its button
 * panel is itself.
 */
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.ui.Button;

public class BayButton extends Button {
    private final ShipDisplay display;
    private final int index;

    public BayButton(ShipDisplay display, int index) {
        super("bay " + index, null, false);
        this.display = display;
        this.index = index;
        setOnClick(() -> display.owner().openWingPicker(this));
        refreshText();
    }

    public int getIndex() {
        return index;
    }

    public BayButton getButtonPanel() {
        return this;
    }

    public boolean exactContainsIfPositionContains() {
        return getGlowFader().isFadingIn() || getGlowFader().isFadedIn();
    }

    void refreshText() {
        FighterWingSpecAPI wing = display.getFittedWing(index);
        setCustomData(wing);
        setText("bay " + index + ": " + (wing == null ? "empty" : wing.getWingName()));
    }
}
