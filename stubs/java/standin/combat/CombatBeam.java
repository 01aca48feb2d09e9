/*
 * Stand-in for the game's beam (BeamAPI; the game cannot be had here): the line from a firing beam
 * weapon to the point it hits, at full brightness while the weapon fires and dark once it stops.
 */
package standin.combat;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import org.lwjgl.util.vector.Vector2f;

public class CombatBeam implements BeamAPI {

    private final CombatWeapon weapon;
    private final Vector2f to = new Vector2f();
    private float brightness;

    CombatBeam(CombatWeapon weapon) {
        this.weapon = weapon;
    }

    void aim(Vector2f point) {
        to.set(point);
        brightness = 1f;
    }

    void end() {
        brightness = 0f;
    }

    @Override
    public ShipAPI getSource() {
        return weapon.getShip();
    }

    @Override
    public WeaponAPI getWeapon() {
        return weapon;
    }

    @Override
    public Vector2f getTo() {
        return to;
    }

    @Override
    public float getBrightness() {
        return brightness;
    }
}
