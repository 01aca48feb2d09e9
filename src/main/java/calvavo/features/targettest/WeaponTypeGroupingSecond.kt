/*
 * A Kotlin Grouping that keys weapon specs by their type name, asking the source for a fresh
 * iterator each time.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.loading.WeaponSpecAPI

internal class WeaponTypeGroupingSecond(private val source: Iterable<WeaponSpecAPI>) : Grouping<WeaponSpecAPI, String> {
    override fun sourceIterator(): Iterator<WeaponSpecAPI> = source.iterator()
    override fun keyOf(element: WeaponSpecAPI): String = element.type.name
}
