/*
 * Reports whether the preparation context's content is active by delegating each call to
 * isContentActive.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentPreparation

internal class FilterControlsContentActive(private val context: UiContentPreparation) : () -> Boolean {
    override fun invoke(): Boolean =
            context.isContentActive()
}
