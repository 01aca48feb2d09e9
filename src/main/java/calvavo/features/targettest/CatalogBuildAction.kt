/*
 * Builds or refreshes the catalog panel, depending on whether a panel exists and whether the
 * language changed.
 */
package calvavo.features.targettest

import calvavo.localization.I18n

internal class CatalogBuildAction(
    private val browser: TargetTestTargetBrowser,
    private val languageChanged: Boolean
) : () -> Unit {
    override fun invoke() {
        // A missing panel or a locale change forces a full build and records the locale as
        // current; otherwise only results refresh, and updateResults must be set.
        if (browser.panel == null || languageChanged) {
            browser.build()
            browser.contentLocale = I18n.locale
        } else checkNotNull(browser.updateResults).invoke()
    }
}
