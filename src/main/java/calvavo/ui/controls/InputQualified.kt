/*
 * True only when the tree qualifies and the context accepts input; qualified() runs first and
 * short-circuits.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiContentPreparation

internal class InputQualified(
    private val owner: ModSourceTree,
    private val context: UiContentPreparation,
) : () -> Boolean {
    override fun invoke(): Boolean = owner.qualified() && context.acceptsInput()
}
