/*
 * Turns the filter callback into a no-argument action that always passes true.
 */
package calvavo.features.hullmod

internal class SearchFilterOn(
    private val filter: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        filter(true)
    }
}
