/*
 * Reads next.rowCount under "sourceRows" when invoked, so the count reported is the one at the
 * time of the call.
 */
package calvavo.features.production

/** Reports the next content's source row count. */
internal class ReplaceRowCountAfter(
    private val next: ProductionOrderSourceView.Content
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> {
        return mapOf("sourceRows" to next.rowCount)
    }
}
