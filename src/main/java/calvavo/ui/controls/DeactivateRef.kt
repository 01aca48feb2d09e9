/*
 * Wraps deactivate() from one UiPreparedTree as a function with no arguments, casting the stored
 * receiver back on each call.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeactivateRef(
    source: UiPreparedTree
) : FunctionReferenceImpl(0, source, UiPreparedTree::class.java, "deactivate", "deactivate()V", 0), Function0<Unit> {
    override fun invoke() {
        (this.receiver as UiPreparedTree).deactivate()
    }
}
