/*
 * Reports whether the browse state currently shows one fixed view, re-reading the state on every
 * call.
 */
package calvavo.features.production

import calvavo.sources.HullModSourceView

internal class BrowseViewMatch(
    private val browse: ProductionOrderSourceView.BrowseState,
    private val view: HullModSourceView
) : () -> Boolean {
    override fun invoke() = browse.view == view
}
