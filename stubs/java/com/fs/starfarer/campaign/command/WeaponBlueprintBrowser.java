/*
 * Stand-in for the game's weapon blueprint browser of the custom production panel (the game cannot
 * be had here): the known weapons, with design, size (small, medium, large) and type (ballistic,
 * energy, missile) tags; the tag texts sit in the fields the mod reads by name.
 */
package com.fs.starfarer.campaign.command;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.ui.Alignment;

import java.awt.Color;
import java.util.List;
import java.util.Set;

public class WeaponBlueprintBrowser extends BlueprintBrowser {
    public static final String ALL_TECHS = "All designs";
    public static final String ALL_SIZES = "All sizes";
    public static final String ALL_TYPES = "All types";
    public static final String SMALL = "Small";
    public static final String MEDIUM = "Medium";
    public static final String LARGE = "Large";
    public static final String BALLISTIC = "Ballistic";
    public static final String ENERGY = "Energy";
    public static final String MISSILE = "Missile";

    public WeaponBlueprintBrowser(CustomProductionPanel panel, Mode mode, float width, float height) {
        super(panel, mode, "Weapons", width, height,
                "Weapon", 0.34f, "Size", 0.14f, "Type", 0.16f, "Design", 0.2f, "Cost", 0.16f);
    }

    public List<WeaponSpecAPI> getKnownWeapons() {
        return Global.getSettings().getAllWeaponSpecs();
    }

    @Override
    protected List<?> known() {
        return getKnownWeapons();
    }

    @Override
    protected String id(Object spec) {
        return ((WeaponSpecAPI) spec).getWeaponId();
    }

    @Override
    protected String name(Object spec) {
        return ((WeaponSpecAPI) spec).getWeaponName();
    }

    @Override
    protected String design(Object spec) {
        return ((WeaponSpecAPI) spec).getManufacturer();
    }

    @Override
    protected String allTechs() {
        return ALL_TECHS;
    }

    @Override
    protected void buildOtherTags(M tags) {
        tags.beginGroup(ALL_SIZES);
        for (String size : new String[]{SMALL, MEDIUM, LARGE}) tags.addTag(size, size);
        tags.beginGroup(ALL_TYPES);
        for (String type : new String[]{BALLISTIC, ENERGY, MISSILE}) tags.addTag(type, type);
    }

    private static String size(WeaponSpecAPI weapon) {
        WeaponAPI.WeaponSize size = weapon.getSize();
        return size == WeaponAPI.WeaponSize.SMALL ? SMALL : size == WeaponAPI.WeaponSize.MEDIUM ? MEDIUM : LARGE;
    }

    /** The type tag of the weapon; other types have none. */
    private static String type(WeaponSpecAPI weapon) {
        WeaponAPI.WeaponType type = weapon.getType();
        if (type == WeaponAPI.WeaponType.BALLISTIC) return BALLISTIC;
        if (type == WeaponAPI.WeaponType.ENERGY) return ENERGY;
        if (type == WeaponAPI.WeaponType.MISSILE) return MISSILE;
        return null;
    }

    @Override
    protected boolean passesOther(Object spec, Set<String> selected) {
        WeaponSpecAPI weapon = (WeaponSpecAPI) spec;
        String type = type(weapon);
        return selected.contains(size(weapon)) && (type == null || selected.contains(type));
    }

    @Override
    protected Object[] row(Object spec) {
        WeaponSpecAPI weapon = (WeaponSpecAPI) spec;
        String type = type(weapon);
        return new Object[]{Alignment.LMID, Color.WHITE, weapon.getWeaponName(),
                Alignment.MID, Color.WHITE, size(weapon),
                Alignment.MID, Color.WHITE, type == null ? String.valueOf(weapon.getType()) : type,
                Alignment.MID, Color.WHITE, weapon.getManufacturer() == null ? "-" : weapon.getManufacturer(),
                Alignment.MID, Color.WHITE, String.format("%.0f", weapon.getBaseValue())};
    }
}
