/*
 * Calls the shared selection callback for the captured row, always passing false as the second
 * argument.
 */
package calvavo.features.hullmod

internal class HullModRowDeselectAction(
    private val applySelection: (Int, Boolean) -> Unit,
    private val index: Int,
) : () -> Unit {

    override fun invoke() {
        applySelection(
            index,
            false
        )
    }
}
