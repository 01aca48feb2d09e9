/*
 * Stand-in for the game's cargo stack (the game cannot be had here): a quantity of one weapon,
 * fighter wing or special item; the specs are looked up in the settings.
 */
package standin;

import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.SpecialItemSpecAPI;
import com.fs.starfarer.api.campaign.econ.CommoditySpecAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import java.util.Objects;

public class CargoStack implements CargoStackAPI {
    public enum Kind { WEAPON, FIGHTER, SPECIAL }

    private final Kind kind;
    private final String id;
    private final SpecialItemData special;
    private float size;
    private boolean pickedUp;

    public CargoStack(Kind kind, String id, SpecialItemData special, float size) {
        this.kind = kind;
        this.id = id;
        this.special = special;
        this.size = size;
    }

    boolean matches(Kind kind, String id, SpecialItemData special) {
        if (this.kind != kind || !this.id.equals(id)) return false;
        return special == null || Objects.equals(this.special.getData(), special.getData());
    }

    void add(float quantity) {
        size += quantity;
    }

    public Kind kind() {
        return kind;
    }

    public String itemId() {
        return id;
    }

    public void setPickedUp(boolean pickedUp) {
        this.pickedUp = pickedUp;
    }

    @Override public float getSize() { return size; }
    @Override public boolean isNull() { return size <= 0f; }
    @Override public boolean isPickedUp() { return pickedUp; }
    @Override public boolean isWeaponStack() { return kind == Kind.WEAPON; }
    @Override public boolean isFighterWingStack() { return kind == Kind.FIGHTER; }
    /**
     * No stack here is ever a commodity stack, so this is always false, and the two commodity
     * getters below always give null; in the game, commodity stacks answer true and give their
     * commodity.
     */
    @Override public boolean isCommodityStack() { return false; }
    @Override public boolean isSpecialStack() { return kind == Kind.SPECIAL; }
    @Override public WeaponSpecAPI getWeaponSpecIfWeapon() { return kind == Kind.WEAPON ? Cargo.settings().getWeaponSpec(id) : null; }
    @Override public FighterWingSpecAPI getFighterWingSpecIfWing() { return kind == Kind.FIGHTER ? Cargo.settings().getFighterWingSpec(id) : null; }
    @Override public CommoditySpecAPI getResourceIfResource() { return null; }
    @Override public String getCommodityId() { return null; }
    @Override public SpecialItemSpecAPI getSpecialItemSpecIfSpecial() { return kind == Kind.SPECIAL ? Cargo.settings().getSpecialItemSpec(id) : null; }
    @Override public SpecialItemData getSpecialDataIfSpecial() { return special; }

    @Override
    public String toString() {
        return kind + " " + id + " x" + size;
    }
}
