/*
 * Accepts a source id only when SourceTreeState.isCollapsed, called with true as its second
 * argument, returns false.
 */
package calvavo.features.targettest


import calvavo.sources.SourceTreeState

internal object TargetTestNotCollapsedFilter : Function1<String, Boolean> {
    override fun invoke(sourceId: String): Boolean = !SourceTreeState.isCollapsed(sourceId, true)
}
