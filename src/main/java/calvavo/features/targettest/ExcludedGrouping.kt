/*
 * Groups damage ledger entries by their excluded label, for Grouping operations such as eachCount.
 */
package calvavo.features.targettest

import kotlin.collections.Grouping

private class ExcludedGrouping(
	private val entries: Iterable<TargetTestDamageLedger.Entry>
) : Grouping<TargetTestDamageLedger.Entry, String?> {
	override fun sourceIterator(): Iterator<TargetTestDamageLedger.Entry> = entries.iterator()

	override fun keyOf(element: TargetTestDamageLedger.Entry): String? = element.excluded
}
