/*
 * Tree owner that answers activity and input queries from the carrier row. The row must already be
 * assigned, or each query throws UninitializedPropertyAccessException.
 */
package calvavo.features.picker

import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiInputAdmission
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeOwner
import calvavo.ui.controls.FilterRow

final class PickerPageAssemblyTreeOwner(
    private val carrier: Ref.ObjectRef<FilterRow>
) : UiTreeOwner {
    override fun isContentActive(): Boolean {
        val row = carrier.element
            ?: throw UninitializedPropertyAccessException("lateinit property carrier has not been initialized")
        return row.treeContentActive()
    }

    override fun inputAdmission(): UiInputAdmission {
        val row = carrier.element
            ?: throw UninitializedPropertyAccessException("lateinit property carrier has not been initialized")
        // Input is allowed only while the row reports itself tree-qualified; otherwise it is
        // blocked.
        return if (row.treeQualified()) UiInputAdmission.ALLOWED
        else UiInputAdmission.BLOCKED
    }

    // The picker page is driven natively and accepts no tree actions.
    override fun action(value: UiTreeAction) {
        // Any action delivered here throws IllegalStateException with this message.
        error("picker_page_native_actions_only")
    }
}
