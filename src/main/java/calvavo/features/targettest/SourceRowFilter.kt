/*
 * Filter for SourceChoices.visibleRows that keeps only sources whose group is not collapsed.
 */
package calvavo.features.targettest

import calvavo.sources.SourceTreeState

/** Accepts only sources whose group is not collapsed. */
internal object SourceRowFilter : (String) -> Boolean {
    override fun invoke(source: String): Boolean = !SourceTreeState.isCollapsed(source, true)
}
