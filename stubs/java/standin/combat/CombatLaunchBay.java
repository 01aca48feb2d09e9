/*
 * Stand-in for the game's fighter launch bay (FighterLaunchBayAPI; the game cannot be had here). Bay
 * n of a carrier holds the variant's wing n. While the carrier does not pull its fighters back, the
 * bay launches the wing's fighters one per second (its spec's number of fighters plus extra
 * deployments) and replaces each lost fighter after the wing's refit time (times the carrier's refit
 * time multiplier, divided by the bay's rate); a fast replacement skips the wait once.
 */
package standin.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.FighterLaunchBayAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;

public class CombatLaunchBay implements FighterLaunchBayAPI {

    /** Seconds between two launches from one bay (invented). */
    public static final float LAUNCH_INTERVAL = 1f;

    private final CombatShip carrier;
    private final int index;
    private CombatWing wing;
    private int fastReplacements;
    private int extraDeployments;
    private float rate = 1f;
    private float wait;

    CombatLaunchBay(CombatShip carrier, int index) {
        this.carrier = carrier;
        this.index = index;
    }

    private FighterWingSpecAPI spec() {
        if (Global.getSettings() == null) return null;
        String wingId = carrier.getVariant().getWingId(index);
        return wingId == null ? null : Global.getSettings().getFighterWingSpec(wingId);
    }

    /** A fighter of the wing was destroyed: it is replaced after the refit time (or at once, fast). */
    void lost() {
        if (fastReplacements > 0) {
            fastReplacements--;
            return;
        }
        FighterWingSpecAPI spec = spec();
        if (spec == null) return;
        wait = Math.max(wait, spec.getRefitTime() * carrier.getMutableStats().getFighterRefitTimeMult().getModifiedValue());
    }

    void advance(float amount) {
        if (carrier.engine() == null || index >= carrier.getNumFighterBays() || carrier.isPullBackFighters()) return;
        FighterWingSpecAPI spec = spec();
        if (spec == null || spec.getVariant() == null) return;
        if (wing == null || !carrier.getAllWings().contains(wing)) {
            wing = new CombatWing(spec, carrier, this);
            carrier.getAllWings().add(wing);
            wait = 0f;
        }
        int wanted = spec.getNumFighters() + extraDeployments;
        if (wing.getWingMembers().size() + wing.landed() >= wanted) return;
        wait -= amount * rate;
        if (wait > 0f) return;
        wing.launch(spec.getVariant());
        wait = LAUNCH_INTERVAL;
    }

    @Override
    public void setFastReplacements(int fastReplacements) {
        this.fastReplacements = fastReplacements;
    }

    @Override
    public void setExtraDeployments(int extraDeployments) {
        this.extraDeployments = extraDeployments;
    }

    @Override
    public void setCurrRate(float rate) {
        this.rate = rate;
    }
}
