/*
 * Predicate that matches resource scopes whose isClosed flag is set.
 */
package calvavo.features.hullmod

import calvavo.ui.controls.UiResourceScope

internal object ClosedUiResourceScopeFilter : Function1<UiResourceScope, Boolean> {
    override operator fun invoke(it: UiResourceScope): Boolean = it.isClosed
}
