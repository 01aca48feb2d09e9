/*
 * True only when the tree is not cancelled, its content is active, and the context reports active
 * content, checked in that order.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiContentPreparation

internal class ActiveCheck(private val owner: ModSourceTree, private val context: UiContentPreparation) :
    () -> Boolean {
    override fun invoke(): Boolean = !owner.cancelled && owner.contentActive() && context.isContentActive()
}
