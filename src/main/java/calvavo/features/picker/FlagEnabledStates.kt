/*
 * Snapshots each flag's current isEnabled value, in list order, on every call.
 */
package calvavo.features.picker

import calvavo.search.Flag

private class FlagEnabledStates(
    private val flags: List<Flag>,
) : () -> List<Boolean> {
    override fun invoke(): List<Boolean> =
        flags.map { it.isEnabled }
}
