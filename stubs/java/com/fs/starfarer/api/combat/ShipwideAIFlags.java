/*
 * Stand-in for the game's com.fs.starfarer.api.combat.ShipwideAIFlags (the game cannot be had here): the members the mod calls,
 * with plain minimal bodies.
 */
package com.fs.starfarer.api.combat;

import java.util.EnumMap;
import java.util.Map;

public class ShipwideAIFlags {

    public enum AIFlags {
        DRONE_MOTHERSHIP,
        DO_NOT_BACK_OFF,
        DO_NOT_BACK_OFF_EVEN_WHILE_VENTING,
        BACK_OFF
    }

    private final Map<AIFlags, Float> durations = new EnumMap<>(AIFlags.class);
    private final Map<AIFlags, Object> customData = new EnumMap<>(AIFlags.class);

    public void setFlag(AIFlags flag, float duration) {
        durations.put(flag, duration);
    }

    public void unsetFlag(AIFlags flag) {
        durations.remove(flag);
        customData.remove(flag);
    }

    public Object getCustom(AIFlags flag) {
        return customData.get(flag);
    }
}
