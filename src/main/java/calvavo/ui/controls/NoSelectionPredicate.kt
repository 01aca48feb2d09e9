/*
 * Predicate that is true only when no source mod id and no design type is selected.
 */
package calvavo.ui.controls

internal class NoSelectionPredicate(private val owner: ModSourceTree) : () -> Boolean {
    override fun invoke(): Boolean =
        owner.state.selectedSourceModIds.isEmpty() &&
            owner.state.selectedDesignTypes.isEmpty()
}
