/*
 * Calls whatever clear function the shared reference holds at call time, so it can be replaced
 * later.
 */
package calvavo.features.production

import kotlin.jvm.internal.Ref

internal class ClearPanelFiltersAction(
    private val clearPanelFilters: Ref.ObjectRef<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        clearPanelFilters.element.invoke()
    }
}
