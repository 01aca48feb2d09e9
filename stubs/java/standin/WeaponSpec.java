/*
 * Stand-in for the game's weapon spec (the game cannot be had here): one row of
 * data/weapons/weapon_data.csv (core or an enabled mod), read column by column. Derived stats are
 * worked out from the row: damage per second from damage per shot, burst size and refire time (or
 * the beam's damage per second), flux per second from energy per shot. A missile's projectile is a
 * MissileSpec, any other non-beam weapon's a ProjectileSpec; a beam has none.
 */
package standin;

import com.fs.starfarer.api.ModSpecAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WeaponSpec implements WeaponSpecAPI {
    private final JSONObject row;
    private final ModSpecAPI sourceMod;
    private final Set<String> tags = new LinkedHashSet<>();
    private final EnumSet<WeaponAPI.AIHints> hints = EnumSet.noneOf(WeaponAPI.AIHints.class);
    private final Derived derived = new Derived();
    private final Object projectile;

    public WeaponSpec(JSONObject row, ModSpecAPI sourceMod) {
        this.row = row;
        this.sourceMod = sourceMod;
        this.projectile = "MISSILE".equals(row.optString("type")) ? new MissileSpec(row)
                : row.optBoolean("beam", false) ? null : new ProjectileSpec(row);
        for (String tag : row.optString("tags").split(",")) if (!tag.isBlank()) tags.add(tag.trim());
        for (String hint : row.optString("hints").split(",")) {
            if (!hint.isBlank()) hints.add(WeaponAPI.AIHints.valueOf(hint.trim()));
        }
    }

    private float f(String column) {
        return (float) row.optDouble(column, 0.0);
    }

    private String s(String column) {
        String value = row.optString(column, "");
        return value.isBlank() ? null : value;
    }

    /** The derived stats, from the row. */
    private class Derived implements WeaponAPI.DerivedWeaponStatsAPI {
        private float cycle() {
            return Math.max(0.05f, f("chargeup") + f("chargedown") + f("burst delay") * Math.max(0, getBurstSize() - 1));
        }

        @Override
        public float getDps() {
            if (isBeam()) return f("damage/second");
            return f("damage/shot") * Math.max(1, getBurstSize()) / cycle();
        }

        @Override
        public float getDamagePerShot() {
            return isBeam() ? f("damage/second") : f("damage/shot");
        }

        @Override
        public float getEmpPerShot() {
            return f("emp");
        }

        @Override
        public float getEmpPerSecond() {
            return isBeam() ? f("emp") : f("emp") * Math.max(1, getBurstSize()) / cycle();
        }

        @Override
        public float getBurstDamage() {
            return getDamagePerShot() * Math.max(1, getBurstSize());
        }

        @Override
        public float getBurstFireDuration() {
            return f("burst delay") * Math.max(0, getBurstSize() - 1);
        }

        @Override
        public float getSustainedDps() {
            if (!usesAmmo() || getAmmoPerSecond() <= 0f) return getDps();
            float shotsPerSecond = isBeam() ? 1f : Math.max(1, getBurstSize()) / cycle();
            return getDps() * Math.min(1f, getAmmoPerSecond() / shotsPerSecond);
        }

        @Override
        public float getFluxPerSecond() {
            return isBeam() ? f("energy/second") : f("energy/shot") * Math.max(1, getBurstSize()) / cycle();
        }

        @Override
        public float getSustainedFluxPerSecond() {
            float dps = getDps();
            return dps <= 0f ? getFluxPerSecond() : getFluxPerSecond() * getSustainedDps() / dps;
        }

        @Override
        public float getFluxPerDam() {
            float dps = getDps();
            return dps <= 0f ? 0f : getFluxPerSecond() / dps;
        }
    }

    public JSONObject getRow() {
        return row;
    }

    @Override
    public ModSpecAPI getSourceMod() {
        return sourceMod;
    }

    @Override
    public String getWeaponId() {
        return row.getString("id");
    }

    @Override
    public String getWeaponName() {
        return row.optString("name", getWeaponId());
    }

    @Override
    public String getManufacturer() {
        return s("tech/manufacturer");
    }

    @Override
    public int getTier() {
        return row.optInt("tier", 0);
    }

    @Override
    public float getBaseValue() {
        return f("base value");
    }

    @Override
    public String getTurretSpriteName() {
        return s("sprite");
    }

    @Override
    public WeaponAPI.WeaponType getType() {
        return WeaponAPI.WeaponType.valueOf(row.getString("type"));
    }

    @Override
    public WeaponAPI.WeaponType getMountType() {
        String mount = s("mount type");
        return mount == null ? getType() : WeaponAPI.WeaponType.valueOf(mount);
    }

    @Override
    public WeaponAPI.WeaponSize getSize() {
        return WeaponAPI.WeaponSize.valueOf(row.getString("size"));
    }

    @Override
    public boolean isRestrictToSpecifiedMountType() {
        return s("mount type") != null;
    }

    @Override
    public DamageType getDamageType() {
        return DamageType.valueOf(row.optString("damage type", "OTHER"));
    }

    @Override
    public WeaponAPI.DerivedWeaponStatsAPI getDerivedStats() {
        return derived;
    }

    @Override
    public Object getProjectileSpec() {
        return projectile;
    }

    @Override
    public EnumSet<WeaponAPI.AIHints> getAIHints() {
        return hints;
    }

    @Override
    public Set<String> getTags() {
        return tags;
    }

    @Override
    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    @Override
    public String getAutofitCategory() {
        List<String> categories = getAutofitCategoriesInPriorityOrder();
        return categories.isEmpty() ? null : categories.get(0);
    }

    @Override
    public List<String> getAutofitCategoriesInPriorityOrder() {
        List<String> list = new ArrayList<>();
        for (String category : row.optString("autofit").split(",")) if (!category.isBlank()) list.add(category.trim());
        return list;
    }

    /**
     * The stats are ignored in this stub and the row's OPs value is returned as is, unlike the
     * game, where the ship's stats can raise or lower a weapon's cost.
     */
    @Override
    public float getOrdnancePointCost(MutableShipStatsAPI stats) {
        return f("OPs");
    }

    /**
     * Ship and stats are ignored here too, so both overloads give the same cost, unlike the game.
     */
    @Override
    public float getOrdnancePointCost(MutableShipStatsAPI stats, ShipAPI ship) {
        return f("OPs");
    }

    @Override
    public float getMaxRange() {
        return f("range");
    }

    @Override
    public boolean isBeam() {
        return row.optBoolean("beam", false);
    }

    @Override
    public boolean isBurstBeam() {
        return isBeam() && f("burst duration") > 0f;
    }

    @Override
    public int getBurstSize() {
        return row.optInt("burst size", 1);
    }

    @Override
    public boolean isInterruptibleBurst() {
        return row.optBoolean("interruptible", false);
    }

    @Override
    public float getBeamChargeupTime() {
        return isBeam() ? f("chargeup") : 0f;
    }

    @Override
    public float getBeamChargedownTime() {
        return isBeam() ? f("chargedown") : 0f;
    }

    @Override
    public float getChargeTime() {
        return f("chargeup");
    }

    @Override
    public boolean usesAmmo() {
        return row.optInt("ammo", 0) > 0;
    }

    @Override
    public int getMaxAmmo() {
        return row.optInt("ammo", 0);
    }

    @Override
    public float getAmmoPerSecond() {
        return f("ammo/sec");
    }

    @Override
    public float getReloadSize() {
        return f("reload size");
    }

    @Override
    public float getTurnRate() {
        return f("turn rate");
    }

    @Override
    public float getMinSpread() {
        return f("min spread");
    }

    @Override
    public float getMaxSpread() {
        return f("max spread");
    }

    @Override
    public float getSpreadBuildup() {
        return f("spread/shot");
    }

    @Override
    public float getSpreadDecayRate() {
        return f("spread decay/sec");
    }

    @Override
    public float getAutofireAccBonus() {
        return f("autofireAccBonus");
    }

    @Override
    public boolean isUnaffectedByProjectileSpeedBonuses() {
        return hasTag("no_speed_bonus");
    }

    @Override
    public boolean isNoDPSInTooltip() {
        return hasTag("no_dps_tooltip");
    }

    @Override
    public String getCustomPrimary() {
        return s("primary");
    }

    @Override
    public String getCustomAncillary() {
        return s("ancillary");
    }

    @Override
    public String toString() {
        return getWeaponId();
    }
}
