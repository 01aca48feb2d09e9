/*
 * Defines a backend that builds a prepared tree from a description and a layout plan, registers
 * cleanup in the given scope and reports actions through a two-string callback.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDescription
import calvavo.ui.layout.UiTreePlan

internal interface UiTreeBackend {
    fun bind(runtime: UiTreeRuntime) = Unit

    fun prepare(
        description: UiTreeDescription,
        plan: UiTreePlan,
        resources: UiResourceScope,
        action: (String, String) -> Unit,
    ): UiPreparedTree

    /**
     * By default the restored state and bindings are ignored and a fresh tree is prepared.
     */
    fun prepareRestoring(
        description: UiTreeDescription,
        plan: UiTreePlan,
        resources: UiResourceScope,
        action: (String, String) -> Unit,
        restored: Map<String, UiTreeContentState>,
        bindings: UiTreeBindings? = null,
    ): UiPreparedTree =
        prepare(description, plan, resources, action)
}
