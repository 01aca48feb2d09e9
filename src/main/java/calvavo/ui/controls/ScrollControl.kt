/*
 * Holds an optional scroll panel with an identity string and a maximum.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.ScrollPanelAPI

internal data class ScrollControl(
    val scroller: ScrollPanelAPI?,
    val identity: String,
    val maximum: Float
)
