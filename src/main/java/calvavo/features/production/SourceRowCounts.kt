/*
 * Reports the current insertedRows value under "sourceRows", reading it fresh on each call.
 */
package calvavo.features.production

import kotlin.jvm.internal.Ref

internal class SourceRowCounts(private val insertedRows: Ref.IntRef) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> = mapOf("sourceRows" to insertedRows.element)
}
