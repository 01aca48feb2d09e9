/*
 * Returns a one-entry map holding the source content's row count under sourceRows.
 */
package calvavo.features.production

internal class SourceRowsProvider(
    private val sourceContent: ProductionOrderSourceView.Content
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> = mapOf(
        "sourceRows" to sourceContent.rowCount
    )
}
