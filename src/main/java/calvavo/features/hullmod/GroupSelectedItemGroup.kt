/*
 * Exposes the state's currently selected item group as a supplier, whose result may be null.
 */
package calvavo.features.hullmod

internal class GroupSelectedItemGroup(
    private val state: HullModState,
) : () -> Int? {
    override fun invoke() = state.selectedItemGroup
}
