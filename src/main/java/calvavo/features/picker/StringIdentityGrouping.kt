/*
 * Groups strings by themselves, so eachCount tallies repeats: ["a", "b", "a"] gives {a=2, b=1}.
 */
package calvavo.features.picker

import kotlin.collections.Grouping

private class StringIdentityGrouping(
    private val source: Iterable<String>
) : Grouping<String, String> {

    override fun sourceIterator(): Iterator<String> = source.iterator()

    override fun keyOf(element: String): String = element
}
