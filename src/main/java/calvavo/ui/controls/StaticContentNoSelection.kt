/*
 * Returns true only when neither source mod IDs nor design types are selected.
 */
package calvavo.ui.controls

internal class StaticContentNoSelection(
    private val tree: ModSourceTree
) : () -> Boolean {
    override fun invoke() =
        tree.state.selectedSourceModIds.isEmpty() &&
            tree.state.selectedDesignTypes.isEmpty()
}
