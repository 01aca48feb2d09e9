/*
 * Wraps toggle(String, Boolean) from one SourceTreeState, passed in at construction, as a
 * two-argument function so it can be passed wherever a Function2 is expected.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.FunctionReferenceImpl
import calvavo.sources.SourceTreeState

internal class ToggleRef(
    source: SourceTreeState
) : FunctionReferenceImpl(
    2,
    source,
    SourceTreeState::class.java,
    "toggle",
    "toggle(Ljava/lang/String;Z)V",
    0
), Function2<String, Boolean, Unit> {
    override fun invoke(p1: String, p2: Boolean) {
        (this.receiver as SourceTreeState).toggle(p1, p2)
    }
}
