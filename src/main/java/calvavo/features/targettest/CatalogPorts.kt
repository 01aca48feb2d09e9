/*
 * Fills the catalog title area with a heading that names the browser's side through a localized
 * text key, then hands back a passive lease.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.localization.I18n

/** Content host for the title area of the target weapon browser. */
internal class CatalogPorts(private val browser: TargetTestWeaponBrowser) : UiExternalContent {
    override fun prepare(context: UiContentPreparation): UiContentLease {
        TargetTestWeaponBrowser.heading(context, I18n.text("targetTest.catalog.title", "side" to browser.side.name))
        // The lease claims the full height of the preparation budget.
        return UiContentLease.passive(context.budget.height)
    }
}
