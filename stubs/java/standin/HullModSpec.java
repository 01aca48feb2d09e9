/*
 * Stand-in for the game's hull mod spec (the game cannot be had here): one row of
 * data/hullmods/hull_mods.csv (core or an enabled mod). The effect is an instance of the row's
 * script class, made when first asked for (null when the class cannot be made).
 */
package standin;

import com.fs.starfarer.api.ModSpecAPI;
import com.fs.starfarer.api.combat.HullModEffect;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

public class HullModSpec implements HullModSpecAPI {
    private final JSONObject row;
    private final ModSpecAPI sourceMod;
    private final Set<String> tags = new LinkedHashSet<>();
    private final Set<String> uiTags = new LinkedHashSet<>();
    private HullModEffect effect;
    private boolean effectTried;

    public HullModSpec(JSONObject row, ModSpecAPI sourceMod) {
        this.row = row;
        this.sourceMod = sourceMod;
        for (String tag : row.optString("tags").split(",")) if (!tag.isBlank()) tags.add(tag.trim());
        for (String tag : row.optString("uiTags").split(",")) if (!tag.isBlank()) uiTags.add(tag.trim());
    }

    private static boolean flag(String value) {
        return "TRUE".equalsIgnoreCase(value.trim());
    }

    @Override public ModSpecAPI getSourceMod() { return sourceMod; }
    @Override public String getId() { return row.getString("id"); }
    @Override public String getDisplayName() { return row.optString("name", getId()); }

    @Override
    public String getManufacturer() {
        String value = row.optString("tech/manufacturer", "");
        return value.isBlank() ? null : value;
    }

    @Override public String getSpriteName() { return row.optString("sprite", null); }
    @Override public Set<String> getTags() { return tags; }
    @Override public Set<String> getUiTags() { return uiTags; }
    @Override public int getFrigateCost() { return row.optInt("cost_frigate", 0); }
    @Override public int getDestroyerCost() { return row.optInt("cost_dest", 0); }
    @Override public int getCruiserCost() { return row.optInt("cost_cruiser", 0); }
    @Override public int getCapitalCost() { return row.optInt("cost_capital", 0); }
    @Override public boolean isHidden() { return flag(row.optString("hidden", "")); }
    @Override public boolean isHiddenEverywhere() { return flag(row.optString("hiddenEverywhere", "")); }

    @Override
    public HullModEffect getEffect() {
        if (!effectTried) {
            effectTried = true;
            try {
                effect = (HullModEffect) Class.forName(row.optString("script")).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
                effect = null;
            }
        }
        return effect;
    }

    @Override
    public String toString() {
        return getId();
    }
}
