/*
 * Layout failure handler that drops every failure it receives without acting.
 */
package calvavo.features.production

import calvavo.ui.layout.ConfiguredPanelLayout

private object IgnoreLayoutFailure : (ConfiguredPanelLayout.Failure) -> Unit {
    override fun invoke(failure: ConfiguredPanelLayout.Failure) {
    }
}
