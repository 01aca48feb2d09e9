/*
 * Pairs a picker rail's custom panel surface with its content lease.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.api.ui.UiContentLease

internal data class PickerRailFragment(
    val surface: CustomPanelAPI,
    val lease: UiContentLease
)
