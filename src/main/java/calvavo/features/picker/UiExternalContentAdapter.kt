/*
 * Wraps a function as a UiExternalContent, so every prepare call forwards its context to that
 * function and returns the lease it produces.
 */
package calvavo.features.picker

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent

internal class UiExternalContentAdapter(
    private val function: (UiContentPreparation) -> UiContentLease
) : UiExternalContent {
    override fun prepare(context: UiContentPreparation): UiContentLease =
        function(context)
}
