/*
 * Stand-in for the game's com.fs.starfarer.api.combat.ShipVariantAPI (the game cannot be had here): declarations only, filled in
 * with the members the mod calls.
 */
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.VariantSource;
import com.fs.starfarer.api.loading.WeaponGroupSpec;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import java.util.Collection;
import java.util.List;
import org.json.JSONObject;

/**
 * Declares an editable ship loadout: weapons by slot, weapon groups, fighter wings by index, hull
 * mods, flux vents and capacitors, and module variants, along with cloning and JSON export.
 */
public interface ShipVariantAPI {

    ShipVariantAPI clone();

    String getHullVariantId();

    ShipHullSpecAPI getHullSpec();

    void setHullSpecAPI(ShipHullSpecAPI hullSpec);

    void setSource(VariantSource source);

    void setOriginalVariant(String originalVariant);

    WeaponSlotAPI getSlot(String slotId);

    List<String> getFittedWeaponSlots();

    List<String> getNonBuiltInWeaponSlots();

    String getWeaponId(String slotId);

    WeaponSpecAPI getWeaponSpec(String slotId);

    void addWeapon(String slotId, String weaponId);

    void clearSlot(String slotId);

    List<WeaponGroupSpec> getWeaponGroups();

    void addWeaponGroup(WeaponGroupSpec group);

    List<String> getWings();

    List<String> getNonBuiltInWings();

    String getWingId(int index);

    void setWingId(int index, String wingId);

    FighterWingSpecAPI getWing(int index);

    Collection<String> getHullMods();

    boolean hasHullMod(String id);

    Collection<String> getNonBuiltInHullmods();

    void removeMod(String id);

    void addMod(String id);

    void addPermaMod(String id);

    void setNumFluxCapacitors(int capacitors);

    void setNumFluxVents(int vents);

    List<String> getModuleSlots();

    ShipVariantAPI getModuleVariant(String slotId);

    JSONObject toJSONObject();
}
