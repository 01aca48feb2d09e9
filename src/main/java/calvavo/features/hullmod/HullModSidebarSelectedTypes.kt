/*
 * Reads the selected type set from state on each call, not when the object is built.
 */
package calvavo.features.hullmod

internal class HullModSidebarSelectedTypes(
    private val state: HullModState
) : () -> Set<String> {
    override fun invoke(): Set<String> =
        state.selectedHullModTypes
}
