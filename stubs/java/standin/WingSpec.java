/*
 * Stand-in for the game's fighter wing spec (the game cannot be had here): one row of
 * data/hulls/wing_data.csv (core or an enabled mod); its variant is the fighter's variant, looked
 * up in the settings when asked for.
 */
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ModSpecAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.WingRole;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

public class WingSpec implements FighterWingSpecAPI {
    private final JSONObject row;
    private final ModSpecAPI sourceMod;
    private final Set<String> tags = new LinkedHashSet<>();

    public WingSpec(JSONObject row, ModSpecAPI sourceMod) {
        this.row = row;
        this.sourceMod = sourceMod;
        for (String tag : row.optString("tags").split(",")) if (!tag.isBlank()) tags.add(tag.trim());
    }

    private float f(String column) {
        return (float) row.optDouble(column, 0.0);
    }

    @Override public ModSpecAPI getSourceMod() { return sourceMod; }
    @Override public String getId() { return row.getString("id"); }

    @Override
    public String getWingName() {
        ShipVariantAPI variant = getVariant();
        String name = row.optString("name", "");
        if (!name.isBlank()) return name;
        return variant == null ? getId() : variant.getHullSpec().getHullName();
    }

    @Override public String getVariantId() { return row.optString("variant"); }

    @Override
    public ShipVariantAPI getVariant() {
        try {
            return Global.getSettings().getVariant(getVariantId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override public WingRole getRole() { return WingRole.valueOf(row.optString("role", "FIGHTER")); }
    @Override public Formation getFormation() { return Formation.valueOf(row.optString("formation", "V")); }
    @Override public int getNumFighters() { return row.optInt("num", 1); }
    @Override public int getTier() { return row.optInt("tier", 0); }
    @Override public int getFighterPoints() { return row.optInt("fleet pts", 0); }
    @Override public float getBaseValue() { return f("base value"); }
    @Override public Set<String> getTags() { return tags; }
    /**
     * The stats are ignored in this stub and the row's op cost is returned as is, unlike the game,
     * where the ship's fighter cost modifiers change it.
     */
    @Override public float getOpCost(MutableShipStatsAPI stats) { return f("op cost"); }
    @Override public float getRefitTime() { return f("refit"); }
    @Override public float getRange() { return f("range"); }
    @Override public float getAttackRunRange() { return f("attackRunRange"); }
    @Override public float getAttackPositionOffset() { return f("attackPositionOffset"); }

    @Override
    public String toString() {
        return getId();
    }
}
