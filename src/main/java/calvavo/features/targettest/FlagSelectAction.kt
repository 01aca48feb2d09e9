/*
 * Selects the flag at the fixed index by passing both the whole damageFlags list and that flag to
 * FilterSelection.select.
 */
package calvavo.features.targettest

import calvavo.search.FilterSelection
import calvavo.search.Flag

internal class FlagSelectAction(
    private val damageFlags: List<Flag>,
    private val index: Int
) : Function0<Unit> {
    override fun invoke() {
        FilterSelection.select(
            damageFlags,
            damageFlags[index]
        )
    }
}
