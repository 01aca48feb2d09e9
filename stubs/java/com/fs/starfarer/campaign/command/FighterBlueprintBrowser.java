/*
 * Stand-in for the game's fighter blueprint browser of the custom production panel (the game
 * cannot be had here): the known fighter wings, with design (the wing's hull's) and type (fighters,
 * bombers, interceptors, other) tags; the tag texts sit in the fields the mod reads by name.
 */
package com.fs.starfarer.campaign.command;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.WingRole;
import com.fs.starfarer.api.ui.Alignment;

import java.awt.Color;
import java.util.List;
import java.util.Set;

/**
 * In this stub every fighter wing spec in the settings counts as known; a wing with no variant has
 * no design, so it passes any design tags and shows "-", and any role other than fighter, bomber
 * or interceptor falls under Other.
 */
public class FighterBlueprintBrowser extends BlueprintBrowser {
    public static final String ALL_TECHS = "All designs";
    public static final String ALL_TYPES = "All types";
    public static final String FIGHTER = "Fighters";
    public static final String BOMBER = "Bombers";
    public static final String INTERCEPTOR = "Interceptors";
    public static final String OTHER = "Other";

    public FighterBlueprintBrowser(CustomProductionPanel panel, Mode mode, float width, float height) {
        super(panel, mode, "Fighters", width, height, "Wing", 0.4f, "Type", 0.2f, "Design", 0.2f, "Cost", 0.2f);
    }

    public List<FighterWingSpecAPI> getKnownFighters() {
        return Global.getSettings().getAllFighterWingSpecs();
    }

    @Override
    protected List<?> known() {
        return getKnownFighters();
    }

    @Override
    protected String id(Object spec) {
        return ((FighterWingSpecAPI) spec).getId();
    }

    @Override
    protected String name(Object spec) {
        return ((FighterWingSpecAPI) spec).getWingName();
    }

    @Override
    protected String design(Object spec) {
        FighterWingSpecAPI wing = (FighterWingSpecAPI) spec;
        return wing.getVariant() == null ? null : wing.getVariant().getHullSpec().getManufacturer();
    }

    @Override
    protected String allTechs() {
        return ALL_TECHS;
    }

    @Override
    protected void buildOtherTags(M tags) {
        tags.beginGroup(ALL_TYPES);
        for (String type : new String[]{FIGHTER, BOMBER, INTERCEPTOR, OTHER}) tags.addTag(type, type);
    }

    private static String type(FighterWingSpecAPI wing) {
        WingRole role = wing.getRole();
        if (role == WingRole.FIGHTER) return FIGHTER;
        if (role == WingRole.BOMBER) return BOMBER;
        if (role == WingRole.INTERCEPTOR) return INTERCEPTOR;
        return OTHER;
    }

    @Override
    protected boolean passesOther(Object spec, Set<String> selected) {
        return selected.contains(type((FighterWingSpecAPI) spec));
    }

    @Override
    protected Object[] row(Object spec) {
        FighterWingSpecAPI wing = (FighterWingSpecAPI) spec;
        String design = design(wing);
        return new Object[]{Alignment.LMID, Color.WHITE, wing.getWingName(),
                Alignment.MID, Color.WHITE, type(wing),
                Alignment.MID, Color.WHITE, design == null ? "-" : design,
                Alignment.MID, Color.WHITE, String.format("%.0f", wing.getBaseValue())};
    }
}
