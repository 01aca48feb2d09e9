/*
 * Negates SourceTreeState.isCollapsed for a row key, and passes fallback as true so that any key
 * without stored state returns false.
 */
package calvavo.features.picker

import calvavo.sources.SourceTreeState

/** True for source rows that are not collapsed; rows without stored state count as collapsed. */
private object ExpandedSourceRowPredicate : (String) -> Boolean {

    override fun invoke(key: String): Boolean = !SourceTreeState.isCollapsed(key, defaultCollapsed = true)
}
