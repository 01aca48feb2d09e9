/*
 * Stand-in for the game's mod manager (the game cannot be had here): the enabled mods, in load
 * order.
 */
package standin;

import com.fs.starfarer.api.ModManagerAPI;
import com.fs.starfarer.api.ModSpecAPI;

import java.util.ArrayList;
import java.util.List;

public class ModManager implements ModManagerAPI {
    private final List<ModSpec> enabled = new ArrayList<>();

    public void enable(ModSpec mod) {
        enabled.add(mod);
    }

    public List<ModSpec> getEnabled() {
        return enabled;
    }

    public ModSpec get(String modId) {
        for (ModSpec mod : enabled) if (mod.getId().equals(modId)) return mod;
        return null;
    }

    @Override
    public boolean isModEnabled(String modId) {
        return get(modId) != null;
    }

    @Override
    public List<ModSpecAPI> getEnabledModsCopy() {
        return new ArrayList<>(enabled);
    }
}
