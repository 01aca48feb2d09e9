/*
 * Reports whether the preparation context's content is currently active.
 */
package calvavo.ui.dialogs

import calvavo.api.ui.UiContentPreparation

internal class ContentActiveCheck(private val context: UiContentPreparation): () -> Boolean {
    override fun invoke() = context.isContentActive()
}
