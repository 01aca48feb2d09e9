/*
 * Stand-in for the ValueBorders mod's tier overrides (the mod cannot be had here): the tier the user
 * set for an item kind and id, which calvavo writes by reflection through the static set.
 */
package valueborders;

import java.util.HashMap;
import java.util.Map;

public final class VBOverrides {
    private static final Map<String, VBTier> overrides = new HashMap<>();

    private VBOverrides() {
    }

    public static void set(String kind, String itemId, VBTier tier) {
        if (tier == null) overrides.remove(kind + ":" + itemId);
        else overrides.put(kind + ":" + itemId, tier);
    }

    public static VBTier get(String kind, String itemId) {
        return overrides.get(kind + ":" + itemId);
    }
}
