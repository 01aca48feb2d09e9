/*
 * Runs whatever callback the shared reference holds at call time, and does nothing while it is
 * null.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.Ref

private class RefreshAction(private val refresh: Ref.ObjectRef<(() -> Unit)?>) : () -> Unit {
    override fun invoke() {
        refresh.element?.invoke()
    }
}
