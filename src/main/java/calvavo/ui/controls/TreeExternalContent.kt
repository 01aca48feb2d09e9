/*
 * Exposes a filter region control as external UI content. Preparing it delegates to the control's
 * prepareSearchPort, whose lease is returned unchanged.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent

internal class TreeExternalContent(private val mounted: FilterRegionControl) : UiExternalContent {
    override fun prepare(context: UiContentPreparation): UiContentLease = mounted.prepareSearchPort(context)
}
