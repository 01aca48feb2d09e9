/*
 * Stand-in for the ValueBorders mod's tier class (the mod cannot be had here). calvavo reaches it by
 * reflection (compatibility/ValueBordersBridge): the static byId and the public fields id and color.
 * Tiers, colours and order are invented.
 */
package valueborders;

import java.awt.Color;

public final class VBTier {
    public static final VBTier[] ALL = {
        new VBTier("gray", new Color(0x80, 0x80, 0x80)),
        new VBTier("white", new Color(0xFF, 0xFF, 0xFF)),
        new VBTier("green", new Color(0x40, 0xC0, 0x40)),
        new VBTier("blue", new Color(0x40, 0x80, 0xFF)),
        new VBTier("purple", new Color(0xA0, 0x50, 0xE0)),
        new VBTier("gold", new Color(0xF0, 0xB0, 0x30)),
        new VBTier("red", new Color(0xE0, 0x30, 0x30)),
    };

    public final String id;
    public final Color color;

    private VBTier(String id, Color color) {
        this.id = id;
        this.color = color;
    }

    public static VBTier byId(String id) {
        for (VBTier tier : ALL) if (tier.id.equals(id)) return tier;
        return null;
    }
}
