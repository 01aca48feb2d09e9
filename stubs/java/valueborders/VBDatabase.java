/*
 * Stand-in for the ValueBorders mod's tier database (the mod cannot be had here). calvavo reads it by
 * reflection through the static tierFor(kind, itemId, price): the user's override for the item, else the
 * tier of its price (invented price steps, one per tier above gray).
 */
package valueborders;

public final class VBDatabase {
    private static final float[] STEPS = {100f, 500f, 2000f, 8000f, 30000f, 100000f};

    private VBDatabase() {
    }

    public static VBTier tierFor(String kind, String itemId, float price) {
        VBTier override = VBOverrides.get(kind, itemId);
        if (override != null) return override;
        int rank = 0;
        while (rank < STEPS.length && price >= STEPS[rank]) rank++;
        return VBTier.ALL[rank];
    }
}
