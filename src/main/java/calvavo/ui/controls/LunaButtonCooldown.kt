/*
 * While input is blocked, or while the left button stays held after a block, this parks the
 * handler cooldown at 1000 and restores the saved value afterwards.
 */
package calvavo.ui.controls

import lunalib.backend.scripts.CombatHandler

internal class LunaButtonCooldown(private val handler: CombatHandler) {
    private var saved: Float? = null
    fun update(blocked: Boolean, leftHeld: Boolean) {
        if (blocked || saved != null && leftHeld) {
            // The value is saved only once, so repeated calls never overwrite the original with
            // 1000.
            if (saved == null) saved = handler.cooldown
            handler.cooldown = 1000f
        } else restore()
    }
    fun restore() {
        saved?.let { handler.cooldown = it }
        saved = null
    }
}
