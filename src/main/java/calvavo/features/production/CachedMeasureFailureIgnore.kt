/*
 * Failure handler for ConfiguredPanelLayout that discards every failure and does nothing else.
 */
package calvavo.features.production

import calvavo.ui.layout.ConfiguredPanelLayout

private object CachedMeasureFailureIgnore : (ConfiguredPanelLayout.Failure) -> Unit {
    override fun invoke(it: ConfiguredPanelLayout.Failure) = Unit
}
