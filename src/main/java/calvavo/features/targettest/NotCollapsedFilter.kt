/*
 * Accepts a key only when SourceTreeState.isCollapsed, called with true as its second argument,
 * reports it as not collapsed.
 */
package calvavo.features.targettest

import calvavo.sources.SourceTreeState

internal object NotCollapsedFilter : Function1<String, Boolean> {
    override fun invoke(it: String): Boolean {
        return !SourceTreeState.isCollapsed(
            it,
            true
        )
    }
}
