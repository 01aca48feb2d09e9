package calvavo.features.picker

import calvavo.sources.SourceTreeState

/**
 * Reports a source tree key as expanded when SourceTreeState does not mark it collapsed.
 */
internal object SourceRowExpandedCheck : (String) -> Boolean {
    override fun invoke(it: String): Boolean {
return !SourceTreeState.isCollapsed(it, true)
 }
}
