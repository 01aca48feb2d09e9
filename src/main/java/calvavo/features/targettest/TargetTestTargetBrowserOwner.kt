/*
 * Makes this root's content count as active only while the browser is open and the root is, by
 * reference, its panel or its preparing root; every tree action throws.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeOwner

internal class TargetTestTargetBrowserOwner(
    private val browser: TargetTestTargetBrowser,
    private val root: CustomPanelAPI
) : UiTreeOwner {
    override fun isContentActive(): Boolean =
        browser.closed.not() && (
            browser.panel === root || browser.preparingRoot === root
            )

    override fun action(value: UiTreeAction) {
        error("target_catalog_has_no_tree_actions")
    }
}
