/*
 * Stand-in for the game's weapon slot (the game cannot be had here): one entry of a hull file's
 * weaponSlots (id, size, type, mount, angle, arc). A weapon fits when its size is the slot's or one
 * smaller and its type is one the slot's type takes (hybrid: ballistic or energy, composite:
 * ballistic or missile, synergy: energy or missile, universal: all three).
 */
package standin;

import com.fs.starfarer.api.combat.WeaponAPI.WeaponSize;
import com.fs.starfarer.api.combat.WeaponAPI.WeaponType;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import org.json.JSONObject;

import java.util.EnumSet;

public class WeaponSlot implements WeaponSlotAPI {
    private final String id;
    private final WeaponSize size;
    private final WeaponType type;
    private final String mount;
    private float angle;
    private float arc;

    public WeaponSlot(JSONObject json) {
        id = json.getString("id");
        size = WeaponSize.valueOf(json.getString("size"));
        type = WeaponType.valueOf(json.getString("type"));
        mount = json.optString("mount", "TURRET");
        angle = (float) json.optDouble("angle", 0.0);
        arc = (float) json.optDouble("arc", 0.0);
    }

    @Override public String getId() { return id; }
    @Override public WeaponSize getSlotSize() { return size; }
    @Override public WeaponType getWeaponType() { return type; }
    @Override public boolean isTurret() { return "TURRET".equals(mount); }
    @Override public boolean isHardpoint() { return "HARDPOINT".equals(mount); }
    @Override public boolean isBuiltIn() { return type == WeaponType.BUILT_IN; }
    @Override public boolean isDecorative() { return type == WeaponType.DECORATIVE; }
    @Override public boolean isStationModule() { return type == WeaponType.STATION_MODULE; }
    @Override public float getAngle() { return angle; }
    @Override public void setAngle(float angle) { this.angle = angle; }
    @Override public float getArc() { return arc; }
    @Override public void setArc(float arc) { this.arc = arc; }

    private EnumSet<WeaponType> accepted() {
        switch (type) {
            case HYBRID: return EnumSet.of(WeaponType.BALLISTIC, WeaponType.ENERGY);
            case COMPOSITE: return EnumSet.of(WeaponType.BALLISTIC, WeaponType.MISSILE);
            case SYNERGY: return EnumSet.of(WeaponType.ENERGY, WeaponType.MISSILE);
            case UNIVERSAL: return EnumSet.of(WeaponType.BALLISTIC, WeaponType.ENERGY, WeaponType.MISSILE);
            default: return EnumSet.of(type);
        }
    }

    @Override
    public boolean weaponFits(WeaponSpecAPI spec) {
        int diff = size.ordinal() - spec.getSize().ordinal();
        if (diff < 0 || diff > 1) return false;
        if (spec.isRestrictToSpecifiedMountType()) return spec.getMountType() == type;
        return accepted().contains(spec.getType());
    }

    @Override
    public String toString() {
        return id;
    }
}
