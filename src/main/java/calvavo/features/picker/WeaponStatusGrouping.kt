/*
 * Keys weapon rows by their upgrade status's enum name, so Grouping operations such as eachCount
 * can tally rows per status.
 */
package calvavo.features.picker

import kotlin.collections.Grouping

private class WeaponStatusGrouping(
    private val source: Iterable<WeaponDecorations.WeaponRow>
) : Grouping<WeaponDecorations.WeaponRow, String> {

    override fun sourceIterator(): Iterator<WeaponDecorations.WeaponRow> = source.iterator()

    override fun keyOf(element: WeaponDecorations.WeaponRow): String = element.upgrade.status.name
}
