/*
 * Stand-in for the game's com.fs.starfarer.loading.specs.HullVariantSpec (the game cannot be had
 * here): the game's implementation of ShipVariantAPI (the mod casts variants to it). A variant is a
 * hull spec with weapons by slot, weapon groups, wings by bay, hull mods (perma mods among them),
 * flux vents and capacitors and module variants by station slot; it is read from and written as
 * the JSON of a .variant file. Specs of weapons and wings are looked up in the settings.
 */
package com.fs.starfarer.loading.specs;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.VariantSource;
import com.fs.starfarer.api.loading.WeaponGroupSpec;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps fitted weapons as a map from slot id to weapon id, and weapon groups hold only slot ids,
 * so fromJSON fills both from each group's "weapons" object, while toJSONObject writes each
 * group's fitted slots back and adds one extra non-autofire group for fitted slots that no group
 * lists. The wing list starts with the hull's built-in wings, read by reflection from a
 * getBuiltInWings method (empty if the hull class has none). getNonBuiltInWings, and so the saved
 * "wings", skips that many leading entries. addPermaMod puts an id in both hull mods and perma
 * mods, and the hull mods it saves leave out the hull's built-in ones. Weapon and wing specs are
 * looked up in the settings on each call, not stored.
 */
public class HullVariantSpec implements ShipVariantAPI {
    private final String variantId;
    private ShipHullSpecAPI hullSpec;
    private VariantSource source;
    private String originalVariant;
    private final Map<String, String> weapons = new LinkedHashMap<>();
    private final List<WeaponGroupSpec> weaponGroups = new ArrayList<>();
    private final List<String> wings = new ArrayList<>();
    private final Set<String> hullMods = new LinkedHashSet<>();
    private final Set<String> permaMods = new LinkedHashSet<>();
    private final Map<String, ShipVariantAPI> modules = new LinkedHashMap<>();
    private int fluxCapacitors;
    private int fluxVents;

    public HullVariantSpec(String variantId, ShipHullSpecAPI hullSpec) {
        this.variantId = variantId;
        this.hullSpec = hullSpec;
        wings.addAll(builtInWings(hullSpec));
    }

    @SuppressWarnings("unchecked")
    private static List<String> builtInWings(ShipHullSpecAPI hull) {
        try {
            return (List<String>) hull.getClass().getMethod("getBuiltInWings").invoke(hull);
        } catch (ReflectiveOperationException e) {
            return new ArrayList<>();
        }
    }

    /** A variant from the JSON of a .variant file; the hull and module variants come from the settings. */
    public static HullVariantSpec fromJSON(JSONObject json) {
        HullVariantSpec variant = new HullVariantSpec(json.getString("variantId"),
                Global.getSettings().getHullSpec(json.getString("hullId")));
        JSONArray groups = json.optJSONArray("weaponGroups");
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                WeaponGroupSpec spec = new WeaponGroupSpec();
                spec.setAutofireOnByDefault(group.optBoolean("autofire", false));
                JSONObject groupWeapons = group.optJSONObject("weapons");
                if (groupWeapons != null) {
                    for (String slot : groupWeapons.keySet()) {
                        variant.weapons.put(slot, groupWeapons.getString(slot));
                        spec.addSlot(slot);
                    }
                }
                variant.weaponGroups.add(spec);
            }
        }
        JSONArray wingIds = json.optJSONArray("wings");
        if (wingIds != null) for (int i = 0; i < wingIds.length(); i++) variant.wings.add(wingIds.getString(i));
        JSONArray mods = json.optJSONArray("hullMods");
        if (mods != null) for (int i = 0; i < mods.length(); i++) variant.hullMods.add(mods.getString(i));
        JSONArray perma = json.optJSONArray("permaMods");
        if (perma != null) {
            for (int i = 0; i < perma.length(); i++) variant.addPermaMod(perma.getString(i));
        }
        variant.fluxCapacitors = json.optInt("fluxCapacitors", 0);
        variant.fluxVents = json.optInt("fluxVents", 0);
        JSONObject moduleJson = json.optJSONObject("modules");
        if (moduleJson != null) {
            for (String slot : moduleJson.keySet()) {
                variant.modules.put(slot, Global.getSettings().getVariant(moduleJson.getString(slot)));
            }
        }
        return variant;
    }

    @Override
    public HullVariantSpec clone() {
        HullVariantSpec copy = new HullVariantSpec(variantId, hullSpec);
        copy.wings.clear();
        copy.source = source;
        copy.originalVariant = originalVariant;
        copy.weapons.putAll(weapons);
        copy.weaponGroups.addAll(weaponGroups);
        copy.wings.addAll(wings);
        copy.hullMods.addAll(hullMods);
        copy.permaMods.addAll(permaMods);
        for (Map.Entry<String, ShipVariantAPI> module : modules.entrySet()) copy.modules.put(module.getKey(), module.getValue().clone());
        copy.fluxCapacitors = fluxCapacitors;
        copy.fluxVents = fluxVents;
        return copy;
    }

    @Override public String getHullVariantId() { return variantId; }
    @Override public ShipHullSpecAPI getHullSpec() { return hullSpec; }
    @Override public void setHullSpecAPI(ShipHullSpecAPI hullSpec) { this.hullSpec = hullSpec; }
    @Override public void setSource(VariantSource source) { this.source = source; }
    @Override public void setOriginalVariant(String originalVariant) { this.originalVariant = originalVariant; }
    @Override public WeaponSlotAPI getSlot(String slotId) { return hullSpec.getWeaponSlotAPI(slotId); }
    @Override public List<String> getFittedWeaponSlots() { return new ArrayList<>(weapons.keySet()); }

    @Override
    public List<String> getNonBuiltInWeaponSlots() {
        List<String> ids = new ArrayList<>();
        for (String id : weapons.keySet()) {
            WeaponSlotAPI slot = getSlot(id);
            if (slot == null || !slot.isBuiltIn()) ids.add(id);
        }
        return ids;
    }

    @Override public String getWeaponId(String slotId) { return weapons.get(slotId); }

    @Override
    public WeaponSpecAPI getWeaponSpec(String slotId) {
        String id = weapons.get(slotId);
        return id == null ? null : Global.getSettings().getWeaponSpec(id);
    }

    @Override public void addWeapon(String slotId, String weaponId) { weapons.put(slotId, weaponId); }
    @Override public void clearSlot(String slotId) { weapons.remove(slotId); }
    @Override public List<WeaponGroupSpec> getWeaponGroups() { return weaponGroups; }
    @Override public void addWeaponGroup(WeaponGroupSpec group) { weaponGroups.add(group); }
    @Override public List<String> getWings() { return new ArrayList<>(wings); }

    @Override
    public List<String> getNonBuiltInWings() {
        List<String> builtIn = builtInWings(hullSpec);
        return new ArrayList<>(wings.subList(Math.min(builtIn.size(), wings.size()), wings.size()));
    }

    @Override public String getWingId(int index) { return index < wings.size() ? wings.get(index) : null; }

    @Override
    public void setWingId(int index, String wingId) {
        while (wings.size() <= index) wings.add(null);
        wings.set(index, wingId);
    }

    @Override
    public FighterWingSpecAPI getWing(int index) {
        String id = getWingId(index);
        return id == null ? null : Global.getSettings().getFighterWingSpec(id);
    }

    @Override
    public Collection<String> getHullMods() {
        Set<String> all = new LinkedHashSet<>(hullSpec.getBuiltInMods());
        all.addAll(hullMods);
        return all;
    }

    @Override public boolean hasHullMod(String id) { return getHullMods().contains(id); }

    @Override
    public Collection<String> getNonBuiltInHullmods() {
        Set<String> own = new LinkedHashSet<>(hullMods);
        own.removeAll(hullSpec.getBuiltInMods());
        return own;
    }

    @Override
    public void removeMod(String id) {
        hullMods.remove(id);
        permaMods.remove(id);
    }

    @Override public void addMod(String id) { hullMods.add(id); }

    @Override
    public void addPermaMod(String id) {
        hullMods.add(id);
        permaMods.add(id);
    }

    @Override public void setNumFluxCapacitors(int capacitors) { fluxCapacitors = capacitors; }
    @Override public void setNumFluxVents(int vents) { fluxVents = vents; }
    @Override public List<String> getModuleSlots() { return new ArrayList<>(modules.keySet()); }
    @Override public ShipVariantAPI getModuleVariant(String slotId) { return modules.get(slotId); }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("variantId", variantId);
        json.put("hullId", hullSpec.getHullId());
        JSONArray groups = new JSONArray();
        Set<String> grouped = new LinkedHashSet<>();
        for (WeaponGroupSpec group : weaponGroups) {
            JSONObject groupWeapons = new JSONObject();
            for (String slot : group.getSlots()) {
                if (weapons.containsKey(slot)) groupWeapons.put(slot, weapons.get(slot));
                grouped.add(slot);
            }
            groups.put(new JSONObject().put("weapons", groupWeapons).put("autofire", group.isAutofireOnByDefault()));
        }
        JSONObject rest = new JSONObject();
        for (Map.Entry<String, String> weapon : weapons.entrySet()) {
            if (!grouped.contains(weapon.getKey())) rest.put(weapon.getKey(), weapon.getValue());
        }
        if (!rest.isEmpty()) groups.put(new JSONObject().put("weapons", rest).put("autofire", false));
        json.put("weaponGroups", groups);
        json.put("wings", new JSONArray(getNonBuiltInWings()));
        json.put("hullMods", new JSONArray(getNonBuiltInHullmods()));
        json.put("permaMods", new JSONArray(permaMods));
        json.put("fluxCapacitors", fluxCapacitors);
        json.put("fluxVents", fluxVents);
        JSONObject moduleJson = new JSONObject();
        for (Map.Entry<String, ShipVariantAPI> module : modules.entrySet()) {
            moduleJson.put(module.getKey(), module.getValue().getHullVariantId());
        }
        json.put("modules", moduleJson);
        return json;
    }

    @Override
    public String toString() {
        return variantId;
    }
}
