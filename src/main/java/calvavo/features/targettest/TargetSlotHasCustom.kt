/*
 * Reports whether a custom profile was selected when this check was built.
 */
package calvavo.features.targettest

internal class TargetSlotHasCustom(
    private val selectedCustom: TargetTestProfile?
) : () -> Boolean {
    override fun invoke(): Boolean = selectedCustom != null
}
