/*
 * Deferred mount of a UI tree onto the carrier row's panel, meant to run only after the row is
 * assigned. It passes the stored budget, description, owner and bindings to UiTrees.mount in
 * native drive mode and returns the tree handle.
 */
package calvavo.features.picker

import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDescription
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTrees
import calvavo.ui.controls.FilterRow

internal class PickerPageAssemblyCarrierMount(
    private val carrier: Ref.ObjectRef<FilterRow>,
    private val budget: UiBudget,
    private val description: UiTreeDescription,
    private val owner: PickerPageAssemblyTreeOwner,
    private val bindings: UiTreeBindings
) : () -> UiTreeHandle {
    override fun invoke(): UiTreeHandle {
        // An unset carrier throws here, so a mount is never attempted without a panel.
        val row = carrier.element
            ?: throw UninitializedPropertyAccessException("lateinit property carrier has not been initialized")
        return UiTrees.mount(
            row.panel,
            budget,
            description,
            owner,
            UiTreeDriveMode.NATIVE,
            bindings
        )
    }
}
