/*
 * Stand-in for the game's com.fs.starfarer.api.campaign.SpecialItemData (the game cannot be had
 * here): a special item as held in cargo: the item's id (e.g. "weapon_bp") and its data (for a
 * blueprint, the id of the ship, weapon or wing it teaches).
 */
package com.fs.starfarer.api.campaign;

public class SpecialItemData {
    private final String id;
    private final String data;

    public SpecialItemData(String id, String data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public String getData() {
        return data;
    }
}
