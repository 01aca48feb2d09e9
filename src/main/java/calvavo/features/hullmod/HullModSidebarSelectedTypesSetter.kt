/*
 * Replaces state's selected hull-mod type set with the given set.
 */
package calvavo.features.hullmod

internal class HullModSidebarSelectedTypesSetter(
    private val state: HullModState
) : (Set<String>) -> Unit {
    override fun invoke(it: Set<String>) {
        state.selectedHullModTypes = it
    }
}
