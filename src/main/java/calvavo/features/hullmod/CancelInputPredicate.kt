/*
 * Returns true once the given UI resource scope has been closed.
 */
package calvavo.features.hullmod

import calvavo.ui.controls.UiResourceScope

internal object CancelInputPredicate : (UiResourceScope) -> Boolean {
    override fun invoke(it: UiResourceScope) = it.isClosed
}
