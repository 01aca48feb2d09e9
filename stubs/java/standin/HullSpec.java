/*
 * Stand-in for the game's hull spec (the game cannot be had here): one row of
 * data/hulls/ship_data.csv (core or an enabled mod) with its hull file data/hulls/<id>.ship (size,
 * sprite, weapon slots, built-in hull mods and wings, hints). A skin (data/hulls/skins/<id>.skin)
 * is a hull spec of its base hull with its own id, name, manufacturer and tags.
 */
package standin;

import com.fs.starfarer.api.ModSpecAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HullSpec implements ShipHullSpecAPI, Cloneable {
    private final String id;
    private final JSONObject row;
    private final JSONObject ship;
    private final String shipFilePath;
    private final ModSpecAPI sourceMod;
    private final String name;
    private final String manufacturer;
    private final Set<String> tags = new LinkedHashSet<>();
    private final EnumSet<ShipTypeHints> hints = EnumSet.noneOf(ShipTypeHints.class);
    private final Map<String, WeaponSlotAPI> slots = new LinkedHashMap<>();
    private final List<String> builtInMods = new ArrayList<>();
    private final List<String> builtInWings = new ArrayList<>();
    private ShipAPI.HullSize hullSize;

    public HullSpec(JSONObject row, JSONObject ship, String shipFilePath, ModSpecAPI sourceMod) {
        this(row.getString("id"), row, ship, shipFilePath, sourceMod, null);
    }

    /** A hull spec; skin (may be null) overrides the id, name, manufacturer and tags of the base hull. */
    public HullSpec(String id, JSONObject row, JSONObject ship, String shipFilePath, ModSpecAPI sourceMod, JSONObject skin) {
        this.id = id;
        this.row = row;
        this.ship = ship;
        this.shipFilePath = shipFilePath;
        this.sourceMod = sourceMod;
        this.name = skin != null && skin.has("hullName") ? skin.getString("hullName") : row.optString("name", id);
        this.hullSize = ShipAPI.HullSize.valueOf(ship.optString("hullSize", "FRIGATE"));
        this.manufacturer = skin != null && skin.has("tech") ? skin.getString("tech") : row.optString("tech/manufacturer", null);
        for (String tag : row.optString("tags").split(",")) if (!tag.isBlank()) tags.add(tag.trim());
        if (skin != null) {
            JSONArray skinTags = skin.optJSONArray("tags");
            if (skinTags != null) for (int i = 0; i < skinTags.length(); i++) tags.add(skinTags.getString(i));
        }
        for (String hint : row.optString("hints").split(",")) if (!hint.isBlank()) hints.add(ShipTypeHints.valueOf(hint.trim()));
        JSONArray slotsJson = ship.optJSONArray("weaponSlots");
        if (slotsJson != null) {
            for (int i = 0; i < slotsJson.length(); i++) {
                WeaponSlot slot = new WeaponSlot(slotsJson.getJSONObject(i));
                slots.put(slot.getId(), slot);
            }
        }
        JSONArray mods = ship.optJSONArray("builtInMods");
        if (mods != null) for (int i = 0; i < mods.length(); i++) builtInMods.add(mods.getString(i));
        JSONArray wings = ship.optJSONArray("builtInWings");
        if (wings != null) for (int i = 0; i < wings.length(); i++) builtInWings.add(wings.getString(i));
    }

    private float f(String column) {
        return (float) row.optDouble(column, 0.0);
    }

    @Override public ModSpecAPI getSourceMod() { return sourceMod; }
    @Override public String getHullId() { return id; }
    @Override public String getHullName() { return name; }

    @Override
    public String getNameWithDesignationWithDashClass() {
        String designation = row.optString("designation", "");
        return name + "-class" + (designation.isBlank() ? "" : " " + designation);
    }

    @Override public String getHullNameWithDashClass() { return name + "-class"; }
    @Override public ShipAPI.HullSize getHullSize() { return hullSize; }

    /** The game's hull specs clone themselves; the copy's size can then be changed alone. */
    @Override
    public HullSpec clone() {
        try {
            return (HullSpec) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setHullSize(ShipAPI.HullSize hullSize) { this.hullSize = hullSize; }
    @Override public String getManufacturer() { return manufacturer; }
    @Override public String getSpriteName() { return ship.optString("spriteName", null); }
    @Override public String getShipFilePath() { return shipFilePath; }
    @Override public EnumSet<ShipTypeHints> getHints() { return hints; }
    @Override public Set<String> getTags() { return tags; }
    @Override public boolean hasTag(String tag) { return tags.contains(tag); }
    @Override public List<String> getBuiltInMods() { return builtInMods; }

    public List<String> getBuiltInWings() {
        return builtInWings;
    }

    public List<WeaponSlotAPI> getAllWeaponSlotsCopy() {
        return new ArrayList<>(slots.values());
    }

    public int getFighterBays() {
        return row.optInt("fighter bays", 0);
    }

    public float getFleetPoints() {
        return f("fleet pts");
    }

    public int getOrdnancePoints() {
        return row.optInt("ordnance points", 0);
    }

    public float getBaseValue() {
        return f("base value");
    }

    @Override public boolean isPhase() { return hints.contains(ShipTypeHints.PHASE); }
    @Override public boolean isCivilianNonCarrier() { return hints.contains(ShipTypeHints.CIVILIAN) && !isCarrier(); }
    @Override public boolean isCarrier() { return hints.contains(ShipTypeHints.CARRIER) || getFighterBays() > 0; }
    @Override public float getHitpoints() { return f("hitpoints"); }
    @Override public float getArmorRating() { return f("armor rating"); }
    @Override public float getFluxCapacity() { return f("max flux"); }
    @Override public float getFluxDissipation() { return f("flux dissipation"); }
    @Override public float getBaseShieldFluxPerDamageAbsorbed() { return f("shield efficiency"); }

    @Override
    public ShieldSpecAPI getShieldSpec() {
        return new ShieldSpecAPI() {
            @Override public float getFluxPerDamageAbsorbed() { return f("shield efficiency"); }
            @Override public float getUpkeepCost() { return f("shield upkeep"); }
            @Override public float getArc() { return f("shield arc"); }
            @Override public float getPhaseCost() { return f("phase cost"); }
            @Override public float getPhaseUpkeep() { return f("phase upkeep"); }
        };
    }

    @Override
    public EngineSpecAPI getEngineSpec() {
        return new EngineSpecAPI() {
            @Override public float getMaxSpeed() { return f("max speed"); }
            @Override public float getAcceleration() { return f("acceleration"); }
            @Override public float getDeceleration() { return f("deceleration"); }
            @Override public float getMaxTurnRate() { return f("max turn rate"); }
            @Override public float getTurnAcceleration() { return f("turn acceleration"); }
        };
    }

    @Override public float getCollisionRadius() { return (float) ship.optDouble("collisionRadius", 50.0); }
    @Override public float getMinCrew() { return f("min crew"); }
    @Override public float getSuppliesPerMonth() { return f("supplies/mo"); }
    @Override public float getSuppliesToRecover() { return f("supplies/rec"); }
    @Override public float getCRLossPerSecond() { return f("CR loss/sec"); }
    /**
     * Ignores stats and returns the bare column, while the game's hull spec applies the ship's CR
     * loss modifiers from the stats it is given.
     */
    @Override public float getCRLossPerSecond(MutableShipStatsAPI stats) { return f("CR loss/sec"); }
    @Override public WeaponSlotAPI getWeaponSlotAPI(String slotId) { return slots.get(slotId); }

    @Override
    public String toString() {
        return id;
    }
}
