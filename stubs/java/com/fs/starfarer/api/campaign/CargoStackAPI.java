/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.CargoStackAPI (the game cannot be had here):
 * one stack of a cargo: its size, its kind (weapon, fighter wing, commodity, special item), the
 * spec behind it, and whether it is empty or picked up by the mouse.
 */
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.econ.CommoditySpecAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

public interface CargoStackAPI {
    float getSize();

    /** True for an empty stack. */
    boolean isNull();

    boolean isPickedUp();

    boolean isWeaponStack();

    boolean isFighterWingStack();

    boolean isCommodityStack();

    boolean isSpecialStack();

    /** The weapon's spec, or null when this is no weapon stack. */
    WeaponSpecAPI getWeaponSpecIfWeapon();

    /** The wing's spec, or null when this is no fighter wing stack. */
    FighterWingSpecAPI getFighterWingSpecIfWing();

    /** The commodity's spec, or null when this is no commodity stack. */
    CommoditySpecAPI getResourceIfResource();

    String getCommodityId();

    /** The special item's spec, or null when this is no special item stack. */
    SpecialItemSpecAPI getSpecialItemSpecIfSpecial();

    /** The special item's data, or null when this is no special item stack. */
    SpecialItemData getSpecialDataIfSpecial();
}
