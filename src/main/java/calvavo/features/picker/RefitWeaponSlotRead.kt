/*
 * Reads a field from the display given at construction, and any Throwable from the read becomes
 * null, so one failing field does not stop the scan.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIComponentAPI

import calvavo.game.ui.GameAccess

/** Read each display's declared fields as weapon-slot candidates. */
internal class RefitWeaponSlotRead(
    private val display: UIComponentAPI,
) : (GameAccess.FieldSlot) -> Any? {
    override fun invoke(slot: GameAccess.FieldSlot): Any? {
        return try {
            slot.get(display)
        } catch (_: Throwable) {
            null
        }
    }
}
