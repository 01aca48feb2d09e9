/*
 * Reports the next content's rowCount under "sourceRows". The value is read when invoked, not at
 * construction.
 */
package calvavo.features.production

/** Reports the next content's source row count. */
internal class ReplaceRowCountNext(
    private val next: ProductionOrderSourceView.Content
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> {
        return mapOf("sourceRows" to next.rowCount)
    }
}
