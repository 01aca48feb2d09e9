/*
 * Behaves exactly like CancelInputPredicate: returns true once the scope is closed.
 */
package calvavo.features.hullmod

import calvavo.ui.controls.UiResourceScope

internal object RetainPredicate : (UiResourceScope) -> Boolean {
    override fun invoke(it: UiResourceScope) = it.isClosed
}
