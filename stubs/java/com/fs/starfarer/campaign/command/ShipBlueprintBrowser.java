/*
 * Stand-in for the game's ship blueprint browser of the custom production panel (the game cannot
 * be had here): the known hulls, with design, size (frigates ... capital ships) and type (combat,
 * phase, carriers, civilian) tags; the tag texts sit in the fields the mod reads by name.
 */
package com.fs.starfarer.campaign.command;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.ui.Alignment;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ShipBlueprintBrowser extends BlueprintBrowser {
    public static final String ALL_TECHS = "All designs";
    public static final String ALL_SIZES = "All sizes";
    public static final String ALL_TYPES = "All types";
    public static final String FRIGATES = "Frigates";
    public static final String DESTROYERS = "Destroyers";
    public static final String CRUISERS = "Cruisers";
    public static final String CAPITALS = "Capital ships";
    public static final String COMBAT_SHIPS = "Combat";
    public static final String PHASE_SHIPS = "Phase";
    public static final String CARRIERS = "Carriers";
    public static final String CIVILIAN = "Civilian";

    public ShipBlueprintBrowser(CustomProductionPanel panel, Mode mode, float width, float height) {
        super(panel, mode, "Ships", width, height, "Hull", 0.4f, "Size", 0.2f, "Design", 0.2f, "Supplies/mo", 0.2f);
    }

    /** Every ship hull (fighter hulls are not ship blueprints). */
    public List<ShipHullSpecAPI> getKnownHulls() {
        List<ShipHullSpecAPI> hulls = new ArrayList<>();
        for (ShipHullSpecAPI hull : Global.getSettings().getAllShipHullSpecs()) {
            if (hull.getHullSize() != ShipAPI.HullSize.FIGHTER) hulls.add(hull);
        }
        return hulls;
    }

    @Override
    protected List<?> known() {
        return getKnownHulls();
    }

    @Override
    protected String id(Object spec) {
        return ((ShipHullSpecAPI) spec).getHullId();
    }

    @Override
    protected String name(Object spec) {
        return ((ShipHullSpecAPI) spec).getHullName();
    }

    @Override
    protected String design(Object spec) {
        return ((ShipHullSpecAPI) spec).getManufacturer();
    }

    @Override
    protected String allTechs() {
        return ALL_TECHS;
    }

    @Override
    protected void buildOtherTags(M tags) {
        tags.beginGroup(ALL_SIZES);
        for (String size : new String[]{FRIGATES, DESTROYERS, CRUISERS, CAPITALS}) tags.addTag(size, size);
        tags.beginGroup(ALL_TYPES);
        for (String type : new String[]{COMBAT_SHIPS, PHASE_SHIPS, CARRIERS, CIVILIAN}) tags.addTag(type, type);
    }

    private static String size(ShipHullSpecAPI hull) {
        ShipAPI.HullSize size = hull.getHullSize();
        if (size == ShipAPI.HullSize.FRIGATE) return FRIGATES;
        if (size == ShipAPI.HullSize.DESTROYER) return DESTROYERS;
        if (size == ShipAPI.HullSize.CRUISER) return CRUISERS;
        if (size == ShipAPI.HullSize.CAPITAL_SHIP) return CAPITALS;
        return null;
    }

    /** A phase civilian hull shows under either tag; otherwise every type the hull has must be checked. */
    @Override
    protected boolean passesOther(Object spec, Set<String> selected) {
        ShipHullSpecAPI hull = (ShipHullSpecAPI) spec;
        String size = size(hull);
        if (size != null && !selected.contains(size)) return false;
        boolean phase = hull.isPhase() || hull.getHints().contains(ShipHullSpecAPI.ShipTypeHints.PHASE);
        boolean civilian = hull.isCivilianNonCarrier();
        boolean carrier = hull.isCarrier();
        if (phase && civilian && !selected.contains(PHASE_SHIPS) && !selected.contains(CIVILIAN)) return false;
        if (phase && !civilian && !selected.contains(PHASE_SHIPS)) return false;
        if (civilian && !phase && !selected.contains(CIVILIAN)) return false;
        if (carrier && !selected.contains(CARRIERS)) return false;
        return phase || civilian || carrier || selected.contains(COMBAT_SHIPS);
    }

    @Override
    protected Object[] row(Object spec) {
        ShipHullSpecAPI hull = (ShipHullSpecAPI) spec;
        String size = size(hull);
        return new Object[]{Alignment.LMID, Color.WHITE, hull.getHullName(),
                Alignment.MID, Color.WHITE, size == null ? "-" : size,
                Alignment.MID, Color.WHITE, hull.getManufacturer() == null ? "-" : hull.getManufacturer(),
                Alignment.MID, Color.WHITE, String.format("%.0f", hull.getSuppliesPerMonth())};
    }
}
