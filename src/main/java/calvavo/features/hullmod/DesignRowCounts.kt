/*
 * Reports the number of design row elements as a one-entry map under "designRows".
 */
package calvavo.features.hullmod

import lunalib.lunaUI.elements.LunaElement

internal data class DesignRowCounts(
    private val designElements: List<LunaElement>,
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> = mapOf("designRows" to designElements.size)
}
