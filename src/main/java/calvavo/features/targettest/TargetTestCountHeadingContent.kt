/*
 * Renders a heading with the number of catalog entries that pass the browser's current facet, ship
 * type and extra filters, counted at prepare time.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.localization.I18n

internal class TargetTestCountHeadingContent(
    private val browser: TargetTestTargetBrowser,
) : UiExternalContent {
    override fun prepare(context: UiContentPreparation): UiContentLease {
        TargetTestTargetBrowser.heading(
            context,
            I18n.text(
                "targetTest.catalog.count",
                "count" to browser.catalog.filtered(browser.facet, browser.shipType, browser.extra).size,
            ),
        )
        // The heading takes a passive lease that claims the full height of the preparation budget.
        return UiContentLease.passive(context.budget.height)
    }
}
