/*
 * Pairs a content identity with its saved value for restoring a tree.
 */
package calvavo.ui.controls

internal data class UiTreeContentState(
    val identity: String,
    val value: Any,
)
