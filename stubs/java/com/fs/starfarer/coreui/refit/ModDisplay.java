/*
 * Stand-in for the part of the game's hull mod picker dialog that shows the ship's hull mods (the
 * game cannot be had here): a panel holding the mods widget, which the mod reaches through getMods.
 */
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.ui.interfacenew;

public class ModDisplay extends interfacenew {
    private final ModWidget mods;

    public ModDisplay(ModPickerDialogV3 dialog, float width, float height) {
        position.setSize(width, height);
        mods = new ModWidget(dialog, width, height);
        addComponent(mods);
        mods.getPosition().inTL(0f, 0f);
    }

    public ModWidget getMods() {
        return mods;
    }
}
