/*
 * Stand-in for the tooltip of a row of the game's wing picker (the game cannot be had here): it
 * holds the row's wing spec and shows its name, role, fighters and range.
 */
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.ui.impl.StandardTooltipV2;

public class WingRowTooltip extends StandardTooltipV2 {
    private final FighterWingSpecAPI spec;

    public WingRowTooltip(FighterWingSpecAPI spec, float width) {
        super(width);
        this.spec = spec;
        addPara(spec.getWingName(), 0f);
        addPara(spec.getRole() + ", " + spec.getNumFighters() + " fighters", 3f);
        addPara(String.format("range %.0f, refit %.0f s", spec.getRange(), spec.getRefitTime()), 3f);
    }

    public FighterWingSpecAPI getSpec() {
        return spec;
    }
}
