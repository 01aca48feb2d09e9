/*
 * Reports the old content's rowCount under "sourceRows", read at invocation time rather than at
 * construction.
 */
package calvavo.features.production

/** Reports the old content's source row count. */
internal class SelectionFieldsRowCount(
    private val old: ProductionOrderSourceView.Content
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> {
        return mapOf("sourceRows" to old.rowCount)
    }
}
