/*
 * Stand-in for the game's fighter wing in combat (FighterWingAPI; the game cannot be had here): the
 * fighters one launch bay put into space, built from the wing spec's variant. A fighter flies at its
 * own forced target, else its carrier's forced target, else its carrier's target, stopping within
 * its weapons' reach; with no target it stays by the carrier. A fighter ordered back, or all of them
 * when the carrier pulls its fighters back, flies to the carrier and lands there (leaves play).
 */
package standin.combat;

import com.fs.starfarer.api.combat.FighterLaunchBayAPI;
import com.fs.starfarer.api.combat.FighterWingAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.List;

public class CombatWing implements FighterWingAPI {

    private final FighterWingSpecAPI spec;
    private ShipAPI sourceShip;
    private FighterLaunchBayAPI sourceBay;
    private final List<ShipAPI> members = new ArrayList<>();
    private final List<ShipAPI> returning = new ArrayList<>();
    private int landed;

    CombatWing(FighterWingSpecAPI spec, CombatShip carrier, CombatLaunchBay bay) {
        this.spec = spec;
        this.sourceShip = carrier;
        this.sourceBay = bay;
    }

    /** Fighters that landed and wait in the bay. */
    int landed() {
        return landed;
    }

    /** Puts one fighter of the wing's variant into space beside the carrier. */
    void launch(ShipVariantAPI variant) {
        CombatShip carrier = (CombatShip) sourceShip;
        if (landed > 0) landed--;
        Vector2f at = new Vector2f(carrier.getLocation());
        Vector2f side = Geometry.unit(carrier.getFacing() + 90f * (members.size() % 2 == 0 ? 1 : -1));
        at.x += side.x * (carrier.getCollisionRadius() + 20f);
        at.y += side.y * (carrier.getCollisionRadius() + 20f);
        CombatShip fighter = new CombatShip(carrier.engine(), null, variant, carrier.getOwner(), at, carrier.getFacing());
        fighter.setWing(this);
        fighter.setCurrentCR(carrier.getCurrentCR());
        members.add(fighter);
        carrier.engine().addShip(fighter);
    }

    /** Where a fighter heads this frame (null: stay); lands it once it reaches a recalling carrier. */
    Vector2f destination(CombatShip fighter) {
        CombatShip carrier = (CombatShip) sourceShip;
        if (carrier == null) return null;
        if (carrier.isPullBackFighters() && !returning.contains(fighter)) returning.add(fighter);
        if (returning.contains(fighter)) {
            if (Geometry.distance(fighter.getLocation(), carrier.getLocation()) <= carrier.getCollisionRadius()) {
                land(fighter);
                return null;
            }
            return carrier.getLocation();
        }
        ShipAPI target = fighter.getForceCarrierTarget();
        if (target == null) target = carrier.getForceCarrierTarget();
        if (target == null) target = carrier.getShipTarget();
        if (target == null || !target.isAlive()) {
            fighter.setShipTarget(null);
            float near = carrier.getCollisionRadius() * 2f;
            return Geometry.distance(fighter.getLocation(), carrier.getLocation()) > near ? carrier.getLocation() : null;
        }
        fighter.setShipTarget(target);
        float reach = fighter.maxWeaponRange() * CombatShipAI.ENGAGE_FRACTION + target.getCollisionRadius();
        return Geometry.distance(fighter.getLocation(), target.getLocation()) > reach ? target.getLocation() : null;
    }

    /** Whether a returning fighter is in its final approach. */
    boolean isLanding(ShipAPI fighter) {
        return returning.contains(fighter) && sourceShip != null
                && Geometry.distance(fighter.getLocation(), sourceShip.getLocation()) <= sourceShip.getCollisionRadius() * 2f;
    }

    private void land(CombatShip fighter) {
        returning.remove(fighter);
        members.remove(fighter);
        landed++;
        fighter.engine().removeEntity(fighter);
    }

    /** A member was destroyed or taken out of play. */
    public void gone(ShipAPI fighter, boolean destroyed) {
        members.remove(fighter);
        returning.remove(fighter);
        if (destroyed && sourceBay instanceof CombatLaunchBay) ((CombatLaunchBay) sourceBay).lost();
    }

    @Override
    public FighterWingSpecAPI getSpec() {
        return spec;
    }

    @Override
    public List<ShipAPI> getWingMembers() {
        return members;
    }

    @Override
    public void removeMember(ShipAPI member) {
        members.remove(member);
        returning.remove(member);
        if (member instanceof CombatShip) ((CombatShip) member).setWing(null);
    }

    @Override
    public boolean isReturning(ShipAPI member) {
        return returning.contains(member);
    }

    @Override
    public void orderReturn(ShipAPI member) {
        if (members.contains(member) && !returning.contains(member)) returning.add(member);
    }

    @Override
    public void setSourceShip(ShipAPI sourceShip) {
        this.sourceShip = sourceShip;
    }

    @Override
    public FighterLaunchBayAPI getSourceBay() {
        return sourceBay;
    }

    @Override
    public void setSourceBay(FighterLaunchBayAPI sourceBay) {
        this.sourceBay = sourceBay;
    }
}
