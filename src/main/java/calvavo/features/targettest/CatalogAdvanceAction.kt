/*
 * Per-frame advance of the target catalog browser. A locale change is detected by comparing
 * contentLocale with I18n.locale. The method then refreshes the presentation and rebuilds or
 * updates the catalog under a timed UiPerformance measurement when the browser is dirty or the
 * locale changed. After that it rebuilds sources, advances the child panel, refreshes items and
 * marks the browser closed once something is selected.
 */
package calvavo.features.targettest

import calvavo.diagnostics.ui.UiPerformance
import calvavo.localization.I18n
import calvavo.sources.PickerSourceInventory

internal class CatalogAdvanceAction(
    private val browser: TargetTestTargetBrowser,
    private val amount: Float
) : () -> Unit {
    override fun invoke() {
        val languageChanged = browser.contentLocale != I18n.locale
        // On a locale change the presentation refresh is skipped, because CatalogBuildAction
        // rebuilds the whole panel in that case.
        if (browser.panel != null && !languageChanged) browser.updatePresentation?.invoke()
        if (browser.dirty || languageChanged) {
            // The flag is cleared before building, so a build that sets it again is handled on the
            // next advance.
            browser.dirty = false
            if (languageChanged) browser.sources = PickerSourceInventory.populate(
                browser.entries.map { it.spec }, browser.state)
            UiPerformance.measure(
                browser, "catalog",
                UiPerformance.Operation.TARGET_CATALOG_BUILD,
                CatalogStatsProvider(browser), CatalogBuildAction(browser, languageChanged)
            )
        }
        if (browser.sourceDirty) {
            // Cleared before rebuildSource runs, so a rebuild that marks the source dirty again is
            // picked up next frame.
            browser.sourceDirty = false
            browser.rebuildSource?.invoke()
        }
        UiPerformance.measure(
            browser, "catalog",
            UiPerformance.Operation.TARGET_CATALOG_CHILD_ADVANCE,
            block = PanelAdvanceAction(browser, amount))
        browser.refreshItems?.invoke()
        if (browser.selected != null) browser.closed = true
    }
}
