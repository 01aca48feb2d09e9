/*
 * Selects the captured row through the shared callback, passing the negation of exclusiveSources:
 * with exclusiveSources true the second argument is false.
 */
package calvavo.features.hullmod

internal class HullModRowSelectAction(
    private val applySelection: (Int, Boolean) -> Unit,
    private val index: Int,
    private val exclusiveSources: Boolean,
) : () -> Unit {

    override fun invoke() {
        applySelection(
            index,
            !exclusiveSources
        )
    }
}
