/*
 * Stand-in for the tooltip of a row of the game's weapon picker (the game cannot be had here): it
 * holds the row's weapon spec and shows its name, size, type, damage per second and range.
 */
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.ui.impl.StandardTooltipV2;

public class WeaponRowTooltip extends StandardTooltipV2 {
    private final WeaponSpecAPI spec;

    public WeaponRowTooltip(WeaponSpecAPI spec, float width) {
        super(width);
        this.spec = spec;
        addPara(spec.getWeaponName(), 0f);
        addPara(spec.getSize() + " " + spec.getType() + ", " + spec.getDamageType(), 3f);
        addPara(String.format("%.0f DPS, range %.0f", spec.getDerivedStats().getDps(), spec.getMaxRange()), 3f);
    }

    public WeaponSpecAPI getSpec() {
        return spec;
    }
}
