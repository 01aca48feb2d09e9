/*
 * Reports whether each crew flag is enabled, in list order, each time it is called.
 */
package calvavo.features.picker

import calvavo.search.Flag

internal class WingPickerLayoutPrepare51(
    private val crewFlags: List<Pair<Flag, String>>
) : () -> List<Boolean> {
    override fun invoke(): List<Boolean> {
        return crewFlags.map { it.first.isEnabled }
    }
}
