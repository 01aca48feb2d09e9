/*
 * Boolean supplier that reads the context's content-active flag on every invocation.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentPreparation

private class ContentActiveCheck(
    private val context: UiContentPreparation,
) : () -> Boolean {
    override fun invoke(): Boolean = context.isContentActive()
}
