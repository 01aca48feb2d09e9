/*
 * Supplies the current color style as a one-element list, read fresh on every call.
 */
package calvavo.features.hullmod

import calvavo.configuration.RefitSettings

internal object VisualGroupProvider : () -> List<Any?> {
    override fun invoke(): List<Any?> = listOf(RefitSettings.colorStyle)
}
