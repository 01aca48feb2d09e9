/*
 * Bundles a filter row, a title-mutability flag and a button commit callback.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiNode

internal data class ActionControl(
    val row: FilterRow,
    val mutableTitle: Boolean,
    val commit: (UiNode.Button) -> Unit
)
