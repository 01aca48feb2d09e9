/*
 * Reports the number of type entries as a one-key map under "rows".
 */
package calvavo.features.hullmod

internal class HullModSidebarRowCount(
    private val typeEntries: List<HullModSidebarBuilder.TagEntry>
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> =
        mapOf("rows" to typeEntries.size)
}
