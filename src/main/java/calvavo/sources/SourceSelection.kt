/*
 * Turns the mode enum into a boolean, true only for EXCLUSIVE, and passes all other arguments
 * unchanged to the catalog library's choose.
 */
package calvavo.sources

object SourceSelection {
    fun choose(current: Set<String>, clicked: Set<String>, multi: Boolean, mode: HullModSourceSelectionMode, allIds: Set<String> = emptySet(), oppositeActive: Boolean = false): Set<String> = calvavo.internal.cataloglib.core.SourceSelection.choose(current, clicked, multi, mode == HullModSourceSelectionMode.EXCLUSIVE, allIds, oppositeActive)
}
