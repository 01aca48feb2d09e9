/*
 * A Boolean callback that reports whether the preparation context's content is still active when
 * invoked.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentPreparation

internal class SourceContentActiveCheck(private val context: UiContentPreparation) : () -> Boolean {

    override fun invoke(): Boolean = context.isContentActive()
}
