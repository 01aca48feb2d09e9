/*
 * Adapts a one-argument callback to InstalledWeaponBodyInput; the receiver must be that type, or
 * the cast throws ClassCastException.
 */
package calvavo.features.details

/** Forwards a pressed button id to [InstalledWeaponBodyInput.buttonPressed]. */
internal class WeaponButtonRelay(private val receiver: Any) :
    (Any?) -> Unit {
    override fun invoke(buttonId: Any?) {
        (receiver as InstalledWeaponBodyInput).buttonPressed(
            buttonId,
        )
    }
}
