/*
 * Keys weapon rows by their upgrade mode's enum name for Grouping operations like eachCount,
 * walking the source again on every operation.
 */
package calvavo.features.picker

import kotlin.collections.Grouping

private class WeaponModeGrouping(
    private val source: Iterable<WeaponDecorations.WeaponRow>
) : Grouping<WeaponDecorations.WeaponRow, String> {

    override fun sourceIterator(): Iterator<WeaponDecorations.WeaponRow> = source.iterator()

    override fun keyOf(element: WeaponDecorations.WeaponRow): String = element.upgrade.mode.name
}
