/*
 * Tests of LunaButtonCooldown, the rule behind the LunaLib title-button guard: while a picker is
 * open on the title screen LunaLib's click cooldown is parked at 1000, and the original value comes
 * back once the picker is gone and the left button is released.
 */
package calvavo.controls

import calvavo.ui.controls.LunaButtonCooldown
import lunalib.backend.scripts.CombatHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LunaButtonCooldownTest {
    @Test
    fun `the cooldown is parked while blocked and restored afterwards`() {
        val handler = CombatHandler().apply { cooldown = 0.25f }
        val guard = LunaButtonCooldown(handler)

        guard.update(blocked = true, leftHeld = false)
        assertEquals(1000f, handler.cooldown)
        // A second blocked frame must not save the parked value as the original.
        guard.update(blocked = true, leftHeld = false)
        guard.update(blocked = false, leftHeld = false)
        assertEquals(0.25f, handler.cooldown)
    }

    @Test
    fun `a click that closed the picker keeps the cooldown parked until the button is released`() {
        val handler = CombatHandler().apply { cooldown = 0.5f }
        val guard = LunaButtonCooldown(handler)

        guard.update(blocked = true, leftHeld = true)
        guard.update(blocked = false, leftHeld = true)
        assertEquals(1000f, handler.cooldown)
        guard.update(blocked = false, leftHeld = false)
        assertEquals(0.5f, handler.cooldown)
    }

    @Test
    fun `holding the button without a picker changes nothing`() {
        val handler = CombatHandler().apply { cooldown = 0.5f }
        LunaButtonCooldown(handler).update(blocked = false, leftHeld = true)
        assertEquals(0.5f, handler.cooldown)
    }
}
