/*
 * Adapts similarity matches to Kotlin Grouping operations such as eachCount. The source is held,
 * not copied, so each operation walks it again and sees its current contents.
 */
package calvavo.features.picker

import calvavo.features.details.WeaponSimilarity
import kotlin.collections.Grouping

/**
 * Groups similarity matches by the name of their reason.
 */
private class WeaponSimilarityReasonGrouping(
    private val source: Iterable<WeaponSimilarity.Match>
) : Grouping<WeaponSimilarity.Match, String> {
    override fun sourceIterator(): Iterator<WeaponSimilarity.Match> = source.iterator()
    override fun keyOf(element: WeaponSimilarity.Match): String = element.reason.name
}
