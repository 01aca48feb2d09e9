/*
 * Draws the catalog heading that shows how many weapons pass the current filters, then claims the
 * budget's height.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.localization.I18n

internal class CountHeadingPortContent(
    private val browser: TargetTestWeaponBrowser
) : UiExternalContent {
    override fun prepare(context: UiContentPreparation): UiContentLease {
        // browser.filtered() is evaluated on each prepare, so the count follows the filters at
        // that moment; for example, 12 matches puts 12 into the count placeholder.
        TargetTestWeaponBrowser.heading(
            context,
            I18n.text(
                "targetTest.catalog.count",
                Pair(
                    "count",
                    browser.filtered()
                        .size
                )
            )
        )
        // The passive lease takes exactly the height of the given budget.
        return UiContentLease.passive(context.budget.height)
    }
}
