/*
 * Groups damage ledger entries by source name, dropping everything after the first "@".
 */
package calvavo.features.targettest

import kotlin.collections.Grouping

private class SourceNameGrouping(
	private val entries: Iterable<TargetTestDamageLedger.Entry>
) : Grouping<TargetTestDamageLedger.Entry, String> {
	override fun sourceIterator(): Iterator<TargetTestDamageLedger.Entry> = entries.iterator()

	/**
	 * For example, "laser@3" and "laser@7" share the key "laser", and a source with no "@" keeps
	 * its full string.
	 */
	override fun keyOf(element: TargetTestDamageLedger.Entry): String = element.source.substringBefore("@")
}
