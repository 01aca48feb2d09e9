/*
 * Builds the catalog heading from the localized text for the browser kind's key and returns a
 * passive lease that claims the whole height budget of the context.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.localization.I18n

internal class TargetTestTargetBrowserHeadingContent(
    private val browser: TargetTestTargetBrowser
) : UiExternalContent {
    override fun prepare(context: UiContentPreparation): UiContentLease {
        TargetTestTargetBrowser.heading(context, I18n.text(browser.kind.key))
        return UiContentLease.passive(context.budget.height)
    }
}
