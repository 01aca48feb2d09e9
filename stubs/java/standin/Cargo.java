/*
 * Stand-in for the game's cargo (the game cannot be had here): stacks of weapons, fighter wings
 * and special items, plus mothballed ships. Adding to an existing stack of the same item grows it
 * (unless the cargo has unlimited stacks, which keeps each addition separate).
 */
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoItemQuantity;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.fleet.FleetDataAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * This cargo holds only weapon, fighter-wing and special-item stacks and mothballed ships, with no
 * commodities, unlike the game's CargoAPI, whose cargo also carries commodity stacks.
 */
public class Cargo implements CargoAPI {
    private final boolean unlimitedStacks;
    private final List<CargoStack> stacks = new ArrayList<>();
    private final FleetData mothballed = new FleetData();

    public Cargo(boolean unlimitedStacks) {
        this.unlimitedStacks = unlimitedStacks;
    }

    private void add(CargoStack.Kind kind, String id, SpecialItemData special, float quantity) {
        if (!unlimitedStacks) {
            for (CargoStack stack : stacks) {
                if (stack.matches(kind, id, special)) {
                    stack.add(quantity);
                    return;
                }
            }
        }
        stacks.add(new CargoStack(kind, id, special, quantity));
    }

    public void addWeapons(String weaponId, int count) {
        add(CargoStack.Kind.WEAPON, weaponId, null, count);
    }

    /** Removes up to count weapons of an id; empty stacks are dropped. */
    public void removeWeapons(String weaponId, int count) {
        for (CargoStack stack : stacks) {
            if (stack.matches(CargoStack.Kind.WEAPON, weaponId, null)) {
                stack.add(-Math.min(count, stack.getSize()));
                break;
            }
        }
        stacks.removeIf(CargoStack::isNull);
    }

    public float getNumWeapons(String weaponId) {
        float total = 0f;
        for (CargoStack stack : stacks) if (stack.matches(CargoStack.Kind.WEAPON, weaponId, null)) total += stack.getSize();
        return total;
    }

    public void removeFighters(String wingId, int count) {
        for (CargoStack stack : stacks) {
            if (stack.matches(CargoStack.Kind.FIGHTER, wingId, null)) {
                stack.add(-Math.min(count, stack.getSize()));
                break;
            }
        }
        stacks.removeIf(CargoStack::isNull);
    }

    public float getNumFighters(String wingId) {
        float total = 0f;
        for (CargoStack stack : stacks) if (stack.matches(CargoStack.Kind.FIGHTER, wingId, null)) total += stack.getSize();
        return total;
    }

    public void addFighters(String wingId, int count) {
        add(CargoStack.Kind.FIGHTER, wingId, null, count);
    }

    @Override
    public void addSpecial(SpecialItemData data, float quantity) {
        add(CargoStack.Kind.SPECIAL, data.getId(), data, quantity);
    }

    @Override
    public List<CargoStackAPI> getStacksCopy() {
        return new ArrayList<>(stacks);
    }

    private List<CargoItemQuantity<String>> quantities(CargoStack.Kind kind) {
        List<CargoItemQuantity<String>> list = new ArrayList<>();
        for (CargoStack stack : stacks) {
            if (stack.kind() != kind) continue;
            String id = stack.itemId();
            float count = stack.getSize();
            list.add(new CargoItemQuantity<String>() {
                @Override public String getItem() { return id; }
                @Override public float getCount() { return count; }
            });
        }
        return list;
    }

    @Override
    public List<CargoItemQuantity<String>> getWeapons() {
        return quantities(CargoStack.Kind.WEAPON);
    }

    @Override
    public List<CargoItemQuantity<String>> getFighters() {
        return quantities(CargoStack.Kind.FIGHTER);
    }

    @Override
    public FleetDataAPI getMothballedShips() {
        return mothballed;
    }

    /** The settings, for the stacks' spec lookups. */
    static com.fs.starfarer.api.SettingsAPI settings() {
        return Global.getSettings();
    }
}
