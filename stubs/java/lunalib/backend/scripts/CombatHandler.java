/*
 * Stand-in for LunaLib's lunalib.backend.scripts.CombatHandler (LunaLib cannot be had here): LunaLib's
 * combat plugin on the title screen, which handles its settings button with a click cooldown.
 * The mod raises the cooldown to keep that button from reacting while its own panels are open
 * (LunaButtonCooldown).
 */
package lunalib.backend.scripts;

import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;

public class CombatHandler extends BaseEveryFrameCombatPlugin {
    private float cooldown;

    public float getCooldown() {
        return cooldown;
    }

    public void setCooldown(float cooldown) {
        this.cooldown = cooldown;
    }
}
