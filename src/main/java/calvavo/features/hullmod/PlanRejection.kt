/*
 * Turns a layout failure into a thrown Rejected exception, so it never returns normally.
 */
package calvavo.features.hullmod

import calvavo.ui.layout.ConfiguredPanelLayout

internal object PlanRejection : (ConfiguredPanelLayout.Failure) -> Unit {
    override fun invoke(it: ConfiguredPanelLayout.Failure) {
        throw ConfiguredPanelLayout.Rejected(it)
    }
}
