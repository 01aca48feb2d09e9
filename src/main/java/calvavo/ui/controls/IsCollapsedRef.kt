/*
 * Wraps isCollapsed(String, Boolean) from one SourceTreeState, passed in at construction, as a
 * two-argument function that returns Boolean.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.FunctionReferenceImpl
import calvavo.sources.SourceTreeState

internal class IsCollapsedRef(
    source: SourceTreeState
) : FunctionReferenceImpl(
    2,
    source,
    SourceTreeState::class.java,
    "isCollapsed",
    "isCollapsed(Ljava/lang/String;Z)Z",
    0
), Function2<String, Boolean, Boolean> {
    override fun invoke(p1: String, p2: Boolean): Boolean {
        // The receiver is kept as the constructor's state, so this cast holds.
        return (this.receiver as SourceTreeState).isCollapsed(p1, p2)
    }
}
