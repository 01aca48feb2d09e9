/*
 * Binds one fixed source view to the view-choosing callback, turning it into a no-argument action.
 */
package calvavo.features.production

import calvavo.sources.HullModSourceView

internal class ChooseViewAction(
    private val chooseView: (HullModSourceView) -> Unit,
    private val view: HullModSourceView
) : () -> Unit {
    override fun invoke() = chooseView(view)
}
