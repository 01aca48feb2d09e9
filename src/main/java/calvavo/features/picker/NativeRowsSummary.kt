/*
 * Returns a one-entry map giving the held list's size under "nativeRows", counted at call time.
 */
package calvavo.features.picker

private class NativeRowsSummary(
    private val actual: List<Any>,
) : () -> Map<String, Int> {

    override fun invoke(): Map<String, Int> {
        return mapOf(
            "nativeRows" to actual.size
        )
    }
}
