/*
 * Builds a summary that reads the shared row counter on each call, so later insertions show up;
 * for example, 12 rows in mod view give sourceRows=12 and modView=1.
 */
package calvavo.features.production

import kotlin.jvm.internal.Ref

internal class SourceSummary(
    private val insertedRows: Ref.IntRef,
    private val modView: Boolean
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> {
        // modView is reported as 1 or 0.
        return mapOf(
            "sourceRows" to insertedRows.element,
            "modView" to if (modView) 1 else 0
        )
    }
}
