/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.SpecialItemSpecAPI (the game cannot be had
 * here): the spec of a special item kind (SettingsAPI.getSpecialItemSpec(id)): icon, description
 * and base price.
 */
package com.fs.starfarer.api.campaign;

public interface SpecialItemSpecAPI {
    String getIconName();

    String getDesc();

    float getBasePrice();
}
